/*
 * Runs the app's sync layer (SyncHelper, SyncUtil and the login screen's download) against the
 * server that RetrofitApi reaches, then checks the local database, the offline queue and the rows
 * the server reports back. Before each test, setUp signs up and signs in a new user whose id
 * scopes every queue read and every created row. The tests share one database through
 * HelperFactory and switch the network on and off through a shadowed ConnectivityManager. Sends
 * finish in the background, so each test waits for a server id, a queued row or an empty queue
 * before it asserts anything.
 */
package tech.ralrera.drblog.synchronyzation;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.TableUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import tech.ralrera.drblog.ActivityLogin;
import tech.ralrera.drblog.ActivityPatientsBase;
import tech.ralrera.drblog.AppTestBase;
import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.DatabaseHelper;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.OnChangeOptions;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.Util;
import tech.ralrera.drblog.adapter.MakedOptionsAdapter;
import tech.ralrera.drblog.adapter.MakedOutlayOptionsAdapter;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.FinanceTransfer;
import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.MakedOutlayOption;
import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.Outgoing;
import tech.ralrera.drblog.model.OutlayCategory;
import tech.ralrera.drblog.model.OutlayOption;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.model.appointments.ServerLocalAppointmentsID;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;
import tech.ralrera.drblog.model.patients.UpdatedItems;
import tech.ralrera.drblog.rest.RetrofitApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data layer's sync: every kind saved through the app's sync paths comes back from the login
 * download, the offline queue's rules, and the faults of the replay.
 */
public class SyncTest extends AppTestBase {
    /**
     * Used both for the sign-up in setUp and for the login form in logIn, so logIn signs in as the
     * same user.
     */
    private static final String PASSWORD = "secret1";
    /**
     * A login screen built before sign-in; every SyncHelper call gets it as its Context, and
     * online() shadows its connectivity service.
     */
    private Activity ctx;
    /**
     * uid is the server's user id as text; Patient fields and the queue DAO take it as a string.
     */
    private String email, uid;
    /**
     * The same id as an int for the models whose user fields are numeric; parseInt throws if the
     * server id is not a number.
     */
    private int user;

    @Before
    public void setUp() throws Exception {
        ctx = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        email = newEmail();
        uid = signUpAndSignIn(email, PASSWORD);
        user = Integer.parseInt(uid);
    }

    /**
     * Every helper here goes through this shared helper, so the test reads and writes the same
     * tables as the code under test.
     */
    private static DatabaseHelper db() {
        return HelperFactory.getHelper();
    }

    /**
     * true installs a connected Wi-Fi network as the active one; false leaves no active network,
     * which the tests use to make sends go to the offline queue.
     */
    private void online(boolean on) {
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /**
     * Looks the mapping up by the local id as text and the simple class name as table name. It
     * gives -1 when no mapping exists, so callers test for a value above 0. For example, after
     * map(Category.class, 1, 900303), serverId(Category.class, 1) gives 900303.
     */
    private static int serverId(Class<?> type, int localId) throws Exception {
        ServerLocalItemId map = db().getServerLocalIdDAO().getItemByLocalId("" + localId, type.getSimpleName());
        return map == null ? -1 : map.getServer_id();
    }

    /**
     * Writes a local-to-server id mapping by hand, so the sync code finds a server id for a row
     * that was never sent. The table name must be the simple class name so that serverId finds the
     * row again.
     */
    private static void map(Class<?> type, int localId, int serverId) throws Exception {
        ServerLocalItemId map = new ServerLocalItemId();
        map.setTable_name(type.getSimpleName());
        map.setLocal_id(localId);
        map.setServer_id(serverId);
        db().getServerLocalIdDAO().create(map);
    }

    /**
     * The queued rows of this kind for the signed-in user only.
     */
    private List<UpdatedItems> queue(Class<?> type) throws Exception {
        return db().getUpdatedItemDAO().getAllItems(uid, type.getSimpleName());
    }

    /** Waits until the item has a server id or a queued row, and tells whether it has a server id. */
    private boolean settle(final Class<?> type, final int localId) throws Exception {
        // The wait ends on either outcome, a mapping after a successful send or a queued row after
        // a failure, so settle returns in both cases.
        waitFor(type.getSimpleName() + " " + localId + " to settle", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverId(type, localId) > 0 || db().getUpdatedItemDAO().getItemById("" + localId, type.getSimpleName()) != null;
            }
        });
        // Read again after the wait: true means the item was sent, false means it was queued.
        return serverId(type, localId) > 0;
    }

    /**
     * Used after each add in seed, so a later child item, such as a visit, finds its parent's
     * server id when it is sent.
     */
    private void sent(Class<?> type, int localId) throws Exception {
        assertTrue(type.getSimpleName() + " " + localId + " sent", settle(type, localId));
    }

    /**
     * Used after a replay started by hand; the replay removes queued rows as it sends them.
     */
    private void waitForEmptyQueue(final Class<?> type) {
        waitFor(type.getSimpleName() + " queue to empty", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return queue(type).isEmpty();
            }
        });
    }

    /** Logs in through the login screen and waits until its download has opened the journal. */
    private void logIn() {
        // A new login screen on each call, filled with the credentials from setUp.
        final ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        // The click starts the login and its download.
        login.findViewById(R.id.btnLogin).performClick();
        // The next started activity stays null until the login screen opens another screen, so a
        // non-null value marks the end of the download. Which activity was started is not checked.
        waitFor("the login download", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
    }

    /** Another device: every local table new and empty. */
    private static void wipe() throws Exception {
        // Covers the data tables and also the queue and both id-map tables, so no local id or
        // pending change survives. With ignoreErrors false, a table that does not exist makes
        // dropTable throw.
        for (Class<?> c : new Class<?>[]{Patient.class, Appointment.class, Option.class, MakedOption.class, Category.class,
                FinanceCard.class, OutlayOption.class, OutlayCategory.class, MakedOutlayOption.class, FinanceTransfer.class,
                Income.class, Outgoing.class, UpdatedItems.class, ServerLocalItemId.class, ServerLocalAppointmentsID.class}) {
            // Drop and create run in this order, so every table comes back empty with its ids
            // restarting.
            TableUtils.dropTable(db().getConnectionSource(), c, false);
            TableUtils.createTable(db().getConnectionSource(), c);
        }
    }

    /** The persisted fields of every row, in id order. */
    private static List<String> rows(Dao<?, Integer> dao, String... ignored) throws Exception {
        List<String> rows = new ArrayList<>();
        for (Object o : dao.queryForAll()) {
            StringBuilder row = new StringBuilder();
            for (Field f : o.getClass().getDeclaredFields()) {
                if (f.isAnnotationPresent(DatabaseField.class) && !Arrays.asList(ignored).contains(f.getName())) {
                    f.setAccessible(true);
                    row.append(f.getName()).append('=').append(f.get(o)).append(' ');
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * The card number comes from the last name, for example "A-Иванов". The phone takes nanoTime
     * modulo 10^9, so patients made in one test get different numbers in practice. created_at is
     * fixed text in seconds.
     */
    private Patient patient(String lastName, String mail) throws Exception {
        Patient p = new Patient();
        p.setCard_number("A-" + lastName);
        p.setLast_name(lastName);
        p.setFirst_name("Пётр");
        p.setMiddle_name("Ильич");
        p.setBithday("1980-02-29");
        // For example, a nanoTime of 12345678901234 gives "+7678901234".
        p.setPhone("+7" + System.nanoTime() % 1000000000L);
        p.setEmail(mail);
        p.setPosfession("инженер");
        p.setNode("аллергия");
        p.setCreated_at("1500000000");
        p.setUser_id(uid);
        p.setUser_group_id(uid);
        // create gives the patient its local id, which the sync call and the id maps are keyed by.
        db().getPatientDAO().create(p);
        return p;
    }

    /**
     * The visit starts at 1,700,000,000,000 ms and ends 1,800,000 ms, or 30 minutes, later. Both
     * are formatted in the JVM's default time zone. The money adds up: 1350 paid plus 150 debt
     * equals the sum of 1500.
     */
    private Appointment visit(Patient p) throws Exception {
        Appointment a = new Appointment();
        String start = new SimpleDateFormat(Constants.DATE_FORMAT).format(new Date(1700000000000L));
        a.setStartDate(start);
        a.setEndDate(new SimpleDateFormat(Constants.DATE_FORMAT).format(new Date(1700001800000L)));
        a.setDay(Util.getDayFromDate(start));
        // A null patient gives patient id 0, which the refusal test uses for a patient the server
        // does not know.
        a.setPatientId(p == null ? 0 : p.getId());
        a.setStatus("Новый");
        a.setPickedColor(Constants.COLOR_PICK_2);
        a.setSostalSum(1500);
        a.setDisctount(10);
        a.setGotedCash(1350);
        a.setDebt(150);
        a.setNotification_hour(1);
        a.setNotification_min(30);
        a.setUser_id(user);
        a.setUser_group_id(user);
        db().getAppointmentDAO().create(a);
        return a;
    }

    private Category category() throws Exception {
        Category c = new Category();
        c.setTitle("Терапия");
        c.setCode("T1");
        c.setUser_id(user);
        c.setUser_group_id(user);
        db().getCategoryDao().create(c);
        return c;
    }

    /**
     * category_id holds the category's local id; the price is kept as the text "250.5".
     */
    private Option option(Category c) throws Exception {
        Option o = new Option();
        o.setTitle("Пломба");
        o.setCode("P1");
        o.setPrice("250.5");
        o.setCategory_id(c.getId());
        o.setUser_id(user);
        o.setUser_group_id(user);
        db().getOptionDAO().create(o);
        return o;
    }

    /**
     * visitId and cardId are local ids. aQueuedOutgoingIsSentWithTheServerIdsOfItsVisitAndCard
     * checks that the server receives the mapped server ids instead.
     */
    private Outgoing outgoing(int visitId, int cardId) throws Exception {
        Outgoing g = new Outgoing();
        g.setVisit_id(visitId);
        g.setPayment_account_id(cardId);
        g.setAmount(300);
        g.setTo_pay(300);
        g.setIs_paid(1);
        g.setPay_at("Mon, 13.11.2023 10:00");
        g.setNode("материалы");
        g.setComment("материалы");
        g.setUser_id(user);
        g.setUser_group_id(user);
        db().getOutgoingDAO().create(g);
        return g;
    }

    /** One of each kind, saved and sent the way the app's screens do it. */
    private void seed() throws Exception {
        Patient p = patient("Иванов", "ivanov@example.org");
        SyncHelper.synchronizationPatient(ctx, p, 1);
        sent(Patient.class, p.getId());
        Appointment a = visit(p);
        SyncHelper.synchronizationAppointment(ctx, a, p, 1);
        sent(Appointment.class, a.getId());
        Category c = category();
        SyncHelper.synchronizationCategory(ctx, c, 1);
        sent(Category.class, c.getId());
        OutlayCategory oc = new OutlayCategory();
        oc.setTitle("Материалы");
        oc.setCode("M1");
        oc.setUser_id(user);
        oc.setUser_group_id(user);
        db().getOutlayCategoryDAO().create(oc);
        SyncHelper.synchronizationOutCategory(ctx, oc, 1);
        sent(OutlayCategory.class, oc.getId());
        Option o = option(c);
        SyncHelper.synchronizationProcedure(ctx, o, 1);
        sent(Option.class, o.getId());
        OutlayOption oo = new OutlayOption();
        oo.setTitle("Композит");
        oo.setCode("K1");
        oo.setPrice("99");
        oo.setCategory_id(oc.getId());
        oo.setUser_id(user);
        oo.setUser_group_id(user);
        db().getOutlayOptionDAO().create(oo);
        SyncHelper.synchronizationOutProcedure(ctx, oo, 1);
        sent(OutlayOption.class, oo.getId());
        FinanceCard card = new FinanceCard();
        card.setName("Касса");
        card.setBalance(5000.5);
        card.setUser_id(user);
        card.setUser_group_id(user);
        db().getFinanceCardDAO().create(card);
        SyncHelper.synchronizationPaymentAcc(ctx, card, 1);
        sent(FinanceCard.class, card.getId());
        // m's fields come from the Option constructor; only the visit and the count are set here.
        MakedOption m = new MakedOption(o);
        m.setVisit_id(a.getId());
        m.setCount(2);
        db().getMakedOptionDAO().create(m);
        SyncHelper.synchronizationProcedureHistories(ctx, m, 1);
        sent(MakedOption.class, m.getId());
        MakedOutlayOption mo = new MakedOutlayOption(oo);
        mo.setVisit_id(a.getId());
        db().getMakedOutlayOptionDAO().create(mo);
        SyncHelper.synchronizationProcedureHistoriesType1(ctx, mo, 1);
        sent(MakedOutlayOption.class, mo.getId());
        Income i = new Income();
        i.setVisit_id(a.getId());
        i.setPayment_account_id(card.getId());
        i.setAmount(1350);
        i.setTo_pay(1350);
        i.setDiscount(10);
        i.setCredit(150);
        i.setPay_at("Tue, 14.11.2023 22:13");
        i.setNode("наличные");
        i.setComment("наличные");
        i.setUser_id(user);
        i.setUser_group_id(user);
        db().getIncomeDAO().create(i);
        SyncHelper.synchronizationFinanceHistoriesType1(ctx, i, 1);
        sent(Income.class, i.getId());
        Outgoing g = outgoing(a.getId(), card.getId());
        SyncHelper.synchronizationFinanceHistoriesType2(ctx, g, 1);
        sent(Outgoing.class, g.getId());
    }

    /**
     * Patient rows leave out updated_at; every other persisted field of every kind must match. The
     * fixed order of the kinds lets one assertEquals compare the whole database kind by kind.
     */
    private List<List<String>> everything() throws Exception {
        return Arrays.asList(rows(db().getPatientDAO(), "updated_at"), rows(db().getAppointmentDAO()), rows(db().getCategoryDao()),
                rows(db().getOutlayCategoryDAO()), rows(db().getOptionDAO()), rows(db().getOutlayOptionDAO()),
                rows(db().getFinanceCardDAO()), rows(db().getMakedOptionDAO()), rows(db().getMakedOutlayOptionDAO()),
                rows(db().getIncomeDAO()), rows(db().getOutgoingDAO()));
    }

    @Test
    public void everyKindComesBackFromTheLoginDownloadOnAnotherDevice() throws Exception {
        seed();
        List<List<String>> before = everything();
        // Simulates a new device before the login, so everything compared afterwards comes from
        // the download.
        wipe();
        logIn();
        // Compares every row of every kind in the same order, so the download must restore each
        // row as it was.
        assertEquals(before, everything());
    }

    @Test
    public void offlineChangesKeepTheFirstStateAndAreSentAtTheNextLogin() throws Exception {
        // Offline, so the add and then the update (state 2) both go to the queue.
        online(false);
        Patient p = patient("Петров", "petrov@example.org");
        SyncHelper.synchronizationPatient(ctx, p, 1);
        p.setFirst_name("Павел");
        db().getPatientDAO().update(p);
        SyncHelper.synchronizationPatient(ctx, p, 2);
        // One queued row, whose state is still 1 (add), means the update did not replace the
        // queued add; the replay still has to create the patient.
        assertEquals(1, queue(Patient.class).size());
        assertEquals(1, queue(Patient.class).get(0).getItem_state());

        online(true);
        logIn();
        // The login replays the queue before the assertions below run.
        assertTrue(queue(Patient.class).isEmpty());
        JSONArray onServer = RetrofitApi.getAllPatients();
        assertEquals(1, onServer.length());
        // The created patient carries the name set after the queued add.
        assertEquals("Павел", onServer.getJSONObject(0).getString("first_name"));
        // The download brings back the replayed patient without making a second local row.
        assertEquals(1, db().getPatientDAO().getItems(uid).size());
    }

    @Test
    public void anUpdateOrDeleteWithoutServerIdAndAServerRefusalAreQueued() throws Exception {
        // No server id exists for c, so the update (state 2) is queued. The queue is read below
        // without any wait, so the test expects this to happen before the call returns.
        Category c = category();
        SyncHelper.synchronizationCategory(ctx, c, 2);
        Option o = option(c);
        // A delete (state 3) of an option whose category has no server id is queued in the same
        // way.
        SyncHelper.synchronizationProcedure(ctx, o, 3);
        // A visit whose patient the server does not know is refused.
        Appointment a = visit(null);
        SyncHelper.synchronizationAppointment(ctx, a, null, 1);
        // The refused visit ends up queued rather than mapped, and settle returns once it is.
        settle(Appointment.class, a.getId());
        assertEquals(2, queue(Category.class).get(0).getItem_state());
        assertEquals(3, queue(Option.class).get(0).getItem_state());
        assertEquals(1, queue(Appointment.class).get(0).getItem_state());
    }

    @Test
    public void replayReportsOnceForTheWholeBatch() throws Exception {
        // Offline, so all three adds are queued.
        online(false);
        Patient gone = patient("Сидоров", "s@example.org");
        for (Patient p : new Patient[]{patient("Орлов", "o@example.org"), patient("Ершов", "e@example.org"), gone}) {
            SyncHelper.synchronizationPatient(ctx, p, 1);
        }
        // The third patient's local row is removed while its queued add remains; the replay must
        // still finish, and only two patients reach the server.
        db().getPatientDAO().delete(gone);
        online(true);
        final int[] finished = {0};
        // setCallback returns the sync object, so the replay starts on the same chain; finish()
        // increments the counter.
        SyncUtil.getPatientSync().setCallback(new Synchronization.Callback() {
            public void finish() {
                finished[0]++;
            }
        }).synchronizeLocalItemsWithServer(uid);
        waitForEmptyQueue(Patient.class);
        // The queue can be empty before the callback runs, so the test also waits for the
        // callback.
        waitFor("the batch to finish", new Callable<Boolean>() {
            public Boolean call() {
                return finished[0] > 0;
            }
        });
        assertEquals(2, RetrofitApi.getAllPatients().length());
        // Exactly one callback for the three queued rows.
        assertEquals(1, finished[0]);
    }

    @Test
    public void performedProceduresDeletedOfflineAreDeletedOnTheServerAtTheNextLogin() throws Exception {
        seed();
        online(false);
        // The adapters need a change listener; no callback is checked here, so each method is
        // empty.
        OnChangeOptions changes = new OnChangeOptions() {
            public void onDiscountChanged() {
            }

            public void onChangedData() {
            }

            public void onChangedDataList() {
            }
        };
        // getView inflates row 0 into a throwaway parent, and the click deletes that performed
        // procedure while the device is offline.
        new MakedOptionsAdapter(ctx, new ArrayList<>(db().getMakedOptionDAO().queryForAll()), changes)
                .getView(0, null, new FrameLayout(ctx)).findViewById(R.id.btnDelete).performClick();
        new MakedOutlayOptionsAdapter(ctx, new ArrayList<>(db().getMakedOutlayOptionDAO().queryForAll()), changes)
                .getView(0, null, new FrameLayout(ctx)).findViewById(R.id.btnDelete).performClick();
        online(true);
        logIn();
        // After the login both local tables are empty, so the download does not bring the deleted
        // procedures back.
        assertEquals(0, db().getMakedOptionDAO().queryForAll().size());
        assertEquals(0, db().getMakedOutlayOptionDAO().queryForAll().size());
        JSONArray onServer = RetrofitApi.getProcedureHistories();
        // Every procedure history the server reports must be marked deleted.
        for (int i = 0; i < onServer.length(); i++) assertEquals(1, onServer.getJSONObject(i).getInt("deleted"));
    }

    @Test
    public void anItemUpdatedAndThenDeletedOfflineIsDeletedOnTheServerAtTheNextLogin() throws Exception {
        Category c = category();
        SyncHelper.synchronizationCategory(ctx, c, 1);
        // Sent first, so the category has a server id before the offline update (state 2) and
        // delete (state 3).
        sent(Category.class, c.getId());
        online(false);
        c.setTitle("Хирургия");
        db().getCategoryDao().update(c);
        SyncHelper.synchronizationCategory(ctx, c, 2);
        db().getCategoryDao().delete(c);
        SyncHelper.synchronizationCategory(ctx, c, 3);
        online(true);
        logIn();
        // The queued update followed by the delete must leave the server's row marked deleted.
        assertEquals(1, RetrofitApi.getCategories().getJSONObject(0).getInt("deleted"));
    }

    /** An add answered with a page instead of JSON is queued, not a crash. */
    @Test
    public void anAddAnsweredWithAPageIsQueued() throws Exception {
        Patient p = patient("Петров", "petrov@example.org");
        // answerWithPage comes from AppTestBase and returns the previous ProxySelector; the
        // finally block restores it, so later requests are not affected.
        ProxySelector direct = answerWithPage("patients", 200);
        try {
            SyncHelper.synchronizationPatient(ctx, p, 1);
            // false means the page answer led to a queued row and not to a server id.
            assertFalse(settle(Patient.class, p.getId()));
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertEquals(1, queue(Patient.class).size());
    }

    @Test
    public void aSyncStartedOnAnotherScreenShowsItsDialogThere() throws Exception {
        // The first screen starts a sync and is destroyed; the second sync, from ctx, must show
        // its dialog on the screen that is still alive.
        ActivityController<ActivityLogin> first = Robolectric.buildActivity(ActivityLogin.class).setup();
        SyncHelper.synchronizationCategory(first.get(), category(), 1);
        first.pause().stop().destroy();
        SyncHelper.synchronizationCategory(ctx, category(), 1);
        // The dialog's context is a wrapper around the activity, so the test unwraps it; a context
        // that is not a ContextWrapper makes the cast throw.
        assertSame(ctx, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void aRefusedDeleteIsQueuedForTheUser() throws Exception {
        final Category c = category();
        // Maps the category to a server id the server does not hold, so the delete (state 3) is
        // sent and refused.
        map(Category.class, c.getId(), 900303);
        db().getCategoryDao().delete(c);
        SyncHelper.synchronizationCategory(ctx, c, 3);
        waitFor("the refused delete to be queued", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db().getUpdatedItemDAO().getItemById("" + c.getId(), "Category") != null;
            }
        });
        // One queued row, not several, for the refused delete.
        assertEquals(1, queue(Category.class).size());
    }

    @Test
    public void aVisitIsSentWithItsPatientsServerId() throws Exception {
        Category c = category();
        // The mapped category gets the same local id as the patient created next, as the assertion
        // at 486 checks; for example, both have local id 1. A lookup that ignored the table name
        // would then send 900404 as the visit's patient id.
        map(Category.class, c.getId(), 900404);
        Patient p = patient("Козлов", "k@example.org");
        SyncHelper.synchronizationPatient(ctx, p, 1);
        sent(Patient.class, p.getId());
        assertEquals(c.getId(), p.getId());
        Appointment a = visit(p);
        SyncHelper.synchronizationAppointment(ctx, a, p, 1);
        sent(Appointment.class, a.getId());
        // The server's visit must hold the patient's own mapped server id.
        assertEquals(serverId(Patient.class, p.getId()), RetrofitApi.getVisits().getJSONObject(0).getInt("patient_id"));
    }

    @Test
    public void patientsSharingAnEmailKeepTheirOwnVisits() throws Exception {
        ActivityPatientsBase screen = Robolectric.buildActivity(ActivityPatientsBase.class).setup().get();
        for (String name : new String[]{"Белов", "Белова"}) {
            // The main looper is run after the click so that the new-patient form is shown before
            // its fields are filled.
            screen.findViewById(R.id.fab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            int[] fields = {R.id.etCurdNumber, R.id.etFamilia, R.id.etName, R.id.etOtchestvo, R.id.etBirthdayDate,
                    R.id.etPhoneNumber, R.id.etEmail, R.id.etProffesion};
            // Both patients share one email. The phones differ by name length: Белов gives
            // "+79995" and Белова gives "+79996".
            String[] values = {"K-" + name, name, "Анна", "Сергеевна", "1990-05-05", "+7999" + name.length(), "belovy@example.org", "врач"};
            for (int i = 0; i < fields.length; i++) ((TextView) screen.findViewById(fields[i])).setText(values[i]);
            screen.findViewById(R.id.btnSave).performClick();
            Patient saved = db().getPatientDAO().queryForEq("last_name", name).get(0);
            // Each saved patient must be sent before the next is added, so both have server ids
            // before the visit is made.
            sent(Patient.class, saved.getId());
        }
        Patient second = db().getPatientDAO().queryForEq("last_name", "Белова").get(0);
        Appointment a = visit(second);
        SyncHelper.synchronizationAppointment(ctx, a, second, 1);
        sent(Appointment.class, a.getId());
        // After the wipe, local ids come from the download, so the check goes through the
        // patient's last name rather than an id.
        wipe();
        logIn();
        Appointment back = db().getAppointmentDAO().queryForAll().get(0);
        assertEquals("Белова", db().getPatientDAO().getPatientById(back.getPatientId()).getLast_name());
    }

    @Test
    public void aQueuedOutgoingIsSentWithTheServerIdsOfItsVisitAndCard() throws Exception {
        // Maps local visit 1 and card 1 without creating those rows; only the mappings matter when
        // the outgoing is sent.
        map(Appointment.class, 1, 900501);
        map(FinanceCard.class, 1, 900502);
        online(false);
        Outgoing g = outgoing(1, 1);
        SyncHelper.synchronizationFinanceHistoriesType2(ctx, g, 1);
        online(true);
        // A null callback runs the replay with no finish report; the test waits on the queue
        // instead.
        SyncUtil.getFinHistSyncType2().setCallback(null).synchronizeLocalItemsWithServer(uid);
        waitForEmptyQueue(Outgoing.class);
        JSONObject onServer = RetrofitApi.getFinanceHistories().getJSONObject(0);
        // visit_id is compared as text and payment_account_id as a number, in the same form as
        // they are read from the server's row.
        assertEquals("900501", onServer.getString("visit_id"));
        assertEquals(900502, onServer.getInt("payment_account_id"));
    }

    @Test
    public void aProcedureInACategoryWithoutServerIdIsQueued() throws Exception {
        // The new category has no server id, so the procedure's send ends up queued.
        Option o = option(category());
        SyncHelper.synchronizationProcedure(ctx, o, 1);
        settle(Option.class, o.getId());
        assertEquals(1, queue(Option.class).size());
        // The outlay category is only created locally and never sent, so it has no server id
        // either.
        OutlayCategory oc = new OutlayCategory();
        db().getOutlayCategoryDAO().create(oc);
        OutlayOption oo = new OutlayOption();
        oo.setCategory_id(oc.getId());
        oo.setUser_id(user);
        db().getOutlayOptionDAO().create(oo);
        SyncHelper.synchronizationOutProcedure(ctx, oo, 1);
        settle(OutlayOption.class, oo.getId());
        // The outlay procedure is queued in the same way as the procedure above.
        assertEquals(1, queue(OutlayOption.class).size());
    }
}
