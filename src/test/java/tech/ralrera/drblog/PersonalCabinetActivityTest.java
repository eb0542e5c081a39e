/*
 * Tests for PersonalCabinetActivity. setUp signs up a new account, sets its tariff to "2" on the
 * server, copies the server's user-with-tariff record into shared preferences, then builds the
 * activity and waits for the tariff list fragment to fill. Each test edits views by id or clicks a
 * row's button, waits for the resulting alert, and checks both the server record (fetched again
 * through serverUser) and the stored preferences. The two failure tests replace the default
 * ProxySelector and put it back in a finally block, so later requests from the same test go out
 * directly again.
 */
package tech.ralrera.drblog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import tech.ralrera.drblog.rest.LoginBody;
import tech.ralrera.drblog.rest.RegisterBody;
import tech.ralrera.drblog.rest.RetrofitApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal cabinet: the stored user, the profile, the password and the tariffs,
 * against the REST replacement.
 */
public class PersonalCabinetActivityTest extends AppTestBase {
    private String email;
    /**
     * Id string returned by signUpAndSignIn; setUp passes it to updateUserTarif.
     */
    private String userId;
    /**
     * Reassigned by tests that build a fresh activity so it reads changed preferences or issues a
     * new tariff request.
     */
    private PersonalCabinetActivity activity;
    /**
     * The fragment in R.id.container has a ListView as its root view; row() walks its children.
     */
    private ListView tariffs;

    @Before
    public void setUp() throws Exception {
        email = newEmail();
        userId = signUpAndSignIn(email, "secret1");
        // The tariff is set on the server before the record is copied, so the activity starts with
        // tariff "2" (shown as Месяц) as the current one.
        RetrofitApi.updateUserTarif(userId, "2");
        // The activity reads the user from preferences, so the copy must happen before the
        // activity is built.
        SharedPreferencesAPI.saveUserFromJson(RetrofitApi.getUserWithTarif().getJSONObject(0));
        activity = Robolectric.buildActivity(PersonalCabinetActivity.class).setup().get();
        // Runs the fragment transaction committed during setup, so that findFragmentById below
        // does not miss the fragment.
        activity.getFragmentManager().executePendingTransactions();
        tariffs = (ListView) activity.getFragmentManager().findFragmentById(R.id.container).getView();
        // The rows appear only after the tariff request returns, so every row lookup depends on
        // this wait.
        waitFor("the tariff rows", new Callable<Boolean>() {
            public Boolean call() {
                return tariffs.getChildCount() >= 3;
            }
        });
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The row of the tariff with that title; its btnChange text tells whether it is the current one. */
    private View row(String title) {
        // getChildAt covers only the row views currently laid out, so a title without a bound view
        // ends in the AssertionError below.
        for (int i = 0; i < tariffs.getChildCount(); i++) {
            View row = tariffs.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvDate)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private String button(String title) {
        return ((TextView) row(title).findViewById(R.id.btnChange)).getText().toString();
    }

    private static String waitForMessage() {
        // Remembers the dialog that was already showing, so an earlier message cannot satisfy the
        // wait.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor("a message", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog extends AlertDialog, so the progress spinner shown during the
                // request is skipped; only a new, showing, non-progress dialog counts.
                return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static JSONObject serverUser() throws Exception {
        // Takes the first element of the returned array as the signed-in user.
        return RetrofitApi.getUserWithTarif().getJSONObject(0);
    }

    @Test
    public void showsTheStoredUser() {
        assertEquals("Сидоров", text(R.id.etFamilia));
        assertEquals("Иван", text(R.id.etName));
        assertEquals("Петрович", text(R.id.etOtchestvo));
        assertEquals(email, text(R.id.etEmail));
        // The phone is compared with the stored preference because it comes from sign-up rather
        // than from this test.
        assertEquals(SharedPreferencesAPI.readString("phone"), text(R.id.etPhoneNumber));
        assertEquals("Тариф: Месяц", text(R.id.tvTarif));
        assertEquals("Срок действия: 1 месяц", text(R.id.tvValidFor));
        assertEquals("Статус: 10", text(R.id.tvStatus));

        // An account without a tariff: what was never saved shows as empty.
        SharedPreferencesAPI.getDefaultPreferences().edit().remove(Constants.TARIF_TITLE).remove(Constants.TARIF_VALID_FOR).commit();
        // A rebuilt activity reads preferences again; the removed keys leave only the label
        // prefixes.
        activity = Robolectric.buildActivity(PersonalCabinetActivity.class).setup().get();
        assertEquals("Тариф: ", text(R.id.tvTarif));
        assertEquals("Срок действия: ", text(R.id.tvValidFor));
    }

    @Test
    public void editedProfileReachesTheServerAndThePreferences() throws Exception {
        type(R.id.etFamilia, "Новиков");
        type(R.id.etPhoneNumber, "+7944");
        activity.findViewById(R.id.btnSave).performClick();

        // Waiting for the confirmation first ensures the request has finished before the server
        // and preferences are read.
        assertEquals("Данные сохранены", waitForMessage());
        assertEquals("Новиков", serverUser().getString("last_name"));
        assertEquals("+7944", serverUser().getString("phone"));
        assertEquals("Новиков", SharedPreferencesAPI.readString("last_name"));
        assertEquals("+7944", SharedPreferencesAPI.readString("phone"));
    }

    @Test
    public void refusedProfileChangeShowsTheServerMessage() throws Exception {
        String taken = newEmail();
        // A second account takes this address, so saving it as the first user's email must be
        // refused.
        RetrofitApi.signup(new RegisterBody(taken, "secret1", "", "", "", ""));
        type(R.id.etEmail, taken);
        activity.findViewById(R.id.btnSave).performClick();

        assertEquals("Этот email уже занят", waitForMessage());
        // The refusal changes nothing, on the server or in preferences.
        assertEquals(email, serverUser().getString("email"));
        assertEquals(email, SharedPreferencesAPI.readString("email"));
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        type(R.id.etPassword, "secret2");
        activity.findViewById(R.id.btnChangePassword).performClick();

        assertEquals("Пароль изменен", waitForMessage());
        // A successful login answer carries "User"; a rejected one carries "exception".
        assertTrue(RetrofitApi.login(new LoginBody(email, "", "secret2")).has("User"));
        assertTrue(RetrofitApi.login(new LoginBody(email, "", "secret1")).has("exception"));
    }

    @Test
    public void choosingAnotherTariffSendsItStoresItAndMarksIt() throws Exception {
        // The button text marks the current tariff: Месяц, set to "2" in setUp, is current and
        // Полгода is offered.
        assertEquals("Текущий тариф", button("Месяц"));
        assertEquals("Сменить", button("Полгода"));

        row("Полгода").findViewById(R.id.btnChange).performClick();

        assertEquals("Тариф изменен", waitForMessage());
        // Полгода is tariff "3" on the server and in the stored "tarif_id".
        assertEquals("3", serverUser().getString("tarif_id"));
        assertEquals("3", SharedPreferencesAPI.readString("tarif_id"));
        assertEquals("Полгода", SharedPreferencesAPI.readString("title"));
        // The list is marked again asynchronously, so the label is polled rather than read once.
        waitFor("the rows to be marked again", new Callable<Boolean>() {
            public Boolean call() {
                return button("Полгода").equals("Текущий тариф");
            }
        });
        assertEquals("Сменить", button("Месяц"));
        // The row that became current no longer sends a change; the former current one does.
        assertFalse(row("Полгода").findViewById(R.id.btnChange).hasOnClickListeners());
        assertTrue(row("Месяц").findViewById(R.id.btnChange).hasOnClickListeners());
    }

    /** A network failure arrives as a String under "exception" and must not read as a change. */
    @Test
    public void tariffChangeThatFailsOnTheNetworkShowsTheError() throws Exception {
        // Binding to port 0 takes a free port; closing it leaves nothing listening there, so every
        // connection to the proxy is refused.
        ServerSocket socket = new ServerSocket(0);
        final InetSocketAddress dead = new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        socket.close();
        ProxySelector direct = ProxySelector.getDefault();
        // Each request URI is routed through the closed port as an HTTP proxy.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, dead));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            row("Полгода").findViewById(R.id.btnChange).performClick();
            waitForMessage();
        } finally {
            // Restored even if the wait fails, so later tests and the serverUser calls below
            // connect directly.
            ProxySelector.setDefault(direct);
        }

        assertEquals("Ошибка", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The failure leaves tariff "2" both locally and on the server.
        assertEquals("2", SharedPreferencesAPI.readString("tarif_id"));
        assertEquals("2", serverUser().getString("tarif_id"));
    }

    /** A tariff change or the tariff list answered with a page shows an error. */
    @Test
    public void tariffRequestsAnsweredWithAPageShowTheError() throws Exception {
        // answerWithPage returns the selector that was in effect, which the finally block
        // reinstates.
        ProxySelector direct = answerWithPage("users", 200);
        try {
            row("Полгода").findViewById(R.id.btnChange).performClick();
            waitForMessage();
        } finally {
            ProxySelector.setDefault(direct);
        }
        // The first error is kept so that the second wait needs a different dialog.
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ошибка", shadowOf(first).getTitle().toString());
        assertEquals("2", SharedPreferencesAPI.readString("tarif_id"));
        direct = answerWithPage("tariff", 200);
        try {
            // Building a new activity sends the tariff list request while the page answer is in
            // effect.
            activity = Robolectric.buildActivity(PersonalCabinetActivity.class).setup().get();
            // Unlike waitForMessage, this condition does not require the dialog to be showing.
            waitFor("the list's error", () -> ShadowAlertDialog.getLatestAlertDialog() != first
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertEquals("Ошибка", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
