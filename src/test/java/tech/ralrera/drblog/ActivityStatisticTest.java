/*
 * Tests the statistics screen: each test seeds rows for user "5", the id stored in the
 * preferences, and decoy rows for user 6. It then opens one entry and reads what its chart draws.
 * Drawing goes into a recording Canvas that collects the text, so the values can be checked
 * without inspecting the chart itself. The seven values run from six days ago to today, which
 * makes index 6 − daysAgo the slot of a record. Dates are relative to the current time, so the
 * tests hold on any day.
 */
package tech.ralrera.drblog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.Outgoing;
import tech.ralrera.drblog.model.Patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each entry of the statistics list opens its chart of the last seven days. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityStatisticTest extends AppTestBase {

    /**
     * The date form used for seeded appointments and for most incomes and outgoings.
     */
    private static final String UI = "EE, dd.MM.yyyy HH:mm";
    private ActivityStatistic activity;

    @Before
    public void setUp() {
        // The activity reads the current user as "5"; every row seeded for user 6 must be left out
        // of the charts and totals.
        SharedPreferencesAPI.saveString("id", "5");
    }

    /** Today less daysAgo days, at the given time. */
    private static Date day(int daysAgo, int hour, int minute) {
        // Only the day, hour and minute are changed; the other fields keep the current time's
        // values.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }

    private static String ui(Date date) {
        return new SimpleDateFormat(UI).format(date);
    }

    /**
     * Opens the statistics, taps the entry, and returns what the chart draws: 7 labels, then the 7
     * values. The chart is a phone's 320dp wide, and each text must stay within its column.
     */
    private List<String> open(int entry) {
        activity = Robolectric.setupActivity(ActivityStatistic.class);
        activity.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View chart = activity.findViewById(R.id.line_view);
        chart.layout(0, 0, 320, 400);
        final List<String> texts = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)) {
            // NaN equals nothing, so the first text always starts a new entry.
            float lastX = Float.NaN;

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // A phone width of 320 split over 7 columns leaves about 45.7px per text.
                assertTrue(text, paint.measureText(text) <= 320 / 7f);
                // The words of a label stand one above the other at the same x.
                if (x == lastX) texts.set(texts.size() - 1, texts.get(texts.size() - 1) + " " + text);
                else texts.add(text);
                lastX = x;
            }
        });
        // Seven labels and seven values.
        assertEquals(texts.toString(), 14, texts.size());
        return texts;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Appointment appointment(String status, Date start, Date end, int userId) throws Exception {
        Appointment appointment = new Appointment();
        appointment.setStatus(status);
        appointment.setStartDate(ui(start));
        appointment.setEndDate(ui(end));
        appointment.setUser_id(userId);
        HelperFactory.getHelper().getAppointmentDAO().create(appointment);
        return appointment;
    }

    @Test
    public void newPatientsChartCountsPatientsByCreationDay() throws Exception {
        long[] created = {day(0, 9, 0).getTime(), day(0, 15, 0).getTime(), day(2, 10, 0).getTime(), day(40, 10, 0).getTime()};
        for (int i = 0; i < created.length + 1; i++) {
            Patient patient = new Patient();
            patient.setFirst_name("Пациент" + i);
            patient.setUser_id(i < created.length ? "5" : "6");
            // Creation times are stored as a string of epoch seconds, so milliseconds are divided
            // by 1000. The fifth patient, for user 6, reuses today's time.
            patient.setCreated_at("" + (i < created.length ? created[i] : created[0]) / 1000);
            HelperFactory.getHelper().getPatientDAO().create(patient);
        }
        // Two patients today go to index 6 and one from two days ago to index 4; the one from 40
        // days ago is outside the window.
        assertEquals("[0, 0, 0, 0, 1, 0, 2]", open(R.id.btnNewPatients).subList(7, 14).toString());
        // The total counts all four of user 5's patients, including the old one.
        assertEquals("В базе 4 пациентов", text(R.id.tvPatientsCount));
    }

    /** The chart and the total both count the finished status that the editor stores. */
    @Test
    public void finishedAppointmentsChartCountsFinishedStatusByEndDay() throws Exception {
        appointment("Прием завершен", day(0, 9, 0), day(0, 10, 0), 5);
        appointment("Прием завершен", day(3, 9, 0), day(3, 10, 0), 5);
        appointment("Прием завершен", day(3, 11, 0), day(3, 12, 0), 5);
        appointment("Запланирован", day(0, 11, 0), day(0, 12, 0), 5);
        appointment("Прием завершен", day(0, 9, 0), day(0, 10, 0), 6);
        // Two finished visits three days ago fall in index 3 and one today in index 6. The planned
        // visit and the other user's visit are not counted.
        assertEquals("[0, 0, 0, 2, 0, 0, 1]", open(R.id.btnAppointments).subList(7, 14).toString());
        assertEquals("В базе 3 завершенных приемов", text(R.id.tvCount));
    }

    @Test
    public void workingTimeChartShowsHoursPerDayAndTotal() throws Exception {
        appointment("Прием завершен", day(0, 9, 0), day(0, 11, 30), 5);
        appointment("Запланирован", day(0, 12, 0), day(0, 12, 45), 5);
        appointment("Прием завершен", day(4, 10, 0), day(4, 11, 0), 5);
        appointment("Прием завершен", day(0, 9, 0), day(0, 18, 0), 6);
        List<String> drawn = open(R.id.btnWorkTime);
        Calendar today = Calendar.getInstance();
        // Today's label has no zero padding, e.g. day 7 of month 3 gives "7.3 " followed by the
        // year.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1) + " " + today.get(Calendar.YEAR), drawn.get(6));
        assertEquals("[0, 0, 1, 0, 0, 0, 3]", drawn.subList(7, 14).toString());
        // The total counts all three of user 5's visits: 150 + 45 + 60 = 255 minutes, or 4 h 15
        // min. The chart shows whole hours, with 1 four days ago and 3 today.
        assertEquals("Всего 4 часов, 15 минут", text(R.id.tvCount));
    }

    @Test
    public void incomeChartSumsIncomesPerDayInBothDateForms() throws Exception {
        double[] amounts = {1500, 200, 700.5};
        // The third income is stored in a different form, yyyy-MM-dd HH:mm:ss, and dated six days
        // ago, which is index 0.
        String[] dates = {ui(day(0, 10, 0)), ui(day(0, 12, 0)), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(day(6, 10, 0))};
        for (int i = 0; i < amounts.length; i++) {
            Income income = new Income();
            income.setTo_pay(amounts[i]);
            income.setPay_at(dates[i]);
            income.setUser_id(5);
            HelperFactory.getHelper().getIncomeDAO().create(income);
        }
        // Today's 1500 + 200 gives 1700, and the 700.5 from six days ago is drawn as 700.
        assertEquals("[700, 0, 0, 0, 0, 0, 1700]", open(R.id.btnTotalMonay).subList(7, 14).toString());
        // 1500 + 200 + 700.5 = 2400.5.
        assertEquals("Всего 2400.5руб.", text(R.id.tvCount));
    }

    @Test
    public void outgoingChartSumsOutgoingsPerDay() throws Exception {
        for (int i = 0; i < 3; i++) {
            Outgoing outgoing = new Outgoing();
            outgoing.setTo_pay(100 * (i + 1));
            outgoing.setPay_at(ui(day(i, 10, 0)));
            // The 300 from two days ago belongs to user 6, so only 100 today and 200 yesterday
            // count.
            outgoing.setUser_id(i < 2 ? 5 : 6);
            HelperFactory.getHelper().getOutgoingDAO().create(outgoing);
        }
        assertEquals("[0, 0, 0, 0, 0, 200, 100]", open(R.id.btnUoutgoing).subList(7, 14).toString());
        assertEquals("Всего 300.0руб.", text(R.id.tvCount));
    }
}
