/*
 * Drives ActivityLogin through Robolectric against a test server reached through RetrofitApi and
 * plain HttpURLConnection, covering login with the first download, sending a queued offline
 * patient, registration and password reset. Server rows are seeded as another device would store
 * them, by posting JSON to REST resources with the account's bearer key; each test then uses the
 * form and waits for the journal activity intent or a message dialog. Downloaded rows are found
 * through the server-to-local id map, so foreign keys are compared with local ids rather than
 * server ids. Failures are provoked by making a resource answer with a page, and the selector that
 * answerWithPage returns is restored in a finally block.
 */
package tech.ralrera.drblog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import tech.ralrera.drblog.ORM.DatabaseHelper;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.fragments.LoginFragment;
import tech.ralrera.drblog.fragments.RegisterFragment;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.MakedOutlayOption;
import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.Outgoing;
import tech.ralrera.drblog.model.OutlayCategory;
import tech.ralrera.drblog.model.OutlayOption;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.rest.LoginBody;
import tech.ralrera.drblog.rest.RegisterBody;
import tech.ralrera.drblog.rest.RetrofitApi;
import tech.ralrera.drblog.synchronyzation.SyncUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, registration and password reset through ActivityLogin against the REST replacement.
 */
public class ActivityLoginTest extends AppTestBase {

    private ActivityLogin activity;

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume, so the login fragment's views
        // exist before a test types into them.
        activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    /** Signs up on the server and returns the new account's {"User":{id, auth_key, ...}}. */
    private static JSONObject account(String email, String password) throws Exception {
        // The account is made directly through the API rather than the form, so it exists before
        // the activity is used.
        JSONObject signup = RetrofitApi.signup(new RegisterBody(email, password, "Анна", "Ивановна", "Кузнецова", "+7911"));
        return signup.getJSONObject("User");
    }

    /** Stores a row on the server for the account of that key, as another device would; returns its server id. */
    private static int post(String key, String resource, String json) throws Exception {
        // The resource name is appended to the endpoint, such as "patients" or "payment-accounts".
        HttpURLConnection c = (HttpURLConnection) new URL(server.getEndpoint() + resource).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("content-type", "application/json");
        // The raw auth_key gets the bearer prefix here.
        c.setRequestProperty("authorization", "Bearer " + key);
        OutputStream out = c.getOutputStream();
        // JSON is written with single quotes in the tests for readability and swapped to double
        // quotes, so a value may not contain an apostrophe.
        out.write(json.replace('\'', '"').getBytes("UTF-8"));
        out.close();
        // The \A delimiter matches only at the start of input, so next() returns the whole body;
        // the server id is read from its "id".
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getInt("id");
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void logIn(String email, String password) {
        type(R.id.etEmail, email);
        type(R.id.etPassword, password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Peeking while polling leaves the intent in place; getNextStartedActivity then takes it, so a
     * second call would wait for another start.
     */
    private Intent waitForJournal() {
        waitFor("the journal to start", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A dialog already showing before the action is passed as before so that it is not mistaken
     * for the answer; progress dialogs are skipped since they are AlertDialogs too.
     */
    private static String waitForMessage(final AlertDialog before) {
        waitFor("a message", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != before && latest != null && !(latest instanceof ProgressDialog) && latest.isShowing() && shadowOf(latest).getMessage() != null;
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The local row mapped to that server id in the table of that class. */
    private static <T> T local(Dao<T, Integer> dao, Class<?> type, int serverId) throws Exception {
        // The class's simple name selects the table in the id map, and the assertion message names
        // the class and server id of a missing row.
        T item = dao.queryForId(localId(type, serverId));
        assertNotNull(type.getSimpleName() + " " + serverId, item);
        return item;
    }

    private static int localId(Class<?> type, int serverId) throws Exception {
        return HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId("" + serverId, type.getSimpleName()).getLocal_id();
    }

    /**
     * One row of each kind is posted, linked by server ids; after login each must exist locally
     * with its links rewritten to local ids.
     */
    @Test
    public void loginDownloadsEveryTableAndOpensTheJournal() throws Exception {
        String email = newEmail();
        JSONObject user = account(email, "secret1");
        String key = user.getString("auth_key");
        int patient = post(key, "patients", "{'last_name':'Орлов','first_name':'Олег','email':'orlov@test.example','phone':'+7922'}");
        int visit = post(key, "visits", "{'patient_id':" + patient + ",'status':'Запланирован','start':'2024-05-14 10:00:00',"
                + "'end':'2024-05-14 11:00:00','color':'#FF6EBE95','amount':1200,'to_pay':1200}");
        // category_type 1 and 2 are expected to land in Category and OutlayCategory, and the
        // procedures follow their category into Option or OutlayOption.
        int category = post(key, "categories", "{'name':'Терапия','category_type':1,'code':'T'}");
        int outlayCategory = post(key, "categories", "{'name':'Материалы','category_type':2,'code':'M'}");
        int option = post(key, "procedures", "{'name':'Пломба','category_id':" + category + ",'code':'P1','price':'1200'}");
        int outlayOption = post(key, "procedures", "{'name':'Композит','category_id':" + outlayCategory + ",'code':'K1','price':'300'}");
        int card = post(key, "payment-accounts", "{'name':'Касса','balance':500}");
        // procedure_type 0 and 1 are expected as MakedOption and MakedOutlayOption; payment_type 0
        // and 1 below as Income and Outgoing.
        int maked = post(key, "procedure-histories", "{'procedure_type':0,'count':1,'amount':1200,'procedure_id':" + option
                + ",'visit_id':" + visit + ",'name':'Пломба','price':'1200','code':'P1'}");
        int makedOutlay = post(key, "procedure-histories", "{'procedure_type':1,'count':2,'amount':600,'procedure_id':" + outlayOption
                + ",'visit_id':" + visit + ",'name':'Композит','price':'300','code':'K1'}");
        int income = post(key, "finance-histories", "{'payment_type':0,'amount':1200,'to_pay':1200,'is_paid':1,"
                + "'pay_at':'2024-05-14 11:00:00','payment_account_id':" + card + ",'visit_id':" + visit + "}");
        int outgoing = post(key, "finance-histories", "{'payment_type':1,'amount':600,'to_pay':600,"
                + "'pay_at':'2024-05-14 11:00:00','payment_account_id':" + card + ",'visit_id':" + visit + "}");

        logIn(email, "secret1");
        Intent journal = waitForJournal();

        assertEquals(ActivityAppointmentsBlog.class.getName(), journal.getComponent().getClassName());
        // The login activity finishes once the journal is started.
        assertTrue(activity.isFinishing());
        assertEquals(user.getString("id"), SharedPreferencesAPI.readString("id"));
        assertEquals(email, SharedPreferencesAPI.readString("email"));
        // The stored key carries the bearer prefix that post adds by hand.
        assertTrue(SharedPreferencesAPI.readString("auth_key").startsWith("Bearer "));
        DatabaseHelper db = HelperFactory.getHelper();
        assertEquals("Орлов", local(db.getPatientDAO(), Patient.class, patient).getLast_name());
        assertEquals(localId(Patient.class, patient), local(db.getAppointmentDAO(), Appointment.class, visit).getPatientId());
        local(db.getCategoryDao(), Category.class, category);
        local(db.getOutlayCategoryDAO(), OutlayCategory.class, outlayCategory);
        assertEquals(localId(Category.class, category), local(db.getOptionDAO(), Option.class, option).getCategory_id());
        assertEquals(localId(OutlayCategory.class, outlayCategory), local(db.getOutlayOptionDAO(), OutlayOption.class, outlayOption).getCategory_id());
        local(db.getFinanceCardDAO(), FinanceCard.class, card);
        MakedOption makedOption = local(db.getMakedOptionDAO(), MakedOption.class, maked);
        assertEquals(localId(Appointment.class, visit), makedOption.getVisit_id());
        // The local procedure_id is a string, hence the concatenation before comparing.
        assertEquals("" + localId(Option.class, option), makedOption.getProcedure_id());
        MakedOutlayOption makedOutlayOption = local(db.getMakedOutlayOptionDAO(), MakedOutlayOption.class, makedOutlay);
        assertEquals("" + localId(OutlayOption.class, outlayOption), makedOutlayOption.getProcedure_id());
        Income localIncome = local(db.getIncomeDAO(), Income.class, income);
        assertEquals(localId(Appointment.class, visit), localIncome.getVisit_id());
        assertEquals(localId(FinanceCard.class, card), localIncome.getPayment_account_id());
        assertEquals(localId(FinanceCard.class, card), local(db.getOutgoingDAO(), Outgoing.class, outgoing).getPayment_account_id());
        // Exactly one local patient shows the download added no duplicate.
        assertEquals(1, db.getPatientDAO().queryForAll().size());

        // The captured intent must be able to start the journal itself.
        assertNotNull(Robolectric.buildActivity(ActivityAppointmentsBlog.class, journal).setup().get());
    }

    @Test
    public void loginSendsAPatientQueuedOfflineBeforeDownloading() throws Exception {
        String email = newEmail();
        JSONObject user = account(email, "secret1");
        Patient patient = new Patient();
        patient.setUser_id(user.getString("id"));
        patient.setLast_name("Офлайнов");
        HelperFactory.getHelper().getPatientDAO().create(patient);
        // The patient is handed to the patient sync as a new item before login; afterwards the
        // test expects it on the server, mapped to this same local id, with one local patient and
        // an empty updated-item table.
        SyncUtil.getPatientSync().setCallback(null).synchronizeWithServer(patient, patient.getId(), Constants.ITEM_STATE_NEW, false, false);

        logIn(email, "secret1");
        waitForJournal();

        JSONArray onServer = RetrofitApi.getAllPatients();
        assertEquals(1, onServer.length());
        assertEquals("Офлайнов", onServer.getJSONObject(0).getString("last_name"));
        assertEquals(patient.getId().intValue(), localId(Patient.class, onServer.getJSONObject(0).getInt("id")));
        assertEquals(1, HelperFactory.getHelper().getPatientDAO().queryForAll().size());
        assertEquals(0, HelperFactory.getHelper().getUpdatedItemDAO().queryForAll().size());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndStaysOnTheForm() throws Exception {
        String email = newEmail();
        account(email, "secret1");

        logIn(email, "wrong");

        // The server's message is shown as is; no window is opened and the stored key is expected
        // to read back as the literal below.
        assertEquals("Неверный email, телефон или пароль", waitForMessage(null));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("defaul value", SharedPreferencesAPI.readString("auth_key"));
    }

    /** The login, the user or a history answered with a page shows an error, and a retry logs in. */
    @Test
    public void failedLoginRequestsShowAnErrorAndTheRetryLogsIn() throws Exception {
        String email = newEmail();
        account(email, "secret1");
        // Each round breaks one stage: login and users answer with a page at status 200,
        // finance-histories with status 502.
        String[] parts = {"login", "users", "finance-histories"};
        for (int i = 0; i < parts.length; i++) {
            ProxySelector direct = answerWithPage(parts[i], i < 2 ? 200 : 502);
            try {
                logIn(email, "secret1");
                // The request must finish before the real proxy selector is put back.
                awaitBackgroundWork();
            } finally {
                // Restoring in finally lets later rounds and tests reach the real server even if
                // the login throws.
                ProxySelector.setDefault(direct);
            }
            // Exactly one message titled Ошибка must show; closing it leaves the next round
            // without a stale dialog.
            assertEquals(parts[i], Collections.singletonList("Ошибка"), closeMessages());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // With the default selector back, a plain login reaches the journal.
        logIn(email, "secret1");
        waitForJournal();
    }

    /** The titles of the messages showing, which are then closed as by their ОК. */
    private static List<String> closeMessages() {
        // The cast assumes every showing dialog that is not a progress dialog is an AlertDialog.
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
                dialog.dismiss();
            }
        }
        return titles;
    }

    private Fragment shown() {
        // Runs fragment transactions queued by a click so the lookup sees the fragment now shown.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private void register(String email) {
        // The register fragment reuses the etEmail and etPassword ids, so type fills its fields.
        activity.findViewById(R.id.btnRegister).performClick();
        assertTrue(shown() instanceof RegisterFragment);
        type(R.id.etEmail, email);
        type(R.id.etPassword, "secret2");
        type(R.id.etFamilia, "Смирнов");
        type(R.id.etName, "Андрей");
        type(R.id.etOtchestvo, "Павлович");
        type(R.id.etPhoneNumber, "+7933");
        activity.findViewById(R.id.btnSignup).performClick();
    }

    @Test
    public void registerCreatesAnAccountThatLogsIn() throws Exception {
        String email = newEmail();

        register(email);

        assertEquals("Регистрация прошла успешно", waitForMessage(null));
        assertTrue(shown() instanceof LoginFragment);
        // Logging in directly against the API proves the account exists with the last name typed
        // in the form.
        JSONObject login = RetrofitApi.login(new LoginBody(email, "", "secret2"));
        assertEquals("Смирнов", login.getJSONObject("User").getString("last_name"));
    }

    @Test
    public void refusedSignupShowsTheMessageAndKeepsTheForm() throws Exception {
        String email = newEmail();
        account(email, "secret1");

        // The email is already taken, so the server refuses and the register form stays.
        register(email);

        assertEquals("Этот email уже занят", waitForMessage(null));
        assertTrue(shown() instanceof RegisterFragment);
    }

    @Test
    public void resetPasswordNeedsAnEmailAndReportsTheServerAnswer() throws Exception {
        String email = newEmail();
        account(email, "secret1");
        activity.findViewById(R.id.btnResetPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) dialog.findViewById(R.id.et_email_dlg);

        // With the email empty the dialog stays open and marks the field.
        dialog.findViewById(R.id.positive_btn_dlg).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Введите Ваш email", field.getError().toString());

        // An unknown address closes the dialog and shows the server's answer; passing the dialog
        // keeps it from counting as that answer.
        field.setText("nobody-" + email);
        dialog.findViewById(R.id.positive_btn_dlg).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Пользователь с таким email не найден", waitForMessage(dialog));

        activity.findViewById(R.id.btnResetPassword).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_email_dlg)).setText(email);
        dialog.findViewById(R.id.positive_btn_dlg).performClick();
        assertEquals("Новый пароль выслан на почту", waitForMessage(dialog));
        // After a reset the old password no longer logs in; the answer carries an "exception" key.
        assertTrue(RetrofitApi.login(new LoginBody(email, "", "secret1")).has("exception"));

        // An answer that is not JSON shows an error.
        ProxySelector direct = answerWithPage("reset", 200);
        try {
            activity.findViewById(R.id.btnResetPassword).performClick();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.et_email_dlg)).setText(email);
            dialog.findViewById(R.id.positive_btn_dlg).performClick();
            waitForMessage(dialog);
        } finally {
            ProxySelector.setDefault(direct);
        }
        // Only the title is checked, as the message text of this error is not asserted.
        assertEquals("Ошибка", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
