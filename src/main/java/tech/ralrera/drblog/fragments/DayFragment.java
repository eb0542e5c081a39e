/*
 * Shows the user's appointments in a week-view display, with buttons to step one day back or
 * forward. Each time the view asks for a month, the MonthLoader callback reads all appointments
 * for the stored "id" again. It keeps those whose start month matches and turns each into a
 * colored WeekViewEvent labelled with the patient's name, phone and status. Tapping an event opens
 * AppointmentsFragment for that event's id. Long presses only show toasts. visibleDay holds the
 * day shown in the header. setDateToGO must run before onCreateView for its jump to take effect.
 */
package tech.ralrera.drblog.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tech.ralrera.drblog.ActivityAppointmentsBlog;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Patient;
import com.alamkanak.weekview.MonthLoader;
import tech.ralrera.drblog.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

public class DayFragment extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener {
    private WeekView mWeekView;
    private ActivityAppointmentsBlog activity;
    private View btnLeft, btnRight;
    private TextView tvWeek;
    private Calendar visibleDay;
    /**
     * Read only in onCreateView, so a value set after the view exists has no effect until the view
     * is created again.
     */
    private Calendar dateToGO;

    public void setDateToGO(Calendar calendar) {
        this.dateToGO = calendar;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.day_fragment, null);
        activity = (ActivityAppointmentsBlog) getActivity();
        MonthLoader.MonthChangeListener mMonthChangeListener = new MonthLoader.MonthChangeListener() {
            @Override
            public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
                // Start and end date strings must match this pattern, or parsing throws
                // ParseException.
                SimpleDateFormat sdf = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm");

                // Populate the week view with the stored appointments.
                List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
                // An SQL error ends the load, while a parse or null error skips only its
                // appointment.
                try {
                    // The database is queried again on every month change, so new or edited
                    // appointments appear as the user scrolls.
                    List<Appointment> appointments = HelperFactory.getHelper().getAppointmentDAO().getAllAppointments(SharedPreferencesAPI.readString("id"));
                    for (Appointment appointment : appointments) {
                        try {
                            // The literal text "null" is treated the same as a missing start date.
                            if (appointment.getStartDate() != null && !appointment.getStartDate().equals("null")) {
                                // If no patient is found, building the event title throws a
                                // NullPointerException, which the catch below turns into a skipped
                                // appointment.
                                Patient patient = HelperFactory.getHelper().getPatientDAO().getPatientById(appointment.getPatientId());
                                Calendar startTime = Calendar.getInstance();
                                startTime.setTime(sdf.parse(appointment.getStartDate()));
                                // newMonth counts from 1 while Calendar.MONTH counts from 0, so a
                                // request for month 3 matches start dates with MONTH 2, which is
                                // March.
                                if (newMonth - 1 == startTime.get(Calendar.MONTH)) {
                                    Calendar endTime = Calendar.getInstance();
                                    endTime.setTime(sdf.parse(appointment.getEndDate()));
                                    // The event id is the appointment id cut down to int, and
                                    // onEventClick later passes it back as the appointment id.
                                    WeekViewEvent event = new WeekViewEvent(appointment.getId().intValue(), patient.getFullName() + "\n" + patient.getPhone() + "\n\n" + appointment.getStatus(), startTime, endTime);
                                    // parseColor accepts forms such as "#RRGGBB", so the stored
                                    // color must be in one of those forms.
                                    event.setColor(Color.parseColor(appointment.getPickedColor()));
                                    events.add(event);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Log.e("events", events.toString());
                return events;
            }
        };
        mWeekView = (WeekView) view.findViewById(R.id.weekView);

        // Open the appointment of the touched event.
        mWeekView.setOnEventClickListener(this);

        // The week view has infinite scrolling horizontally. We have to provide the events of a
        // month every time the month changes on the week view.
        mWeekView.setMonthChangeListener(mMonthChangeListener);

        // Set long press listener for events.
        mWeekView.setEventLongPressListener(this);

        // Set long press listener for empty view
        mWeekView.setEmptyViewLongPressListener(this);

        // Display settings for the week view: the week starts on its first day, day names are
        // short, and event text is size 33.
        mWeekView.setShowFirstDayOfWeekFirst(true);
        mWeekView.setDayNameLength(WeekView.LENGTH_SHORT);
        mWeekView.setEventTextSize(33);

        // The header starts on today's date unless dateToGO replaces it below.
        visibleDay = Calendar.getInstance();
        tvWeek = (TextView) view.findViewById(R.id.tvWeek);
        tvWeek.setText(getStringDay(visibleDay));

        btnLeft = view.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPrevVisibleDay updates visibleDay and the header, then goToDate receives that
                // same Calendar object.
                mWeekView.goToDate(getPrevVisibleDay());
            }
        });
        btnRight = view.findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWeekView.goToDate(getNextVisibleDay());
            }
        });

        if (dateToGO != null) {
            // visibleDay becomes the caller's Calendar object itself, so later button presses
            // change that object in place.
            visibleDay = dateToGO;
            mWeekView.goToDate(visibleDay);
            tvWeek.setText(getStringDay(visibleDay));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected String getEventTitle(Calendar time) {
        // The month is shown as 1-based, so 09:05 on day 4 with MONTH 2 gives "Event of 09:05
        // 3/4".
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH) + 1, time.get(Calendar.DATE));
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        FragmentManager fm = getFragmentManager();
        AppointmentsFragment appointmentsFragment = new AppointmentsFragment();
        // The activity is given the new fragment before the transaction, so it holds a reference
        // to the fragment being shown.
        activity.setAppointmentsFragment(appointmentsFragment);
        appointmentsFragment.setAppointmentsId((int) event.getId());
        // Replaces the container's content and adds the change to the back stack, so Back returns
        // to this day view.
        fm.beginTransaction().replace(R.id.container, appointmentsFragment).addToBackStack(AppointmentsFragment.class.getName()).commit();
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        Toast.makeText(getActivity(), "Long pressed event: " + event.getName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        Toast.makeText(getActivity(), "Empty view long pressed: " + getEventTitle(time), Toast.LENGTH_SHORT).show();
    }

    public Calendar getPrevVisibleDay() {
        // Calendar is lenient by default, so day 0 rolls over to the last day of the previous
        // year.
        visibleDay.set(Calendar.DAY_OF_YEAR, visibleDay.get(Calendar.DAY_OF_YEAR) - 1);
        tvWeek.setText(getStringDay(visibleDay));
        return visibleDay;
    }

    public Calendar getNextVisibleDay() {
        // Stepping past the last day of the year rolls over to 1 January of the next year. For
        // example, day 365 plus 1 in a non-leap year.
        visibleDay.set(Calendar.DAY_OF_YEAR, visibleDay.get(Calendar.DAY_OF_YEAR) + 1);
        tvWeek.setText(getStringDay(visibleDay));
        return visibleDay;
    }

    @NonNull
    private String getStringDay(Calendar calendar) {
        // Header format: two-digit day and month, then the year after a space.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM yyyy");
        return sdf.format(calendar.getTime());
    }
}
