package tech.ralrera.drblog;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import restserver.RestServer;
import tech.ralrera.drblog.rest.LoginBody;
import tech.ralrera.drblog.rest.RegisterBody;
import tech.ralrera.drblog.rest.RetrofitApi;
import tech.ralrera.drblog.synchronyzation.SyncHelper;
import tech.ralrera.drblog.synchronyzation.SyncUtil;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: starts the REST replacement once on a free port of 127.0.0.1 and points the
 * app's endpoint setting at it, before RetrofitApi is loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.BackPopsFragments.class)
public abstract class AppTestBase {

    /**
     * Back pops the back stack of the framework's fragments before it finishes the activity, as
     * on a device; Robolectric's own Back only finishes it.
     */
    @Implements(Activity.class)
    public static class BackPopsFragments extends ShadowActivity {
        @Implementation
        protected void onBackPressed() {
            if (!realActivity.getFragmentManager().popBackStackImmediate()) realActivity.finish();
        }
    }

    protected static final RestServer server;

    private static final AtomicInteger accounts = new AtomicInteger();

    static {
        try {
            server = RestServer.start("127.0.0.1", 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("drblog.endpoint", server.getEndpoint());
    }

    /**
     * Robolectric keeps the app's statics from one test to the next, unlike a new app process:
     * SyncUtil's cached Synchronization objects hold the previous test's DAOs, and SyncHelper's
     * dialog the previous test's activity. They are cleared before each test.
     */
    @Before
    public void clearSyncStatics() throws Exception {
        for (Class<?> type : new Class<?>[]{SyncUtil.class, SyncHelper.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Lets the test's last requests and their onPostExecute finish within the test, so that none
     * of them lands in the next test.
     */
    @After
    public void awaitBackgroundWork() {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the app's background tasks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
                shadowOf(Looper.getMainLooper()).idle();
                return idle && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
        });
    }

    /** Runs the main looper and waits until the condition holds (AsyncTasks run on real threads). */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * From now until the returned selector is set again, the app's requests whose address holds the
     * part are answered with that status by a local page of HTML instead of JSON, as a captive
     * portal (200) or a broken gateway (502) answers.
     */
    protected static ProxySelector answerWithPage(final String part, final int status) throws IOException {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] html = "<html>Войдите в сеть</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, page.getAddress());
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return uri.toString().contains(part) ? Collections.singletonList(proxy) : direct.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return direct;
    }

    /** An e-mail that no earlier test of this run has used. */
    protected static String newEmail() {
        return "doctor" + accounts.incrementAndGet() + "-" + System.nanoTime() + "@test.example";
    }

    /**
     * Registers an account on the server and signs in with it the way LoginFragment does: the
     * "Bearer" key and the user are saved in the preferences. Returns the stored user id.
     */
    protected static String signUpAndSignIn(String email, String password) throws Exception {
        JSONObject signup = RetrofitApi.signup(new RegisterBody(email, password, "Иван", "Петрович", "Сидоров", "+7900" + System.nanoTime() % 10000000));
        assertTrue(signup.toString(), signup.isNull("exception"));
        JSONObject login = RetrofitApi.login(new LoginBody(email, "", password));
        SharedPreferencesAPI.saveString("auth_key", "Bearer " + login.getJSONObject("User").getString("auth_key"));
        SharedPreferencesAPI.saveUserFromJson(RetrofitApi.getUserWithTarif().getJSONObject(0));
        return SharedPreferencesAPI.readString("id");
    }
}
