/*
 * Robolectric tests for the appointment editor hosted in ActivityAppointmentsBlog. setUp signs up
 * a user, creates two patients, a finance card, a category, an outlay category, a procedure and an
 * outlay locally, pushes each through SyncHelper and waits until each has a server id mapping. The
 * tests open the editor from the new-appointment button or by a day-view event click, drive its
 * lists by binding adapter rows directly, and then poll server lists through RetrofitApi and read
 * the local DAOs. waitRows and serverRow poll the server until a row count or a named row appears;
 * waitMapped polls the local server-id table.
 */
package tech.ralrera.drblog.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.WeekViewEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import tech.ralrera.drblog.ActivityAppointmentsBlog;
import tech.ralrera.drblog.AppTestBase;
import tech.ralrera.drblog.ORM.DatabaseHelper;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.OnChangeOptions;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.adapter.MakedOptionsAdapter;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.OutlayCategory;
import tech.ralrera.drblog.model.OutlayOption;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.rest.RetrofitApi;
import tech.ralrera.drblog.synchronyzation.SyncHelper;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The appointment editor against the REST replacement: the journal opens it, the user
 * fills it in, and the rows reach the local database and the server.
 */
public class AppointmentsFragmentTest extends AppTestBase {
    /**
     * Host activity; its container holds the calendar, day view or editor fragment.
     */
    private ActivityAppointmentsBlog activity;
    private DatabaseHelper db;
    /**
     * Иванов, the only patient that matches the search used in fillAndSave.
     */
    private Patient patient;
    private FinanceCard card;
    /**
     * Procedure Пломба at price 1500, reused by the reused-row tests.
     */
    private Option option;

    @Before
    public void setUp() throws Exception {
        String userId = signUpAndSignIn(newEmail(), "secret1");
        // The helper is taken once here; the local-side assertions all go through it.
        db = HelperFactory.getHelper();
        activity = Robolectric.buildActivity(ActivityAppointmentsBlog.class).setup().get();
        patient = patient(userId, "Иванов");
        // A second patient, so that the search in fillAndSave has to narrow the list to exactly
        // one.
        patient(userId, "Петров");
        card = new FinanceCard();
        card.setUser_id(Integer.valueOf(userId));
        card.setName("Касса");
        db.getFinanceCardDAO().create(card);
        SyncHelper.synchronizationPaymentAcc(activity, card, 1);
        Category category = new Category();
        category.setUser_id(Integer.valueOf(userId));
        category.setTitle("Терапия");
        db.getCategoryDao().create(category);
        SyncHelper.synchronizationCategory(activity, category, 1);
        OutlayCategory outlayCategory = new OutlayCategory();
        outlayCategory.setUser_id(Integer.valueOf(userId));
        outlayCategory.setTitle("Материалы");
        db.getOutlayCategoryDAO().create(outlayCategory);
        SyncHelper.synchronizationOutCategory(activity, outlayCategory, 1);
        // The card and both categories get server mappings before the procedure and outlay that
        // refer to them are pushed.
        waitMapped(patient, card, category, outlayCategory);
        option = new Option();
        option.setUser_id(Integer.valueOf(userId));
        // Uses the category's local id, assigned by the DAO create above.
        option.setCategory_id(category.getId());
        option.setTitle("Пломба");
        option.setPrice("1500");
        db.getOptionDAO().create(option);
        SyncHelper.synchronizationProcedure(activity, option, 1);
        OutlayOption outlay = new OutlayOption();
        outlay.setUser_id(Integer.valueOf(userId));
        outlay.setCategory_id(outlayCategory.getId());
        outlay.setTitle("Композит");
        outlay.setPrice("300");
        db.getOutlayOptionDAO().create(outlay);
        SyncHelper.synchronizationOutProcedure(activity, outlay, 1);
        // Both mappings must exist before any test saves a history that refers to them.
        waitMapped(option, outlay);
    }

    private Patient patient(String userId, String lastName) throws Exception {
        Patient p = new Patient();
        p.setUser_id(userId);
        p.setLast_name(lastName);
        p.setFirst_name("Пётр");
        p.setEmail(lastName + "@mail.example");
        // Creating the row first assigns the local id that waitMapped looks up.
        db.getPatientDAO().create(p);
        SyncHelper.synchronizationPatient(activity, p, 1);
        waitMapped(p);
        return p;
    }

    /**
     * A mapping is found by the local id as a string together with the model's simple class name.
     */
    private void waitMapped(final BaseItem... items) {
        waitFor("server ids", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (BaseItem item : items) {
                    // A null lookup means this item has no server id yet, so the poll goes on.
                    if (db.getServerLocalIdDAO().getItemByLocalId("" + item.getId(), item.getClass().getSimpleName()) == null) return false;
                }
                return true;
            }
        });
    }

    private View openNew() {
        // The click replaces the container fragment; shownEditor waits for the replacement to
        // land.
        activity.findViewById(R.id.btnNewAppointment).performClick();
        return shownEditor();
    }

    private View shownEditor() {
        waitFor("editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment swap may still be pending right after the click, so the container
                // is polled.
                return activity.getFragmentManager().findFragmentById(R.id.container) instanceof AppointmentsFragment;
            }
        });
        return activity.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The row view the list's adapter binds at a position. */
    private static View row(View editor, int list, int position) {
        ListView listView = (ListView) editor.findViewById(list);
        // Binding with a null convertView returns a fresh row tied to the adapter's data; clicks
        // on it act on that item without the list being laid out.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static void clickIn(View editor, int list, int position, int button) {
        // Binds the row at a position and clicks one view inside it.
        row(editor, list, position).findViewById(button).performClick();
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void pickDateAndTimes(View editor) {
        editor.findViewById(R.id.tvDate).performClick();
        // The date click opens a DatePickerDialog, which becomes the latest shadow dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.MARCH, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click, so the label is set
        // before the next picker opens.
        shadowOf(Looper.getMainLooper()).idle();
        // Pairs of view id and hour, each at minute 30, giving 10:30 to 11:30.
        int[][] times = {{R.id.tvStartTime, 10}, {R.id.tvEndTime, 11}};
        for (int[] time : times) {
            editor.findViewById(time[0]).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(time[1], 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fills in a new appointment: Иванов, 05.03.2024 10:30-11:30, a procedure twice, an outlay, 100 off, 500 paid. */
    private void fillAndSave(View editor) {
        // The lowercase query "иван" must match Иванов but not Петров, as the count of 1 below
        // checks.
        type(editor, R.id.etSearchPatient, "иван");
        ListView patients = (ListView) editor.findViewById(R.id.lvPatients);
        assertEquals(1, patients.getAdapter().getCount());
        // Clicking position 0 with a null view selects the only match.
        patients.performItemClick(null, 0, 0);
        pickDateAndTimes(editor);
        ((Spinner) editor.findViewById(R.id.spStatus)).setSelection(2);
        ((Spinner) editor.findViewById(R.id.spColor)).setSelection(1);
        // Clicking a category body loads its procedures into lvOptions, so the option click must
        // follow it.
        clickIn(editor, R.id.lvCategories, 0, R.id.llItemBody);
        clickIn(editor, R.id.lvOptions, 0, R.id.llItemBody);
        // Count 2 at price 1500 gives the 3000 total.
        type(row(editor, R.id.lvMakedOptions, 0), R.id.etCount, "2");
        clickIn(editor, R.id.lvOutlayCategories, 0, R.id.llItemBody);
        // The 300 outlay is picked here but does not enter the 3000 total.
        clickIn(editor, R.id.lvOutlayOptions, 0, R.id.llItemBody);
        type(editor, R.id.etDiscount, "100");
        type(editor, R.id.etPaid, "500");
        // Total 2 × 1500 = 3000; debt 3000 − 100 discount − 500 paid = 2400.
        assertEquals("Сумма: 3000.0 руб.", text(editor, R.id.tvTotalSum));
        assertEquals("Долг: 2400.0 руб.", text(editor, R.id.tvDebt));
        editor.findViewById(R.id.btnSave).performClick();
    }

    private static JSONArray waitRows(final String what, final int count) {
        // One-element holder, because the anonymous class cannot assign a local variable.
        final JSONArray[] rows = new JSONArray[1];
        waitFor(count + " " + what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // "visits" and "procedure-histories" pick their endpoints; any other name reads
                // the finance histories.
                rows[0] = what.equals("visits") ? RetrofitApi.getVisits() : what.equals("procedure-histories")
                        ? RetrofitApi.getProcedureHistories() : RetrofitApi.getFinanceHistories();
                // Requires an exact count, so an extra or duplicated row keeps the wait going.
                return rows[0].length() == count;
            }
        });
        return rows[0];
    }

    private int serverId(BaseItem item) throws Exception {
        // Fails with a NullPointerException if the item has no mapping yet.
        return db.getServerLocalIdDAO().getItemByLocalId("" + item.getId(), item.getClass().getSimpleName()).getServer_id();
    }

    @Test
    public void createsAppointmentWithProceduresOutlaysAndPayment() throws Exception {
        fillAndSave(openNew());

        JSONObject visit = waitRows("visits", 1).getJSONObject(0);
        // The status chosen at index 2 reaches the server as "Прием завершен".
        assertEquals("Прием завершен", visit.getString("status"));
        // The visit refers to the patient by its server id, not the local one.
        assertEquals(serverId(patient), visit.getInt("patient_id"));
        assertEquals("2024-03-05 10:30:00", visit.getString("start"));
        // The visit stores the 3000 total as amount and the 2400 debt as credit.
        assertEquals(3000, visit.getDouble("amount"), 0);
        assertEquals(2400, visit.getDouble("credit"), 0);
        JSONArray histories = waitRows("procedure-histories", 2);
        // Both procedure histories refer to the visit's server id.
        for (int i = 0; i < 2; i++) assertEquals(visit.getInt("id"), histories.getJSONObject(i).getInt("visit_id"));
        JSONArray finance = waitRows("finance-histories", 2);
        for (int i = 0; i < 2; i++) {
            JSONObject entry = finance.getJSONObject(i);
            assertEquals(serverId(card), entry.getInt("payment_account_id"));
            // The payment_type 0 entry carries the 500 paid; the other carries the 300 outlay.
            assertEquals(entry.getInt("payment_type") == 0 ? 500 : 300, entry.getDouble("to_pay"), 0);
        }

        Appointment saved = db.getAppointmentDAO().getAllAppointments().get(0);
        assertEquals(patient.getId().intValue(), saved.getPatientId());
        assertEquals(2, db.getMakedOptionDAO().getItems().get(0).getCount());
        assertEquals(saved.getId().intValue(), db.getMakedOutlayOptionDAO().getItems().get(0).getVisit_id());
        // The appointment's income id points to the income row saved for this visit.
        assertEquals(saved.getIncomeID(), db.getIncomeDAO().getIncomeByVisitId(saved.getId()).getId().intValue());
        assertEquals(card.getId().intValue(), db.getOutgoingDAO().getOutgoingByVisitId(saved.getId()).getPayment_account_id());
        // After a save the container goes back to the calendar.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof CalendarFragment);
    }

    /** Saves a new appointment and opens it again from the day view, as a tap on its event does. */
    private View saveAndReopen() throws Exception {
        fillAndSave(openNew());
        // Waiting for both finance rows ensures the first save has finished syncing before the
        // update is sent.
        waitRows("finance-histories", 2);
        activity.findViewById(R.id.btnDay).performClick();
        waitFor("day view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFragmentManager().findFragmentById(R.id.container) instanceof DayFragment;
            }
        });
        DayFragment day = (DayFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        int id = db.getAppointmentDAO().getAllAppointments().get(0).getId();
        // The event is built with the local appointment id; its start and end are both the current
        // moment.
        day.onEventClick(new WeekViewEvent(id, "", Calendar.getInstance(), Calendar.getInstance()), new RectF());
        return shownEditor();
    }

    @Test
    public void editsAnExistingAppointmentAndSendsTheUpdate() throws Exception {
        View editor = saveAndReopen();
        assertEquals(patient.getFullName(), text(editor, R.id.tvPatient));
        // The paid field comes back as the formatted double "500.0".
        assertEquals(Arrays.asList("05.03.2024", "10:30", "11:30", "500.0"), Arrays.asList(text(editor, R.id.tvDate),
                text(editor, R.id.tvStartTime), text(editor, R.id.tvEndTime), text(editor, R.id.etPaid)));
        assertEquals("Прием завершен", ((Spinner) editor.findViewById(R.id.spStatus)).getSelectedItem());
        // One made-procedure row, holding the count of 2.
        assertEquals(1, ((ListView) editor.findViewById(R.id.lvMakedOptions)).getAdapter().getCount());

        // 2900 = 3000 − 100, so the income's credit should fall to 0.
        type(editor, R.id.etPaid, "2900");
        ((Spinner) editor.findViewById(R.id.spStatus)).setSelection(0);
        editor.findViewById(R.id.btnSave).performClick();

        waitFor("updated visit and income", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject visit = RetrofitApi.getVisits().getJSONObject(0);
                JSONArray finance = RetrofitApi.getFinanceHistories();
                // Takes the entry with payment_type 0 as the income, relying on exactly two
                // entries.
                JSONObject income = finance.getJSONObject(finance.getJSONObject(0).getInt("payment_type") == 0 ? 0 : 1);
                return visit.getDouble("to_pay") == 2900 && visit.getString("status").equals("Запланирован")
                        && income.getDouble("credit") == 0 && finance.length() == 2;
            }
        });
        // The edit updates the existing visit and income rather than adding new ones.
        assertEquals(1, RetrofitApi.getVisits().length());
        assertEquals(1, db.getAppointmentDAO().getAllAppointments().size());
        assertEquals(1, db.getIncomeDAO().getItems().size());
    }

    private static void fillDialog(String code, String title, String price) {
        // The add or edit click has just opened this dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etCode)).setText(code);
        ((EditText) dialog.findViewById(R.id.etTitle)).setText(title);
        // The category dialogs are filled without a price, so null skips the field.
        if (price != null) ((EditText) dialog.findViewById(R.id.etPrice)).setText(price);
        dialog.findViewById(R.id.btnEdit).performClick();
    }

    private static JSONObject serverRow(final String what, final String name) {
        final JSONObject[] found = new JSONObject[1];
        waitFor(what + " " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray rows = what.equals("categories") ? RetrofitApi.getCategories() : RetrofitApi.getProcedures();
                for (int i = 0; i < rows.length(); i++) {
                    // Keeps scanning after a match, so the last row with that name wins.
                    if (rows.getJSONObject(i).getString("name").equals(name)) found[0] = rows.getJSONObject(i);
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    @Test
    public void addsEditsAndRemovesCategoriesProceduresAndOutlays() throws Exception {
        View editor = openNew();
        editor.findViewById(R.id.btnAddCategory).performClick();
        fillDialog("K2", "Хирургия", null);
        // Index 1, because setUp created the first category.
        Category surgery = db.getCategoryDao().getItems().get(1);
        assertEquals("Хирургия", surgery.getTitle());
        JSONObject serverCategory = serverRow("categories", "Хирургия");
        // The new category needs its server id before a procedure is added under it.
        waitMapped(surgery);

        // Selects the new category, so lvOptions shows only its procedures.
        clickIn(editor, R.id.lvCategories, 1, R.id.llItemBody);
        editor.findViewById(R.id.btnAddOption).performClick();
        fillDialog("S1", "Удаление", "2000");
        // The procedure refers to the category by the category's server id.
        assertEquals(serverCategory.getInt("id"), serverRow("procedures", "Удаление").getInt("category_id"));
        waitMapped(db.getOptionDAO().getItems().get(1));
        // Row 0 is the new procedure, the only one in this category.
        clickIn(editor, R.id.lvOptions, 0, R.id.btnEdit);
        fillDialog("S1", "Удаление зуба", "2500");
        assertEquals("2500", serverRow("procedures", "Удаление зуба").getString("price"));
        // Locally the row is deleted; on the server it is still found by name and only flagged.
        clickIn(editor, R.id.lvOptions, 0, R.id.btnRemove);
        assertEquals(1, db.getOptionDAO().getItems().size());
        assertEquals(0, ((ListView) editor.findViewById(R.id.lvOptions)).getAdapter().getCount());
        waitFor("deleted procedure", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The deletion arrives asynchronously, so the flag is polled.
                return serverRow("procedures", "Удаление зуба").optInt("deleted") == 1;
            }
        });

        editor.findViewById(R.id.btnAddOutlayCategory).performClick();
        fillDialog("M2", "Инструменты", null);
        // Outlay categories go to the same categories endpoint, told apart by category_type 2.
        assertEquals(2, serverRow("categories", "Инструменты").getInt("category_type"));
        waitMapped(db.getOutlayCategoryDAO().getItems().get(1));
        clickIn(editor, R.id.lvOutlayCategories, 1, R.id.btnEdit);
        fillDialog("M2", "Инструмент", null);
        // Only waits until the renamed category reaches the server.
        serverRow("categories", "Инструмент");
        clickIn(editor, R.id.lvOutlayCategories, 1, R.id.llItemBody);
        editor.findViewById(R.id.btnAddOutlayOption).performClick();
        // The outlay is added under the outlay category selected just above.
        fillDialog("B1", "Бор", "150");
        assertEquals("150", serverRow("procedures", "Бор").getString("price"));
        // Removing the category leaves only the setUp one locally; on the server it is flagged
        // deleted.
        clickIn(editor, R.id.lvOutlayCategories, 1, R.id.btnRemove);
        assertEquals(1, db.getOutlayCategoryDAO().getItems().size());
        waitFor("deleted outlay category", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serverRow("categories", "Инструмент").optInt("deleted") == 1;
            }
        });
    }

    @Test
    public void removingAPerformedProcedureUpdatesTheSumAndTheServer() throws Exception {
        View editor = saveAndReopen();
        assertEquals("Сумма: 3000.0 руб.", text(editor, R.id.tvTotalSum));
        // The server id is read before the delete, while the local row and its mapping still
        // exist.
        final int serverHistory = serverId(db.getMakedOptionDAO().getItems().get(0));

        clickIn(editor, R.id.lvMakedOptions, 0, R.id.btnDelete);

        assertEquals(0, ((ListView) editor.findViewById(R.id.lvMakedOptions)).getAdapter().getCount());
        // With its only procedure gone the total drops from 3000 to 0.
        assertEquals("Сумма: 0.0 руб.", text(editor, R.id.tvTotalSum));
        assertEquals(0, db.getMakedOptionDAO().getItems().size());
        waitFor("deleted history", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray rows = RetrofitApi.getProcedureHistories();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // Finds the history by its server id; a missing row keeps the poll going.
                    if (row.getInt("id") == serverHistory) return row.getInt("deleted") == 1;
                }
                return false;
            }
        });
    }

    private String savedMessage(View editor) {
        // Resetting makes the latest alert dialog the one raised by this save, which is read
        // without waiting.
        ShadowAlertDialog.reset();
        editor.findViewById(R.id.btnSave).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void savingWithoutPatientOrDatesShowsAMessageAndSavesNothing() throws Exception {
        String message = activity.getString(R.string.editor_need_patient_and_dates);
        View editor = openNew();
        // Dates and times are set, but no patient is chosen.
        pickDateAndTimes(editor);
        assertEquals(message, savedMessage(editor));

        // Cancelling returns to the journal so the next openNew starts a clean editor.
        editor.findViewById(R.id.btnCancel).performClick();
        waitFor("journal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFragmentManager().findFragmentById(R.id.container) instanceof CalendarFragment;
            }
        });
        editor = openNew();
        ((ListView) editor.findViewById(R.id.lvPatients)).performItemClick(null, 0, 0);
        // Now a patient is chosen but no dates; the same message appears.
        assertEquals(message, savedMessage(editor));
        // Neither refused save created a row locally or on the server.
        assertEquals(0, db.getAppointmentDAO().getAllAppointments().size());
        assertEquals(0, RetrofitApi.getVisits().length());
    }

    /** A row view reused for another position must not write its count into the old one. */
    @Test
    public void reusedCountRowWritesOnlyItsOwnItem() throws Exception {
        // Two made procedures of the same option, created so that each has a local id for the
        // lookups below.
        List<MakedOption> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            MakedOption made = new MakedOption(option);
            db.getMakedOptionDAO().create(made);
            list.add(made);
        }
        // A host whose callbacks do nothing, so only the adapter's own writes are tested.
        OnChangeOptions host = new OnChangeOptions() {
            public void onDiscountChanged() {
            }

            public void onChangedData() {
            }

            public void onChangedDataList() {
            }
        };
        MakedOptionsAdapter adapter = new MakedOptionsAdapter(activity, list, host);
        ListView parent = new ListView(activity);
        // The row view is bound to item 0 and then reused for item 1.
        View rowView = adapter.getView(0, null, parent);
        adapter.getView(1, rowView, parent);
        ((EditText) rowView.findViewById(R.id.etCount)).setText("5");

        // Item 0 keeps its count of 1 even though its former row view was edited.
        assertEquals(1, db.getMakedOptionDAO().getMakedOptionById(list.get(0).getId()).getCount());
        assertEquals(5, db.getMakedOptionDAO().getMakedOptionById(list.get(1).getId()).getCount());
        // A count beyond int range is ignored, not a crash.
        ((EditText) rowView.findViewById(R.id.etCount)).setText("99999999999");
        // The too-large count leaves item 1 at its earlier 5.
        assertEquals(5, db.getMakedOptionDAO().getMakedOptionById(list.get(1).getId()).getCount());
    }

    /** A ticked procedure or outlay row reused for another one shows and ticks that one's own pick. */
    @Test
    public void reusedPickRowShowsAndTicksItsOwnItem() throws Exception {
        // A second procedure in the same category and, below, a second outlay in the same outlay
        // category, so each options list has two rows.
        Option crown = new Option();
        crown.setUser_id(option.getUser_id());
        crown.setCategory_id(option.getCategory_id());
        crown.setTitle("Коронка");
        crown.setPrice("5000");
        db.getOptionDAO().create(crown);
        OutlayOption outlay = new OutlayOption();
        outlay.setUser_id(option.getUser_id());
        outlay.setCategory_id(db.getOutlayOptionDAO().getItems().get(0).getCategory_id());
        outlay.setTitle("Цемент");
        outlay.setPrice("200");
        db.getOutlayOptionDAO().create(outlay);
        View editor = openNew();
        // Per list: the category list, its option list and the list of picked items.
        int[][] lists = {{R.id.lvCategories, R.id.lvOptions, R.id.lvMakedOptions},
                {R.id.lvOutlayCategories, R.id.lvOutlayOptions, R.id.lvMakedOutlayOptions}};
        for (int[] ids : lists) {
            clickIn(editor, ids[0], 0, R.id.llItemBody);
            ListView options = (ListView) editor.findViewById(ids[1]);
            // The row is bound to item 0 and ticked, then reused for item 1.
            View rowView = options.getAdapter().getView(0, null, options);
            rowView.findViewById(R.id.llItemBody).performClick();
            options.getAdapter().getView(1, rowView, options);
            // The reused row shows item 1 unticked; ticking it again must pick item 1.
            assertFalse(((CheckBox) rowView.findViewById(R.id.cbPick)).isChecked());
            rowView.findViewById(R.id.llItemBody).performClick();
            // Item 0 and item 1 each end up picked once.
            assertEquals(2, ((ListView) editor.findViewById(ids[2])).getAdapter().getCount());
        }
    }
}
