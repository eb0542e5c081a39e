/*
 * Drives the appointments journal activity under Robolectric. Each test saves patients and
 * appointments through the ORM helper, starts the activity and clicks its buttons. It then checks
 * which fragment fills the container, the labels, the month grid's marks and the events the week
 * view's loader returns. Every start and click is followed by draining the main looper, so queued
 * fragment transactions have run before the asserts. signedIn stores the user id "1", the same
 * owner that save gives every patient and appointment.
 */
package tech.ralrera.drblog;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.fragments.AppointmentsFragment;
import tech.ralrera.drblog.fragments.CalendarFragment;
import tech.ralrera.drblog.fragments.DayFragment;
import tech.ralrera.drblog.fragments.WeekFragment;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.weekview.WeekView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The appointments journal: month, week and day views, the editor entry and the drawer. */
public class ActivityAppointmentsBlogTest extends AppTestBase {

    /**
     * Set by start; every helper reads its views and fragments from it, so start must run before
     * any of them.
     */
    private ActivityAppointmentsBlog activity;

    @Before
    public void signedIn() {
        SharedPreferencesAPI.saveString("id", "1");
    }

    @Test
    public void monthViewMarksDaysStepsMonthsAndOpensTheDay() throws Exception {
        Calendar today = Calendar.getInstance();
        // Day 15 exists in every month, so adding a month to it never clamps. For a January today
        // this gives 15 January at 10:00, next month 20 February, and previous 15 December of the
        // year before.
        Calendar thisMonth = day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 15, 10);
        save(thisMonth, "#FF0000");
        Calendar nextMonth = (Calendar) thisMonth.clone();
        nextMonth.add(Calendar.MONTH, 1);
        nextMonth.set(Calendar.DAY_OF_MONTH, 20);
        save(nextMonth, "#00FF00");
        save(day(today.get(Calendar.YEAR) - 1, today.get(Calendar.MONTH), 22, 10), "#0000FF");
        start();

        assertEquals(month(today), text(R.id.tvMonth));
        assertEquals(Color.RED, ((ColorDrawable) cell(15).findViewById(R.id.vMark).getBackground()).getColor());
        assertEquals(View.VISIBLE, cell(15).findViewById(R.id.vMark).getVisibility());
        assertEquals(View.INVISIBLE, cell(20).findViewById(R.id.vMark).getVisibility());
        // Last year's appointment on the 22nd belongs to another year's grid.
        assertEquals(View.INVISIBLE, cell(22).findViewById(R.id.vMark).getVisibility());

        // Each arrow moves the shown month and redraws the marks, so the 15th goes blank and the
        // 20th gains its mark.
        click(R.id.btnRight);
        assertEquals(month(nextMonth), text(R.id.tvMonth));
        assertEquals(View.INVISIBLE, cell(15).findViewById(R.id.vMark).getVisibility());
        assertEquals(View.VISIBLE, cell(20).findViewById(R.id.vMark).getVisibility());
        click(R.id.btnLeft);
        click(R.id.btnLeft);
        Calendar previous = (Calendar) thisMonth.clone();
        previous.add(Calendar.MONTH, -1);
        assertEquals(month(previous), text(R.id.tvMonth));

        click(R.id.btnRight);
        click(R.id.btnRight);
        // After two lefts and two rights the grid is back on next month, where the 20th holds the
        // green appointment.
        cell(20).performClick();
        idle();
        assertTrue(shown() instanceof DayFragment);
        assertEquals(new SimpleDateFormat("dd.MM yyyy").format(nextMonth.getTime()), text(R.id.tvWeek));
        // midnight drops the 10:00 because the first visible day is compared as a whole Calendar
        // and must sit at the start of the day.
        assertEquals(midnight(nextMonth), firstVisibleDay());
        back();
        assertTrue(shown() instanceof CalendarFragment);
    }

    @Test
    public void weekViewShowsEventsMovesByArrowsAndOpensTheEditor() throws Exception {
        Calendar today = Calendar.getInstance();
        Appointment appointment = save(day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 10), "#0000FF");
        start();
        click(R.id.btnWeek);
        assertTrue(shown() instanceof WeekFragment);

        // The grid starts on the label's first day, today, and each > moves both by a week.
        Calendar first = midnight(today);
        for (int i = 0; i < 4; i++) {
            assertTrue(text(R.id.tvWeek).startsWith(new SimpleDateFormat("dd.MM yyyy").format(first.getTime())));
            assertEquals(first, firstVisibleDay());
            click(R.id.btnRight);
            first.add(Calendar.DATE, 7);
        }
        // The loader is queried by today's period even though the view has moved four weeks on, so
        // the event is found whatever the scroll position.
        WeekViewEvent event = eventsAround(today).get(0);
        assertEquals(appointment.getId().longValue(), event.getId());
        // The event title joins the full name, the phone, an empty line and the status, each on
        // its own line, using the values save stored.
        assertEquals("Иванов Петр\n+79001234567\n\nЗаписан", event.getName());
        assertEquals(Color.BLUE, event.getColor());

        // The editor shows the patient's name with the last name first.
        openEvent(event);
        assertEquals("Иванов Петр", text(R.id.tvPatient));
    }

    @Test
    public void dayViewShowsTheDayMovesByOneDayAndOpensTheEditor() throws Exception {
        Calendar today = Calendar.getInstance();
        Appointment appointment = save(day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 9), "#FF0000");
        start();
        click(R.id.btnDay);
        assertTrue(shown() instanceof DayFragment);
        assertEquals(new SimpleDateFormat("dd.MM yyyy").format(today.getTime()), text(R.id.tvWeek));
        assertEquals(midnight(today), firstVisibleDay());

        WeekViewEvent event = eventsAround(today).get(0);
        assertEquals(appointment.getId().longValue(), event.getId());
        assertEquals(Color.RED, event.getColor());

        // In the day view each arrow moves one day. Right gives tomorrow, then two lefts give
        // yesterday, tracked here by the same Calendar.
        Calendar tomorrow = midnight(today);
        tomorrow.add(Calendar.DATE, 1);
        click(R.id.btnRight);
        assertEquals(new SimpleDateFormat("dd.MM yyyy").format(tomorrow.getTime()), text(R.id.tvWeek));
        assertEquals(tomorrow, firstVisibleDay());
        click(R.id.btnLeft);
        click(R.id.btnLeft);
        tomorrow.add(Calendar.DATE, -2);
        assertEquals(tomorrow, firstVisibleDay());

        openEvent(event);
        assertEquals("Иванов Петр", text(R.id.tvPatient));
    }

    @Test
    public void newAppointmentEntryOpensAnEmptyEditorAndBackReturns() {
        start();
        click(R.id.btnNewAppointment);
        assertTrue(shown() instanceof AppointmentsFragment);
        back();
        assertTrue(shown() instanceof CalendarFragment);
    }

    @Test
    public void drawerOpensEachSection() {
        start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        int[] buttons = {R.id.btnPatientsBase, R.id.btnFinance, R.id.btnStatistic, R.id.btnPersonalCabinet};
        Class<?>[] sections = {ActivityPatientsBase.class, ActivityFinance.class, ActivityStatistic.class, PersonalCabinetActivity.class};
        // Buttons and target activities are paired by index. getNextStartedActivity removes the
        // intent it returns, so each round sees only the start its own click caused.
        for (int i = 0; i < buttons.length; i++) {
            drawer.openDrawer(GravityCompat.START);
            click(buttons[i]);
            assertEquals(sections[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        drawer.openDrawer(GravityCompat.START);
        idle();
        // Tapping the journal's own entry must start no activity and must leave the drawer closed.
        click(R.id.btnAppointemtsBlog);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The week view asks for months 1 to 12. */
    @Test
    public void januaryLoadsJanuaryAppointmentsInWeekAndDayViews() throws Exception {
        // Next year's January and February each get one appointment, so the January load must
        // return exactly one event and leave out the February one.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        Calendar january = day(year, Calendar.JANUARY, 10, 10);
        Appointment inJanuary = save(january, "#FF0000");
        save(day(year, Calendar.FEBRUARY, 10, 10), "#FF0000");
        start();
        for (int view : new int[]{R.id.btnWeek, R.id.btnDay}) {
            click(view);
            WeekViewLoader loader = ((WeekView) activity.findViewById(R.id.weekView)).getWeekViewLoader();
            List<? extends WeekViewEvent> events = loader.onLoad((int) loader.toWeekViewPeriodIndex(january));
            assertEquals(1, events.size());
            assertEquals(inJanuary.getId().longValue(), events.get(0).getId());
        }
    }

    /** A visit without an end date hides no later visit from the week and day views. */
    @Test
    public void aVisitWithoutAnEndDateHidesNoOtherInWeekAndDayViews() throws Exception {
        Calendar today = Calendar.getInstance();
        Appointment broken = save(day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 9), "#FF0000");
        // The end date is cleared and written back through the DAO, because save always stores
        // one.
        broken.setEndDate(null);
        HelperFactory.getHelper().getAppointmentDAO().update(broken);
        Appointment later = save(day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 11), "#FF0000");
        start();
        for (int view : new int[]{R.id.btnWeek, R.id.btnDay}) {
            click(view);
            List<WeekViewEvent> events = eventsAround(today);
            // Of the two saved visits, only the 11:00 one is loaded across the three months around
            // today.
            assertEquals(1, events.size());
            assertEquals(later.getId().longValue(), events.get(0).getId());
        }
    }

    /** From the 31st the arrows step exactly one month. */
    @Test
    public void monthArrowsStepOneMonthFromTheThirtyFirst() throws Exception {
        start();
        // Reflection reaches the fragment's private visibleCalendar. It is the same object the
        // fragment holds, so changing it sets where the next arrow starts, without any redraw.
        Field field = CalendarFragment.class.getDeclaredField("visibleCalendar");
        field.setAccessible(true);
        Calendar visible = (Calendar) field.get(shown());
        // A step that kept day 31 and changed only the month field would roll over on a lenient
        // Calendar: 31 February 2027 becomes 3 March, and the label would read March.
        visible.set(2027, Calendar.JANUARY, 31);
        click(R.id.btnRight);
        assertEquals(month(day(2027, Calendar.FEBRUARY, 1, 0)), text(R.id.tvMonth));
        // 2027 is not a leap year, so the grid holds 28 cells at full alpha.
        assertEquals(28, daysInMonth());
        visible.set(2027, Calendar.MARCH, 31);
        click(R.id.btnLeft);
        assertEquals(month(day(2027, Calendar.FEBRUARY, 1, 0)), text(R.id.tvMonth));
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is drained.
        activity = Robolectric.buildActivity(ActivityAppointmentsBlog.class).setup().get();
        idle();
    }

    /** What Back does to the container (Robolectric's Back only finishes the activity). */
    private void back() {
        // popBackStackImmediate returns false when nothing was on the back stack, so the assert
        // also proves the previous screen was pushed there.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where fragment commits and posted
        // view work land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private ViewGroup grid() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.calendar)).getChildAt(1);
    }

    /** The cell of the given day of the shown month. */
    private View cell(int dayOfMonth) {
        for (int i = 0; i < grid().getChildCount(); i++) {
            View cell = grid().getChildAt(i);
            // Only cells at full alpha count as days of the shown month, and the first match wins.
            if (cell.getAlpha() == 1f && ((TextView) cell.findViewById(R.id.tvDay)).getText().toString().equals("" + dayOfMonth)) {
                return cell;
            }
        }
        throw new AssertionError("no cell for day " + dayOfMonth);
    }

    private int daysInMonth() {
        int count = 0;
        for (int i = 0; i < grid().getChildCount(); i++) {
            if (grid().getChildAt(i).getAlpha() == 1f) count++;
        }
        return count;
    }

    /** The events the shown week or day view loads for the month periods around the date. */
    private List<WeekViewEvent> eventsAround(Calendar date) {
        WeekViewLoader loader = ((WeekView) activity.findViewById(R.id.weekView)).getWeekViewLoader();
        int period = (int) loader.toWeekViewPeriodIndex(date);
        List<WeekViewEvent> events = new ArrayList<>();
        // Loads the previous, current and next month periods, so events near either edge of the
        // date's period are still gathered; the result holds every event from all three.
        for (int p = period - 1; p <= period + 1; p++) events.addAll(loader.onLoad(p));
        return events;
    }

    /** A tap on the event, as the week view hands it on. */
    private void openEvent(WeekViewEvent event) {
        ((WeekView) activity.findViewById(R.id.weekView)).getEventClickListener().onEventClick(event, new RectF());
        idle();
        assertTrue(shown() instanceof AppointmentsFragment);
    }

    private Calendar firstVisibleDay() {
        WeekView weekView = (WeekView) activity.findViewById(R.id.weekView);
        // getFirstVisibleDay reflects the last draw, so the view is drawn onto a bitmap of its own
        // size first. createBitmap throws if the view has zero width or height.
        weekView.draw(new Canvas(Bitmap.createBitmap(weekView.getWidth(), weekView.getHeight(), Bitmap.Config.ARGB_8888)));
        return weekView.getFirstVisibleDay();
    }

    private static Calendar day(int year, int month, int dayOfMonth, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so two Calendars built for the same minute
        // compare equal.
        calendar.clear();
        calendar.set(year, month, dayOfMonth, hour, 0);
        return calendar;
    }

    private static Calendar midnight(Calendar date) {
        return day(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0);
    }

    private static String month(Calendar date) {
        return new SimpleDateFormat("MMMM yyyy").format(date.getTime());
    }

    private static Appointment save(Calendar start, String color) throws Exception {
        Patient patient = new Patient();
        patient.setLast_name("Иванов");
        patient.setFirst_name("Петр");
        patient.setPhone("+79001234567");
        patient.setUser_id("1");
        // Each appointment gets its own patient. create fills in the generated id, which the
        // appointment then points at.
        HelperFactory.getHelper().getPatientDAO().create(patient);
        // Start and end go in as text in this pattern, with the end one hour after the start; a
        // 10:00 start ends at 11:00.
        SimpleDateFormat format = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm");
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        Appointment appointment = new Appointment();
        appointment.setUser_id(1);
        appointment.setPatientId(patient.getId());
        appointment.setStartDate(format.format(start.getTime()));
        appointment.setEndDate(format.format(end.getTime()));
        appointment.setStatus("Записан");
        appointment.setPickedColor(color);
        // create also fills in the appointment's generated id, which the tests compare with event
        // ids.
        HelperFactory.getHelper().getAppointmentDAO().create(appointment);
        return appointment;
    }
}
