/*
 * Drives the patient list activity under Robolectric against the app's local database and the REST
 * test server started by AppTestBase. Each test signs up a fresh account, seeds patients and
 * visits straight through the DAOs, then starts the activity. It then reads rows from the laid-out
 * RecyclerView, taps rows, and fills and saves the form. Results are checked in three places: the
 * database, the server's patient list and the pending sync queue. The main looper is idled after
 * every UI step so that posted work and AsyncTask results are delivered before the next assertion.
 */
package tech.ralrera.drblog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;
import tech.ralrera.drblog.model.patients.UpdatedItems;
import tech.ralrera.drblog.rest.PatientRequest;
import tech.ralrera.drblog.rest.RetrofitApi;
import tech.ralrera.drblog.synchronyzation.SyncUtil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The patient base: list and sorting, the card, adding and editing a patient, the contact dialogs. */
public class ActivityPatientsBaseTest extends AppTestBase {

    /**
     * Id of the signed-in account as read back from the preferences; it owns the seeded patients
     * and keys the sync queue lookup.
     */
    private String userId;
    /**
     * Set by start(); every view helper below dereferences it, so start() must run first in a
     * test.
     */
    private ActivityPatientsBase activity;

    @Before
    public void signIn() throws Exception {
        // A new e-mail per test keeps the signup from colliding with accounts made earlier in the
        // same server run.
        userId = signUpAndSignIn(newEmail(), "secret1");
    }

    private Patient patient(String card, String last, String first, String phone, String user) throws SQLException {
        Patient p = new Patient();
        p.setCard_number(card);
        p.setLast_name(last);
        p.setFirst_name(first);
        p.setMiddle_name("Олеговна");
        p.setPhone(phone);
        p.setEmail("p" + card + "@mail.test");
        p.setBithday("1980-05-0" + card);
        p.setPosfession("Инженер");
        p.setUser_id(user);
        p.setUser_group_id(user);
        HelperFactory.getHelper().getPatientDAO().create(p);
        return p;
    }

    private void start() {
        // setup() runs the create, start and resume steps; idling then delivers whatever the
        // activity posted while loading.
        activity = Robolectric.buildActivity(ActivityPatientsBase.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.listPatients);
        // A RecyclerView makes its row views only during layout, so each call does a fixed 480×800
        // pass, which also picks up adapter changes made since the last call.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Joins the text of the given view from every laid-out row, in child order and separated by
     * spaces. The final trim drops the trailing separator and any blank text in the last row.
     */
    private String column(int id) {
        StringBuilder texts = new StringBuilder();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(' ');
        }
        return texts.toString().trim();
    }

    /**
     * Selects the tab whose text equals the label; an unknown label selects nothing and leaves the
     * order as it was.
     */
    private void sortBy(String label) {
        TabLayout tabs = activity.findViewById(R.id.tabsCompare);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getText().toString().equals(label)) tabs.getTabAt(i).select();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the row at this position the way a finger does: down and up on it. */
    private void openCard(int position) {
        // The position is a child index among laid-out rows, so it only reaches rows visible in
        // the 800px pass.
        RecyclerView list = list();
        View row = list.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        // Touches 10px inside the row's left edge at its vertical middle; up follows down after
        // 50ms, well under a long-press delay, so the list sees a plain tap.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** A view of the screen shown over the list. */
    private <V extends View> V shown(int id) {
        // The lookup is scoped to the container, so a view with the same id outside it is never
        // returned. When nothing is shown there the result is null, which the "form stays open"
        // checks rely on.
        return activity.findViewById(R.id.container).findViewById(id);
    }

    private String shownText(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) shown(id)).setText(text);
    }

    private void click(int id) {
        shown(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Months are zero-based, so (1985, 0, 7) is 7 January and later shows as "1985-01-07". The
     * dialog read back is the picker opened by the birthday field's click. Only the phone varies
     * between callers, so tests can aim it at an existing number.
     */
    private void fillNewPatient(String phone) {
        click(R.id.etBirthdayDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1985, 0, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        type(R.id.etCurdNumber, "17");
        type(R.id.etFamilia, "Смирнова");
        type(R.id.etName, "Ольга");
        type(R.id.etOtchestvo, "Павловна");
        type(R.id.etPhoneNumber, phone);
        type(R.id.etEmail, "olga@mail.test");
        type(R.id.etProffesion, "Врач");
        type(R.id.etNote, "аллергия");
    }

    /**
     * Pending sync entries of type Patient for this user; an empty list means nothing is waiting
     * to upload.
     */
    private List<UpdatedItems> queue() throws SQLException {
        return HelperFactory.getHelper().getUpdatedItemDAO().getAllItems(userId, Patient.class.getSimpleName());
    }

    /**
     * The visit starts at startHour:00 on the given day of March and ends the given minutes later,
     * e.g. (4, 10, 30) gives 10:00 to 10:30. Both ends are formatted with the app's date format.
     */
    private Appointment visit(Patient patient, int day, int startHour, int minutes, double paid) throws SQLException {
        SimpleDateFormat format = new SimpleDateFormat(Constants.DATE_FORMAT);
        Calendar start = Calendar.getInstance();
        start.set(2024, Calendar.MARCH, day, startHour, 0);
        Appointment visit = new Appointment();
        visit.setStartDate(format.format(start.getTime()));
        start.add(Calendar.MINUTE, minutes);
        visit.setEndDate(format.format(start.getTime()));
        visit.setPatientId(patient.getId());
        visit.setGotedCash(paid);
        visit.setUser_id(Integer.parseInt(userId));
        HelperFactory.getHelper().getAppointmentDAO().create(visit);
        return visit;
    }

    @Test
    public void listShowsOwnPatientsAndEachTabSortsByItsField() throws Exception {
        // Inserted in card order 3, 1, 2, while phones run the other way, so each tab gives a
        // different order.
        Patient third = patient("3", "Петрова", "Анна", "+79003", userId);
        Patient first = patient("1", "Иванов", "Борис", "+79002", userId);
        Patient second = patient("2", "Сидоров", "Виктор", "+79001", userId);
        // Owned by a different user id, so it must not appear in any column.
        patient("4", "Чужой", "Глеб", "+79000", userId + "0");
        start();

        // Before any tab is selected the rows come in insertion order.
        assertEquals("Петрова Иванов Сидоров", column(R.id.tvFamilia));
        sortBy("Фамилия");
        assertEquals("Иванов Петрова Сидоров", column(R.id.tvFamilia));
        sortBy("Тел.");
        assertEquals("+79001 +79002 +79003", column(R.id.tvPhoneNumber));
        sortBy("Имя");
        assertEquals("Анна Борис Виктор", column(R.id.tvName));
        sortBy("Карта");
        assertEquals("1 2 3", column(R.id.tvCurdNumber));
        // Birthdays follow the cards, so the card sort also orders this column.
        assertEquals("1980-05-01 1980-05-02 1980-05-03", column(R.id.tvBirhdayDate));

        // A patient without a middle name goes after those with one.
        third.setMiddle_name("Борисовна");
        first.setMiddle_name(null);
        second.setMiddle_name("Андреевна");
        // Written through the DAO before sorting so that the re-sorted list sees the new middle
        // names.
        for (Patient p : new Patient[]{third, first, second}) HelperFactory.getHelper().getPatientDAO().update(p);
        sortBy("Отч-во");
        // The patient with no middle name is last; its blank text is removed by the trim in
        // column().
        assertEquals("Андреевна Борисовна", column(R.id.tvOtchestvo));
    }

    /** The total time was always «0 минут»: it is the sum of the visits' lengths. */
    @Test
    public void cardShowsFieldsVisitsWithProceduresCountPaidSumAndTotalTime() throws Exception {
        // Inserted before Anna, so Anna is row 1 of the default order.
        patient("1", "Иванов", "Борис", "+79002", userId);
        Patient anna = patient("2", "Петрова", "Анна", "+79003", userId);
        Option option = new Option();
        option.setCode("A01");
        option.setTitle("Осмотр");
        option.setPrice("500");
        HelperFactory.getHelper().getOptionDAO().create(option);
        MakedOption done = new MakedOption(option);
        done.setUser_id(Integer.parseInt(userId));
        // The procedure is attached only to the first visit: day 4, 10:00, 30 minutes, 500 paid.
        done.setVisit_id(visit(anna, 4, 10, 30, 500).getId());
        HelperFactory.getHelper().getMakedOptionDAO().create(done);
        visit(anna, 5, 11, 60, 1500);
        start();

        // Opens Anna's card.
        openCard(1);

        assertEquals("Петрова", shownText(R.id.etFamilia));
        assertEquals("Анна", shownText(R.id.etName));
        assertEquals("+79003", shownText(R.id.etPhoneNumber));
        // Two visits were seeded for Anna.
        assertEquals("2 раз", shownText(R.id.tvVisitSum));
        // The two payments, 500 + 1500, sum to the double 2000.0.
        assertEquals("2000.0 рублей", shownText(R.id.tvPaymentSum));
        // 30 minutes plus 60 minutes.
        assertEquals("90 минут", shownText(R.id.tvSummaryTime));
        ListView visits = shown(R.id.llAppointments);
        assertEquals(2, visits.getAdapter().getCount());
        // Item 0 is the 500-paid visit, the one carrying the procedure.
        View first = visits.getAdapter().getView(0, null, visits);
        assertEquals("500.0", ((TextView) first.findViewById(R.id.tvGottedCash)).getText().toString());
        ListAdapter procedures = ((ListView) first.findViewById(R.id.llMakedOptions)).getAdapter();
        assertEquals(1, procedures.getCount());
        View procedure = procedures.getView(0, null, visits);
        assertEquals("A01", ((TextView) procedure.findViewById(R.id.tvCode)).getText().toString());
        assertEquals("Осмотр", ((TextView) procedure.findViewById(R.id.tvTitle)).getText().toString());
        // The second visit has no procedure, so its nested list is empty.
        assertEquals(0, ((ListView) visits.getAdapter().getView(1, null, visits).findViewById(R.id.llMakedOptions)).getAdapter().getCount());
    }

    @Test
    public void addedPatientIsSavedPostedAndListed() throws Exception {
        start();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(getMainLooper()).idle();
        // The + button opens the empty form under this title.
        assertEquals("Новый пациент", shownText(R.id.tvTitle));
        fillNewPatient("+79005556677");
        assertEquals("1985-01-07", shownText(R.id.etBirthdayDate));
        // The database refuses the first save (as when storage is full); the retry adds the patient.
        HelperFactory.getHelper().getWritableDatabase().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON patients BEGIN SELECT RAISE(ABORT, 'full'); END");
        click(R.id.btnSave);
        assertNotNull("the form stays open", shown(R.id.btnSave));
        HelperFactory.getHelper().getWritableDatabase().execSQL("DROP TRIGGER refuse");

        click(R.id.btnSave);

        // The POST runs off the main thread, so the test polls until the server holds the patient.
        waitFor("POST /patients", () -> RetrofitApi.getAllPatients().length() == 1);
        JSONObject sent = RetrofitApi.getAllPatients().getJSONObject(0);
        assertEquals("Смирнова", sent.getString("last_name"));
        assertEquals("1985-01-07", sent.getString("bithday"));
        // The note travels under the key "node" and the birthday under "bithday".
        assertEquals("аллергия", sent.getString("node"));
        Patient saved = HelperFactory.getHelper().getPatientDAO().getAllPatients(userId).get(0);
        // The mapping ties the new local row to the id the server returned, under the table name
        // "Patient".
        ServerLocalItemId map = HelperFactory.getHelper().getServerLocalIdDAO().getItemByLocalId(saved.getId() + "", "Patient");
        assertEquals(sent.getInt("id"), map.getServer_id());
        assertEquals("Смирнова", column(R.id.tvFamilia));
        // The upload succeeded directly, so nothing stays queued.
        assertTrue(queue().isEmpty());
    }

    @Test
    public void addFormRefusesAUsedPhoneAndEmptyRequiredFields() throws Exception {
        patient("1", "Иванов", "Борис", "+79002", userId);
        start();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(getMainLooper()).idle();
        fillNewPatient("+79002");
        // Profession is cleared to trigger the required-field error, while the note stays filled.
        type(R.id.etProffesion, "");

        click(R.id.btnSave);

        // The phone matches Boris's number, so the form rejects it as a duplicate.
        assertEquals("Пациент с таким номером уже существует", ((TextView) shown(R.id.etPhoneNumber)).getError().toString());
        assertEquals("Обязательное поле!", ((TextView) shown(R.id.etProffesion)).getError().toString());
        assertEquals(null, ((TextView) shown(R.id.etNote)).getError());
        assertNotNull("the form stays open", shown(R.id.btnSave));
        // Only the seeded patient exists, and nothing was posted.
        assertEquals(1, HelperFactory.getHelper().getPatientDAO().getAllPatients(userId).size());
        assertEquals(0, RetrofitApi.getAllPatients().length());
    }

    @Test
    public void patientAddedOfflineIsQueuedAndSentByTheReplay() throws Exception {
        start();
        // With no active network the app treats itself as offline, so the save goes to the queue.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.fab).performClick();
        shadowOf(getMainLooper()).idle();
        fillNewPatient("+79005556677");

        click(R.id.btnSave);

        // The patient is still saved and listed locally.
        assertEquals("Смирнова", column(R.id.tvFamilia));
        List<UpdatedItems> queued = queue();
        assertEquals(1, queued.size());
        assertEquals(Constants.ITEM_STATE_NEW, queued.get(0).getItem_state());
        assertEquals(0, RetrofitApi.getAllPatients().length());

        // Replays the queue directly with no callback; the test passes once the server has the
        // patient and the queue is empty.
        SyncUtil.getPatientSync().setCallback(null).synchronizeLocalItemsWithServer(userId);
        waitFor("the queued patient is sent", () -> RetrofitApi.getAllPatients().length() == 1 && queue().isEmpty());
    }

    @Test
    public void patientEditedFromTheCardIsSavedSentAsUpdateAndShown() throws Exception {
        Patient anna = patient("2", "Петрова", "Анна", "+79003", userId);
        ServerLocalItemId map = new ServerLocalItemId();
        map.setLocal_id(anna.getId());
        // Anna is also posted to the server and mapped, so the edit can address her server record.
        map.setServer_id(RetrofitApi.addPatient(new PatientRequest(anna)).getInt("id"));
        map.setTable_name(Patient.class.getSimpleName());
        HelperFactory.getHelper().getServerLocalIdDAO().create(map);
        start();
        openCard(0);

        // From the card, the save button opens the edit form.
        click(R.id.btnSave);
        assertEquals("Редактирование", shownText(R.id.tvTitle));
        assertBarAndButton(View.GONE);
        assertEquals("Петрова", shownText(R.id.etFamilia));
        type(R.id.etFamilia, "Кузнецова");
        click(R.id.btnSave);

        // The update is sent in the background; the test polls the server copy until the new name
        // shows.
        waitFor("PUT /patients/{id}", () -> RetrofitApi.getAllPatients().getJSONObject(0).getString("last_name").equals("Кузнецова"));
        JSONArray onServer = RetrofitApi.getAllPatients();
        // Still one record, so the edit updated the existing patient rather than adding one.
        assertEquals(1, onServer.length());
        // Fields that were not edited keep their values on the server.
        assertEquals("+79003", onServer.getJSONObject(0).getString("phone"));
        assertEquals("Кузнецова", HelperFactory.getHelper().getPatientDAO().getPatientById(anna.getId()).getLast_name());
        assertEquals("Кузнецова", shownText(R.id.etFamilia));
        assertTrue(queue().isEmpty());
        assertBarAndButton(View.GONE);
        // The test shadow makes Back pop the fragment back stack, so this one Back returns to the
        // list.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertBarAndButton(View.VISIBLE);
    }

    /** The card and the form hide the app bar and the + button; the list shows them. */
    private void assertBarAndButton(int visibility) {
        assertEquals(visibility, activity.findViewById(R.id.app_bar).getVisibility());
        assertEquals(visibility, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void emailAndPhoneDialogsStartMailDialAndSmsAndCopy() throws Exception {
        patient("2", "Петрова", "Анна", "+79003", userId);
        start();
        openCard(0);
        // Both copy buttons write to this clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        click(R.id.etEmail);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSendEmail).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme and scheme-specific part are rejoined to compare the whole mailto address.
        assertEquals("mailto:p2@mail.test", mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        assertEquals("dr.Blog", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The greeting joins last, first and middle name; the middle name is the one fixed by the
        // patient helper.
        assertEquals("Уважаемый Петрова Анна Олеговна", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A fresh dialog is opened for each action tested.
        click(R.id.etEmail);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCopy).performClick();
        assertEquals("p2@mail.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Dialog phone = openPhoneDialog();
        phone.findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79003", dial.getDataString());
        // Starting the call also closes the dialog.
        assertTrue(!phone.isShowing());
        openPhoneDialog().findViewById(R.id.btnSendSMS).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The number is the scheme-specific part of the sms URI.
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("+79003", sms.getData().getSchemeSpecificPart());
        openPhoneDialog().findViewById(R.id.btnCopy).performClick();
        assertEquals("+79003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Taps the phone field and returns the dialog that tap opened.
     */
    private Dialog openPhoneDialog() {
        click(R.id.etPhoneNumber);
        return ShadowDialog.getLatestDialog();
    }
}
