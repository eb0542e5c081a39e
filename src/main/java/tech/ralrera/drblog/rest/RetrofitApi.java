/*
 * Wraps the backend's REST routes as static calls. Each call builds a Retrofit 1 adapter on
 * ENDPOINT and creates a proxy for the nested API interface. Every call except login and signup
 * sends the stored "auth_key" preference as the authorization header. The reply body goes through
 * stringFromResponse and is parsed into org.json values. Methods returning a JSONArray, plus
 * resetPassword and updatePassword, let RetrofitError escape; every other JSONObject method
 * catches it and returns an object whose "exception" key carries the failure, so callers tell
 * failure from success by that key. Calls run synchronously on the caller's thread, which on
 * Android must not be the main thread.
 */
package tech.ralrera.drblog.rest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedByteArray;

import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.MakedOutlayOption;
import tech.ralrera.drblog.model.UserBody;

public class RetrofitApi {
    /**
     * Every route in API starts with "/", which Retrofit 1 requires. The endpoint's trailing slash
     * is dropped when the two are joined, so "/patients" resolves to "…/doctor/api/patients"
     * without a double slash. The system property drblog.endpoint points it at another server.
     */
    public static final String ENDPOINT = System.getProperty("drblog.endpoint", "https://clinic-api.example/doctor/api/");
    /**
     * Sent as the "content-type" header on every route, including the GET and DELETE ones that
     * carry no body.
     */
    public static final String CONTENT_TYPE = "application/json";

    /**
     * Fetches the patient list and returns the reply parsed as a JSON array. A RetrofitError for
     * an HTTP error or network failure is unchecked and not caught here, so it reaches the caller.
     * A JSONException is thrown if the body is not an array.
     */
    public static JSONArray getAllPatients() throws JSONException {

        // A fresh adapter is built on every call and discarded after it, so no adapter, proxy or
        // connection state is shared between calls. No converter is set, so Retrofit 1's default
        // Gson converter serialises request bodies.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        // The proxy turns each annotated API method into a blocking HTTP request. Its string form,
        // not a request URL, is what gets logged under the "URL" tag at error level.
        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        Response patients;

        // The stored "auth_key" preference is read anew on each call, so a value written after a
        // login is picked up by the next request without rebuilding anything.
        patients = api.getAllPatients(CONTENT_TYPE, SharedPreferencesAPI.readString("auth_key"));

        // The body arrives as flat text from stringFromResponse. An empty string, such as after a
        // read failure, makes the JSONArray constructor throw a JSONException.
        return new JSONArray(stringFromResponse(patients));
    }

    /**
     * Posts a new patient and returns the server's JSON object. On failure it returns an object
     * holding only "exception". For example, an error reply {"message":"Name required"} yields
     * {"exception":"Name required"}.
     */
    public static JSONObject addPatient(PatientRequest patient) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;

        // Only RetrofitError is caught. A JSONException from parsing a successful body is not
        // caught and reaches the caller.
        try {
            Response patients = api.addPatient(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),patient);
            retVal = new JSONObject(stringFromResponse(patients));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            // A RetrofitError carries a Response when the server answered with a non-2xx status.
            // It has none when the request never got a reply, such as on a network failure.
            if (rer.getResponse()!=null) {
                // The cast expects the error body as a TypedByteArray whose bytes are held in
                // memory. The bytes are decoded with the platform default charset.
                String err = new String(((TypedByteArray) rer.getResponse().getBody()).getBytes());
                // The error body must be a JSON object with a "message" key. Otherwise the
                // JSONObject constructor or get throws a JSONException, which leaves the method
                // instead of being folded into the "exception" result.
                retVal.put("exception",new JSONObject(err).get("message"));
            }else {
                // An error that carries no message is stored as "null", since put with a null
                // value would remove the key and the failure would read as success.
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Same request and error handling as addPatient, but sent as a PUT to the patient named by id.
     * The id is substituted into the path, so "42" targets "…/patients/42".
     */
    public static JSONObject updatePatient(String id,PatientRequest patient) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;

        try {
            // The argument order follows the API signature: path id first, then content type, auth
            // key and body.
            Response patients = api.updatePatient(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),patient);
            retVal = new JSONObject(stringFromResponse(patients));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null) {
                String err = new String(((TypedByteArray) rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else {
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Posts a visit; on failure the "exception" key holds the "message" string from the server's
     * JSON object error body.
     */
    public static JSONObject addVisit(VisitBody visitRequest) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.addVisit(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),visitRequest);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Returns the visit list from GET "/visits" as an array. HTTP and network errors reach the
     * caller as RetrofitError.
     */
    public static JSONArray getVisits() throws JSONException {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        Response visits = api.getVisit(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(visits));
    }

    /**
     * Sends credentials without an authorization header, since no key exists yet before login. The
     * returned object is either the server's reply or an error object with "exception".
     */
    public static JSONObject login(LoginBody body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class );
        Log.e("URL",api.toString());
        JSONObject retVal;

        try{
            Response login = api.login(CONTENT_TYPE,body);
            retVal = new JSONObject(stringFromResponse(login));
        }catch(RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null) {
                String err = new String(((TypedByteArray) rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }
        return retVal;
    }

    /**
     * Unlike most calls, this one expects the error body to be a JSON array. Its first element, a
     * whole object rather than a message string, becomes the "exception" value.
     */
    public static JSONObject updateVisit(String id, VisitBody body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            // The auth key is read inside the try. This has no effect on error handling, because
            // only RetrofitError is caught.
            String authKey = SharedPreferencesAPI.readString("auth_key");
            Response visit = api.updateVisit(id,CONTENT_TYPE,authKey,body);
            retVal = new JSONObject(stringFromResponse(visit));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                // For an error body [{"message":"x"}] the result is {"exception":{"message":"x"}}.
                // An empty array or a non-array body makes getJSONArray or getJSONObject throw a
                // JSONException.
                retVal.put("exception",new JSONArray(err).getJSONObject(0));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Returns all users as a JSON array with no error conversion. A RetrofitError or JSONException
     * reaches the caller.
     */
    public static JSONArray getUsers() throws JSONException {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        Response users = api.getUsers(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(users));
    }

    /**
     * Same as getUsers, but it hits the route whose fixed query "expand=tarif" asks the server to
     * embed each user's tariff.
     */
    public static JSONArray getUserWithTarif() throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        Response users = api.getUserTarif(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(users));
    }

    /**
     * Registers a new account, without an authorization header like login. A server error object's
     * "message" becomes the "exception" value.
     */
    public static JSONObject signup(RegisterBody body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response register = api.signup(CONTENT_TYPE,body);
            retVal = new JSONObject(stringFromResponse(register));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null) {
                String err = new String(((TypedByteArray) rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * PUTs the user body to "/users/{id}". As in updateVisit, an error body is read as a JSON
     * array, and its first object is stored under "exception".
     */
    public static JSONObject updateUser(String id, UserBody body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;

        try{
            String authKey = SharedPreferencesAPI.readString("auth_key");
            Response users = api.updateUser(id,CONTENT_TYPE,authKey,body);
            retVal = new JSONObject(stringFromResponse(users));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null) {
                String err = new String(((TypedByteArray) rer.getResponse().getBody()).getBytes());
                // The whole first error object is stored, not just a message. Callers reading
                // "exception" as a string get that object's JSON text from getString, not a plain
                // message.
                retVal.put("exception",new JSONArray(err).getJSONObject(0));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Changes only a user's tariff. It reuses the PUT "/users/{id}" route with a one-key body
     * instead of a full UserBody.
     */
    public static JSONObject updateUserTarif(String id, String tarif_id) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        // Gson writes this map as a JSON object, so tarif_id "7" is sent as {"tarif_id":"7"}. A
        // null tarif_id is left out by Gson's default null handling.
        HashMap<String,String> map = new HashMap<>();
        map.put("tarif_id",tarif_id);

        JSONObject retVal;

        try{
            String authKey = SharedPreferencesAPI.readString("auth_key");
            Response response = api.updateUserTarif(id,CONTENT_TYPE,authKey,map);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Sends {"email": email} to the reset route along with the stored auth key. There is no try
     * block, so a RetrofitError for a failed request reaches the caller instead of becoming an
     * "exception" entry.
     */
    public static JSONObject resetPassword(String email) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        HashMap<String,String> hm = new HashMap<>();
        hm.put("email",email);
        // The map is the whole request body; no other fields are added.
        Response response = api.resetPassword(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),hm);

        return new JSONObject(stringFromResponse(response));
    }

    /**
     * Returns the tariff list from GET "/tariff" as an array. Errors are not caught here.
     */
    public static JSONArray getAllTarif() throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        Response response = api.getAllTarif(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(response));
    }

    /**
     * Posts {"password": newPassword} for the user behind the stored auth key. Like resetPassword,
     * it lets RetrofitError reach the caller.
     */
    public static JSONObject updatePassword(String newPassword) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        // The body's only key is "password"; the user is picked by the authorization header, not
        // by an id.
        HashMap<String,String> map = new HashMap<>();
        map.put("password",newPassword);

        Response response = api.updatePassword(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),map);

        return new JSONObject(stringFromResponse(response));
    }

    /**
     * Posts a new category. On failure it returns {"exception": message} taken from the server's
     * JSON error object.
     */
    public static JSONObject addCategory(CategoryBody categoryBody) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;

        try{
            Response response = api.addCategory(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),categoryBody);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * PUTs the category body to "/categories/{id}" and applies the same error-to-"exception"
     * handling as addCategory.
     */
    public static JSONObject updateCategory(String id,CategoryBody categoryBody) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.updateCategory(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),categoryBody);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Issues a DELETE with no body. The success reply must still be a non-empty JSON object; an
     * empty body, which DELETE replies often have, makes the JSONObject constructor throw a
     * JSONException.
     */
    public static JSONObject deleteCategory(String id) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.deleteCategory(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Deletes the procedure named by id. Its success-body and error handling match deleteCategory.
     */
    public static JSONObject deleteProcedure(String id) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.deleteProcedures(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Posts a new procedure and returns the created object, or an object with "exception" on an
     * HTTP or network failure.
     */
    public static JSONObject addProcedure(ProcedureBody procedure) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.addProcedure(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),procedure);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Posts a payment account. The reply or error is handled like the other add calls.
     */
    public static JSONObject addPaymentAccount(PaymentAccountBody body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.addPaymentAcc(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),body);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Deletes a payment account by id. A successful reply must be a JSON object for parsing to
     * succeed.
     */
    public static JSONObject deletePaymentAcc(String id) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.deletePaymentAcc(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * PUTs the procedure body to "/procedures/{id}". A server error's "message" is returned under
     * "exception".
     */
    public static JSONObject updateProcedure(String id, ProcedureBody procedureBody) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.updateProcedures(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),procedureBody);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * PUTs the payment account body to "/payment-accounts/{id}" with the shared error handling.
     */
    public static JSONObject updatePaymentAcc(String id, PaymentAccountBody body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.updatePaymentAcc(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),body);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Returns all categories as a JSON array; failures reach the caller as unchecked
     * RetrofitError.
     */
    public static JSONArray getCategories() throws JSONException {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL", api.toString());

        Response response = api.getAllCategories(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(response));
    }

    /**
     * Returns the procedure history list as an array, with no error conversion.
     */
    public static JSONArray getProcedureHistories() throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        Response response = api.getProcedureHistories(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(response));
    }

    /**
     * Returns the finance history list as an array, with no error conversion.
     */
    public static JSONArray getFinanceHistories() throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        Response response = api.getFinanceHistory(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(response));
    }

    /**
     * Returns all procedures from GET "/procedures" as an array.
     */
    public static JSONArray getProcedures() throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());


        Response response = api.getAllProcedures(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(response));
    }

    /**
     * Returns the payment accounts from GET "/payment-accounts" as an array.
     */
    public static JSONArray getCards() throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        Response response = api.getAllCards(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));

        return new JSONArray(stringFromResponse(response));
    }

    /**
     * Posts a MakedOption record to "/procedure-histories". The overload taking MakedOutlayOption
     * posts to the same route, and Java picks one by the argument's static type.
     */
    public static JSONObject addProcedureHistories(MakedOption body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.addProcedureHistories(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),body);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * The parameter order is body first, then id, the reverse of the other update calls. The id
     * still goes into the path of "/procedure-histories/{id}".
     */
    public static JSONObject updateProcedureHistories(MakedOption body,String id) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.updateProcedureHistories(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),body);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Overload for MakedOutlayOption. It sends the same PUT to the same route as the MakedOption
     * version; only the Gson-serialised body differs.
     */
    public static JSONObject updateProcedureHistories(MakedOutlayOption body,String id) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            // The static type of body picks the matching API overload at compile time.
            Response response = api.updateProcedureHistories(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),body);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Deletes a procedure history entry by id. The success reply must parse as a JSON object.
     */
    public static JSONObject deleteProcedureHistories(String id) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.deleteProcedureHistories(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"));
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Posts a MakedOutlayOption to "/procedure-histories". This shares the route with the
     * MakedOption overload, so one route accepts both body shapes.
     */
    public static JSONObject addProcedureHistories(MakedOutlayOption body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());


        JSONObject retVal;
        try{
            Response response = api.addProcedureHistories(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),body);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * Posts a finance history entry. Failures come back as {"exception": message}.
     */
    public static JSONObject addFinanceHistories(FinanceHistoriesBody body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.addFinanceHistory(CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),body);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }

    /**
     * PUTs a finance history entry to "/finance-histories/{id}" with the shared error handling.
     */
    public static JSONObject updateFinanceHistories(String id,FinanceHistoriesBody body) throws JSONException{
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .build();

        API api = restAdapter.create(API.class);
        Log.e("URL",api.toString());

        JSONObject retVal;
        try{
            Response response = api.updateFinanceHistory(id,CONTENT_TYPE,SharedPreferencesAPI.readString("auth_key"),body);
            retVal = new JSONObject(stringFromResponse(response));
        }catch (RetrofitError rer){
            retVal = new JSONObject();
            if (rer.getResponse()!=null){
                String err = new String(((TypedByteArray)rer.getResponse().getBody()).getBytes());
                retVal.put("exception",new JSONObject(err).get("message"));
            }else{
                retVal.put("exception",String.valueOf(rer.getMessage()));
            }
        }

        return retVal;
    }


    /**
     * Turns a Response body into one string for the org.json parsers. Lines are joined without
     * separators. This keeps JSON intact, because a raw line break can only occur between tokens,
     * never inside a JSON string.
     */
    static String stringFromResponse(Response response){

        StringBuilder result = new StringBuilder();
        BufferedReader rd = null;
        try {
            // The stream is decoded with the platform default charset.
            rd = new BufferedReader(new InputStreamReader(response.getBody().in()));

            String line = "";
            // readLine strips "\n", "\r" and "\r\n" endings, so "{\"a\":1,\n\"b\":2}" becomes
            // "{\"a\":1,\"b\":2}".
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }

        } catch (IOException e) {
            // A read failure is only printed. The method then returns whatever was read so far,
            // possibly an empty string, and the caller's JSON constructor throws on the partial
            // text.
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Retrofit 1 route declarations. Each method is synchronous and returns the raw Response, so
     * callers read and parse the body themselves. Every route starts with "/" as that Retrofit
     * version requires. Content type and authorization are passed as per-call header arguments
     * rather than set on the adapter.
     */
    public interface API {

        /**
         * The patient object is sent as the JSON body through the default Gson converter.
         */
        @POST("/patients")
        Response addPatient(@Header("content-type") String contentType, @Header("authorization") String auth, @Body PatientRequest patient);

        @PUT("/patients/{id}")
        Response updatePatient(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body PatientRequest patient);

        /**
         * DELETE carries no body, only the id in the path and the two headers.
         */
        @DELETE("/patients/{id}")
        Response deletePatient(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth);

        @GET("/patients")
        Response getAllPatients(@Header("content-type") String contentType, @Header("authorization") String auth);

        /**
         * Fetches one patient by id through the same headers as the list route.
         */
        @GET("/patients/{id}")
        Response getPatient(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth);

        @POST("/visits")
        Response addVisit(@Header("content-type") String contentType, @Header("authorization") String auth, @Body VisitBody visitRequest);

        @GET("/visits")
        Response getVisit(@Header("content-type") String contentType, @Header("authorization") String auth);

        @PUT("/visits/{id}")
        Response updateVisit(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body VisitBody body);

        /**
         * Takes no authorization header, because it is the call that obtains credentials.
         */
        @POST("/login")
        Response login(@Header("content-type") String contentType, @Body LoginBody body);

        @GET("/users")
        Response getUsers(@Header("content-type") String contentType, @Header("authorization") String auth);

        /**
         * The query string is fixed in the route, so every request to it asks to expand the
         * tariff.
         */
        @GET("/users?expand=tarif")
        Response getUserTarif(@Header("content-type") String contentType, @Header("authorization") String auth);

        @PUT("/users/{id}")
        Response updateUser(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body UserBody body);

        /**
         * Same URL and verb as updateUser; only the body differs, here a map such as
         * {"tarif_id":"7"}.
         */
        @PUT("/users/{id}")
        Response updateUserTarif(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body HashMap<String,String> tarifId);

        /**
         * Like login, this route sends no authorization header.
         */
        @POST("/login/signup")
        Response signup(@Header("content-type") String contentType, @Body RegisterBody register);

        /**
         * The body is a one-key map holding the email.
         */
        @POST("/login/reset")
        Response resetPassword(@Header("content-type") String contentType, @Header("authorization") String auth,@Body HashMap<String,String> email);

        @GET("/tariff")
        Response getAllTarif(@Header("content-type") String contentType, @Header("authorization") String auth);

        /**
         * The password travels in the body; the target user is picked only by the authorization
         * header.
         */
        @POST("/users/password")
        Response updatePassword(@Header("content-type") String contentType, @Header("authorization") String auth, @Body HashMap<String,String> password);

        @POST("/categories")
        Response addCategory(@Header("content-type") String contentType, @Header("authorization") String auth, @Body CategoryBody category);

        @PUT("/categories/{id}")
        Response updateCategory(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body CategoryBody category);

        @DELETE("/categories/{id}")
        Response deleteCategory(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth);

        @GET("/categories")
        Response getAllCategories(@Header("content-type") String contentType, @Header("authorization") String auth);

        @DELETE("/procedures/{id}")
        Response deleteProcedures(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth);

        @PUT("/procedures/{id}")
        Response updateProcedures(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body ProcedureBody procedureBody);

        @GET("/procedures")
        Response getAllProcedures(@Header("content-type") String contentType, @Header("authorization") String auth);

        @POST("/procedures")
        Response addProcedure(@Header("content-type") String contentType, @Header("authorization") String auth, @Body ProcedureBody procedureBody);

        @POST("/payment-accounts")
        Response addPaymentAcc(@Header("content-type") String contentType, @Header("authorization") String auth, @Body PaymentAccountBody body);

        @DELETE("/payment-accounts/{id}")
        Response deletePaymentAcc(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth);

        @GET("/payment-accounts")
        Response getAllCards(@Header("content-type") String contentType, @Header("authorization") String auth);

        @PUT("/payment-accounts/{id}")
        Response updatePaymentAcc(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body PaymentAccountBody body);

        @GET("/procedure-histories")
        Response getProcedureHistories(@Header("content-type") String contentType, @Header("authorization") String auth);

        /**
         * Both addProcedureHistories overloads post to one route. Retrofit binds each separately,
         * and the body's static type picks between them.
         */
        @POST("/procedure-histories")
        Response addProcedureHistories(@Header("content-type") String contentType, @Header("authorization") String auth, @Body MakedOption makedOption);

        @POST("/procedure-histories")
        Response addProcedureHistories(@Header("content-type") String contentType, @Header("authorization") String auth, @Body MakedOutlayOption body);

        /**
         * Both updateProcedureHistories overloads map to the same PUT route and differ only in
         * body type.
         */
        @PUT("/procedure-histories/{id}")
        Response updateProcedureHistories(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body MakedOption body);

        @PUT("/procedure-histories/{id}")
        Response updateProcedureHistories(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body MakedOutlayOption body);

        @DELETE("/procedure-histories/{id}")
        Response deleteProcedureHistories(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth);

        /**
         * Fetches every finance history entry; the caller expects a JSON array reply.
         */
        @GET("/finance-histories")
        Response getFinanceHistory(@Header("content-type") String contentType, @Header("authorization") String auth);

        @POST("/finance-histories")
        Response addFinanceHistory(@Header("content-type") String contentType, @Header("authorization") String auth, @Body FinanceHistoriesBody body);

        /**
         * The id fills the path, and the Gson-serialised body replaces the stored entry's fields
         * as the server defines.
         */
        @PUT("/finance-histories/{id}")
        Response updateFinanceHistory(@Path("id") String id, @Header("content-type") String contentType, @Header("authorization") String auth, @Body FinanceHistoriesBody body);
    }
}
