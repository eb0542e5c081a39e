/*
 * A small working replacement of the app's REST server, for the tests and the start command: it serves the routes of
 * tech.ralrera.drblog.rest.RetrofitApi.API under /doctor/api/ on this machine. Users, auth keys and each user's rows
 * (patients, visits, categories, procedures, payment accounts, procedure and finance histories) are kept in memory;
 * the tariffs come from restserver/tariffs.json on the class path. It sends no mail (a reset password is printed to
 * its log instead) and checks no licence or billing: a tariff change is stored as asked.
 */
package restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each request under the base path is split into a resource and an optional id, its body is read
 * as a JSON object, and route() dispatches it: the login, signup and reset calls need no key,
 * while every other route looks up the user behind a Bearer key that authAnswer() issued. Data
 * rows live in one list per resource, are filtered by user_id and take ids from a per-resource
 * counter. DELETE only sets a row's deleted flag, so listings still return that row. A Refusal
 * carries an error status and body, JSON or type failures become 400, and fieldError() shapes
 * errors as an object or an array to suit each client call.
 */
public class RestServer implements HttpHandler {
    private static final String BASE = "/doctor/api/";
    /**
     * The data routes, each with the keys the app's parsers read from its rows and the value a row gets when its body
     * lacks the key or holds null. The server itself sets id, user_id, user_group_id and deleted.
     */
    private static final JsonObject DEFAULTS = new JsonParser().parse("{"
            + "'patients':{'card_number':'','first_name':'','middle_name':'','last_name':'','phone':'','email':'',"
            + "'posfession':'','node':'','bithday':'','created_at':'','updated_at':''},"
            + "'visits':{'patient_id':0,'status':'','start':'','end':'','color':'','amount':0,'discount':0,'to_pay':0,"
            + "'credit':0,'notification_min':0,'notification_hour':0},"
            + "'categories':{'name':'','category_type':1,'code':''},"
            + "'procedures':{'name':'','category_id':0,'code':'','price':'0'},"
            + "'payment-accounts':{'name':'','code':'','balance':0},"
            + "'procedure-histories':{'procedure_type':0,'count':1,'amount':0,'procedure_id':null,'visit_id':0,"
            + "'name':'','price':'0','code':''},"
            + "'finance-histories':{'payment_type':0,'discount':0,'amount':0,'to_pay':0,'is_paid':0,'credit':0,"
            + "'pay_at':'','node':'','payment_account_id':0,'visit_id':''}}").getAsJsonObject();
    /** The profile keys a PUT /users/{id} body may change. */
    private static final String[] USER_KEYS = {"first_name", "middle_name", "last_name", "email", "phone", "tarif_id", "expired_at", "status"};

    private final HttpServer server;
    private final JsonArray tariffs;
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, List<JsonObject>> rows = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private RestServer(HttpServer server) throws IOException {
        this.server = server;
        InputStream in = RestServer.class.getResourceAsStream("tariffs.json");
        if (in == null) throw new IOException("restserver/tariffs.json is not on the class path");
        try {
            tariffs = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        } finally {
            in.close();
        }
        for (Map.Entry<String, JsonElement> e : DEFAULTS.entrySet()) {
            rows.put(e.getKey(), new ArrayList<JsonObject>());
            lastIds.put(e.getKey(), 0);
        }
    }

    /** Starts serving on host:port (port 0 takes a free port). */
    public static RestServer start(String host, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        RestServer restServer = new RestServer(http);
        // No executor is set, so one thread handles every request in turn and the maps need no locks.
        http.createContext(BASE, restServer);
        http.start();
        return restServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://" + server.getAddress().getHostString() + ":" + getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RestServer restServer = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("RestServer: serving " + restServer.getEndpoint());
    }

    /** Thrown by a route to answer with an error status and body. */
    @SuppressWarnings("serial")
    private static class Refusal extends RuntimeException {
        final int code;
        final JsonElement body;

        Refusal(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement answer;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
            answer = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), readBody(exchange),
                    exchange.getRequestHeaders().getFirst("authorization"));
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = refusal.body;
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            code = 400;
            answer = message("Неверный запрос: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonElement route(String method, String[] path, String query, JsonObject body, String auth) {
        String resource = path[0];
        String id = path.length > 1 ? path[1] : null;
        if (path.length > 2) throw new Refusal(404, message("Нет такого пути"));
        if (resource.equals("login") && method.equals("POST")) {
            if (id == null) return login(body);
            if (id.equals("signup")) return signup(body);
            if (id.equals("reset")) return reset(body);
        }
        JsonObject user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null) throw new Refusal(401, message("Требуется авторизация"));
        if (resource.equals("users")) {
            if (id == null && method.equals("GET")) {
                JsonArray answer = new JsonArray();
                answer.add(userJson(user, query != null && query.contains("expand=tarif")));
                return answer;
            }
            if ("password".equals(id) && method.equals("POST")) return changePassword(user, body);
            if (id != null && method.equals("PUT")) return updateUser(user, id, body);
        }
        if (resource.equals("tariff") && id == null && method.equals("GET")) return tariffs;
        if (DEFAULTS.has(resource)) return rows(method, resource, id, user, body);
        throw new Refusal(404, message("Нет такого пути"));
    }

    private JsonElement login(JsonObject body) {
        JsonObject in = body.has("User") ? body.getAsJsonObject("User") : new JsonObject();
        String email = str(in, "email");
        String phone = str(in, "phone");
        JsonObject user = null;
        for (JsonObject u : users) {
            boolean same = email.isEmpty() ? !phone.isEmpty() && phone.equals(str(u, "phone")) : email.equalsIgnoreCase(str(u, "email"));
            if (same) {
                user = u;
                break;
            }
        }
        if (user == null || !str(user, "password").equals(str(in, "password"))) {
            throw new Refusal(422, fieldError(false, "password", "Неверный email, телефон или пароль"));
        }
        return authAnswer(user);
    }

    private JsonElement signup(JsonObject body) {
        JsonObject in = body.has("User") ? body.getAsJsonObject("User") : new JsonObject();
        String email = str(in, "email");
        if (email.isEmpty()) throw new Refusal(422, fieldError(false, "email", "Введите email"));
        if (userByEmail(email) != null) throw new Refusal(422, fieldError(false, "email", "Этот email уже занят"));
        if (str(in, "password").isEmpty()) throw new Refusal(422, fieldError(false, "password", "Введите пароль"));
        JsonObject user = new JsonObject();
        user.addProperty("id", users.size() + 1);
        user.addProperty("user_group_id", users.size() + 1);
        for (String key : new String[]{"first_name", "middle_name", "last_name", "email", "phone", "password"}) {
            user.addProperty(key, str(in, key));
        }
        user.addProperty("tarif_id", "");
        user.addProperty("expired_at", "");
        user.addProperty("status", "10");
        users.add(user);
        return authAnswer(user);
    }

    /** Answers {"User":{...the user..., "auth_key":...}} with a new key for the user. */
    private JsonElement authAnswer(JsonObject user) {
        String key = new BigInteger(160, random).toString(32);
        tokens.put(key, user);
        JsonObject out = userJson(user, false);
        out.addProperty("auth_key", key);
        JsonObject answer = new JsonObject();
        answer.add("User", out);
        return answer;
    }

    /** Gives the user of that e-mail a new password; the log stands in for the mail that would carry it. */
    private JsonElement reset(JsonObject body) {
        JsonObject user = userByEmail(str(body, "email"));
        JsonObject answer = new JsonObject();
        if (user == null) {
            // Refused inside a 2xx answer: the app reads an "exception" object, its call does not catch HTTP errors.
            answer.add("exception", fields("email", "Пользователь с таким email не найден"));
            return answer;
        }
        String password = new BigInteger(40, random).toString(32);
        user.addProperty("password", password);
        System.out.println("RestServer: new password for " + str(user, "email") + ": " + password);
        answer.addProperty("email", str(user, "email"));
        return answer;
    }

    private JsonElement changePassword(JsonObject user, JsonObject body) {
        if (str(body, "password").isEmpty()) throw new Refusal(422, fieldError(false, "password", "Введите пароль"));
        user.addProperty("password", str(body, "password"));
        return userJson(user, false);
    }

    /** PUT /users/{id}: a profile (UserBody, errors as an array) or a tariff change (errors as an object). */
    private JsonElement updateUser(JsonObject user, String id, JsonObject body) {
        boolean profile = !body.has("tarif_id");
        if (!id.equals(str(user, "id"))) throw new Refusal(403, fieldError(profile, "id", "Нет доступа к этому пользователю"));
        if (!profile && tariff(str(body, "tarif_id")) == null) {
            throw new Refusal(422, fieldError(false, "tarif_id", "Тариф не найден"));
        }
        if (body.has("email")) {
            JsonObject other = userByEmail(str(body, "email"));
            if (str(body, "email").isEmpty()) throw new Refusal(422, fieldError(profile, "email", "Введите email"));
            if (other != null && other != user) throw new Refusal(422, fieldError(profile, "email", "Этот email уже занят"));
        }
        for (String key : USER_KEYS) {
            if (body.has(key) && !body.get(key).isJsonNull()) user.addProperty(key, body.get(key).getAsString());
        }
        return userJson(user, true);
    }

    /** The user without the password; with expand, its tariff under "tarif". */
    private JsonObject userJson(JsonObject user, boolean expand) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : user.entrySet()) {
            if (!e.getKey().equals("password")) out.add(e.getKey(), e.getValue());
        }
        JsonObject tariff = tariff(str(user, "tarif_id"));
        if (expand && tariff != null) out.add("tarif", tariff);
        return out;
    }

    private JsonObject tariff(String id) {
        for (JsonElement t : tariffs) {
            if (str(t.getAsJsonObject(), "id").equals(id)) return t.getAsJsonObject();
        }
        return null;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : users) {
            if (!email.isEmpty() && email.equalsIgnoreCase(str(u, "email"))) return u;
        }
        return null;
    }

    /** The data routes: list, create, read, replace and mark deleted the signed-in user's rows. */
    private JsonElement rows(String method, String resource, String id, JsonObject user, JsonObject body) {
        List<JsonObject> list = rows.get(resource);
        // PUT /visits/{id} is read by a client call that expects its errors as an array.
        boolean arrayErrors = resource.equals("visits") && method.equals("PUT");
        if (id == null && method.equals("GET")) {
            JsonArray answer = new JsonArray();
            for (JsonObject row : list) {
                if (str(row, "user_id").equals(str(user, "id"))) answer.add(withDefaults(resource, row));
            }
            return answer;
        }
        if (id == null && method.equals("POST")) {
            int newId = lastIds.get(resource) + 1;
            list.add(stored(resource, user, body, newId, null, false));
            lastIds.put(resource, newId);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", newId);
            return answer;
        }
        JsonObject old = id == null ? null : row(resource, id, user);
        if (old == null) throw new Refusal(id == null ? 405 : 404, fieldError(arrayErrors, "id", "Запись не найдена"));
        if (method.equals("GET")) return withDefaults(resource, old);
        if (method.equals("PUT")) {
            JsonObject row = stored(resource, user, body, old.get("id").getAsInt(), old, arrayErrors);
            list.set(list.indexOf(old), row);
            return withDefaults(resource, row);
        }
        if (method.equals("DELETE")) {
            old.addProperty("deleted", 1);
            return new JsonObject();
        }
        throw new Refusal(405, message("Метод не поддерживается"));
    }

    /** The row to store from a request body: the body's keys, with the server's id, owner and deleted flag. */
    private JsonObject stored(String resource, JsonObject user, JsonObject body, int id, JsonObject old, boolean arrayErrors) {
        // A visit needs one of the user's patients and a procedure one of the user's categories.
        if (resource.equals("visits")) refuseUnknown("patients", str(body, "patient_id"), user, arrayErrors, "patient_id", "Пациент не найден");
        if (resource.equals("procedures")) refuseUnknown("categories", str(body, "category_id"), user, false, "category_id", "Категория не найдена");
        JsonObject row = new JsonObject();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) row.add(e.getKey(), e.getValue());
        row.addProperty("id", id);
        row.add("user_id", user.get("id"));
        row.add("user_group_id", user.get("user_group_id"));
        row.addProperty("deleted", old == null ? 0 : old.get("deleted").getAsInt());
        if (resource.equals("patients")) {
            String now = "" + System.currentTimeMillis() / 1000;
            if (str(row, "created_at").isEmpty()) row.addProperty("created_at", old == null ? now : str(old, "created_at"));
            row.addProperty("updated_at", now);
        }
        return row;
    }

    private void refuseUnknown(String resource, String id, JsonObject user, boolean arrayErrors, String field, String text) {
        JsonObject row = row(resource, id, user);
        if (row == null || row.get("deleted").getAsInt() != 0) throw new Refusal(422, fieldError(arrayErrors, field, text));
    }

    private JsonObject row(String resource, String id, JsonObject user) {
        for (JsonObject row : rows.get(resource)) {
            if (str(row, "id").equals(id) && str(row, "user_id").equals(str(user, "id"))) return row;
        }
        return null;
    }

    private static JsonObject withDefaults(String resource, JsonObject row) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : DEFAULTS.getAsJsonObject(resource).entrySet()) out.add(e.getKey(), e.getValue());
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (!e.getValue().isJsonNull()) out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    /** {"message":{field:[text]}}, or [{"field":field,"message":text}] for the calls that read an array. */
    private static JsonElement fieldError(boolean asArray, String field, String text) {
        JsonObject answer = new JsonObject();
        if (asArray) {
            answer.addProperty("field", field);
            answer.addProperty("message", text);
            JsonArray array = new JsonArray();
            array.add(answer);
            return array;
        }
        answer.add("message", fields(field, text));
        return answer;
    }

    /** {field:[text]}, the shape Util.getErrorMessageFromJSON reads. */
    private static JsonObject fields(String field, String text) {
        JsonArray texts = new JsonArray();
        texts.add(new JsonPrimitive(text));
        JsonObject fields = new JsonObject();
        fields.add(field, texts);
        return fields;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }
}
