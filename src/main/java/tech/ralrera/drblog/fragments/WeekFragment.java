/*
 * Shows the current user's appointments on a week calendar and opens an appointment's details when
 * its block is tapped. The WeekView asks for events month by month through the
 * MonthChangeListener. The listener loads all appointments from local storage, keeps those dated
 * in the requested month and turns each into a coloured event labelled with patient name, phone
 * and status. The arrow buttons shift the shared visibleWeek calendar by seven days, update the
 * period label and move the WeekView to that date.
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
import com.alamkanak.weekview.WeekViewLoader;

/**
 * Недельный фрагмент с апоинтментами.
 */
public class WeekFragment extends Fragment implements
        WeekView.EventClickListener,
        WeekView.EventLongPressListener,
        WeekView.EmptyViewLongPressListener
{
    /**
     * Cast from getActivity; the host must be ActivityAppointmentsBlog, which is given the
     * appointment fragment opened on tap.
     */
    ActivityAppointmentsBlog activity;
    private WeekView mWeekView;
    private TextView tvWeek;
    private View btnLeft;
    private View btnRight;
    private WeekViewLoader loader;
    /**
     * First day of the period shown in tvWeek; the arrow buttons change it in place and pass the
     * same object to goToDate.
     */
    private Calendar visibleWeek;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (ActivityAppointmentsBlog)getActivity();
        View view = inflater.inflate(R.layout.week_fragment, null);

        MonthLoader.MonthChangeListener mMonthChangeListener = new MonthLoader.MonthChangeListener() {
            @Override
            public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {

                // Stored start and end strings must match this pattern; it uses the default
                // locale, so the EE day names must be in that locale's language.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm");

                List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
                try {
                    List<Appointment> appointments = HelperFactory.getHelper().getAppointmentDAO().getAllAppointments(SharedPreferencesAPI.readString("id"));

                    for (Appointment item : appointments) {
                        // An appointment without a start date cannot be placed on the calendar.
                        if(item.getStartDate() == null)
                            continue;
                        try {
                            Patient patient = HelperFactory.getHelper().getPatientDAO().getPatientById(item.getPatientId());

                            // newMonth from the listener is 1-based while Calendar.MONTH is
                            // 0-based, hence the minus one below: March arrives as 3 and matches
                            // MONTH 2.
                            Calendar startTime = Calendar.getInstance();
                            // A ParseException or a missing end date or patient skips only this
                            // appointment.
                            startTime.setTime(simpleDateFormat.parse(item.getStartDate()));
                            // Only appointments of the requested month
                            if(newMonth - 1 != startTime.get(Calendar.MONTH))
                               continue;

                            Calendar endTime = Calendar.getInstance();
                            endTime.setTime(simpleDateFormat.parse(item.getEndDate()));

                            // The appointment id becomes the event id so onEventClick can open the
                            // right appointment; the title stacks name, phone, a blank line and
                            // the status.
                            WeekViewEvent event = new WeekViewEvent(item.getId().intValue(), patient.getFullName()+"\n"+patient.getPhone()+"\n\n"+item.getStatus(), startTime, endTime);
                            // pickedColor goes through Color.parseColor, which accepts strings
                            // such as "#RRGGBB".
                            event.setColor(Color.parseColor(item.getPickedColor()));
                            events.add(event);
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

        // Get a reference for the week view in the layout.
        mWeekView = (WeekView) view.findViewById(R.id.weekView);

        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);

        // The week view has infinite scrolling horizontally. We have to provide the events of a
        // month every time the month changes on the week view.
        mWeekView.setMonthChangeListener(mMonthChangeListener);

        // Set long press listener for events.
        mWeekView.setEventLongPressListener(this);

        mWeekView.setShowFirstDayOfWeekFirst(true);
        mWeekView.setEmptyViewLongPressListener(this);


        mWeekView.setDayNameLength(WeekView.LENGTH_SHORT);

        // Starts at the current moment, so the first label runs from today to six days later, for
        // example 10.03 to 16.03.
        visibleWeek = Calendar.getInstance();

        tvWeek = (TextView) view.findViewById(R.id.tvWeek);
        tvWeek.setText(getStringWeekPeriod(visibleWeek));
        btnLeft = view.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWeekView.goToDate(getPrevVisibleWeek());
            }
        });

        btnRight = view.findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWeekView.goToDate(getNextVisibleWeek());
            }
        });

        return view;
    }

    /**
     * Moves the given calendar six days forward to format the end date, then back again, so the
     * caller's calendar is left as it was. Calendar is lenient by default, so this crosses a year
     * end: day 362 plus 6 in a 365-day year becomes day 3 of the next year, and minus 6 returns to
     * day 362.
     */
    @NonNull
    private String getStringWeekPeriod(Calendar calendar) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM yyyy");

        String dateStart = simpleDateFormat.format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 6);
        String dateEnd =  simpleDateFormat.format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 6);
        return dateStart +" - "+dateEnd;
    }

    /**
     * Moves visibleWeek back seven days, relabels tvWeek and returns the same changed instance for
     * goToDate.
     */
    public Calendar getPrevVisibleWeek(){

        visibleWeek.set(Calendar.DAY_OF_YEAR, visibleWeek.get(Calendar.DAY_OF_YEAR)-7);
        tvWeek.setText(getStringWeekPeriod(visibleWeek));
        return visibleWeek;
    }

    /**
     * Same as getPrevVisibleWeek, but seven days forward.
     */
    public Calendar getNextVisibleWeek(){
        visibleWeek.set(Calendar.DAY_OF_YEAR, visibleWeek.get(Calendar.DAY_OF_YEAR)+7);
        tvWeek.setText(getStringWeekPeriod(visibleWeek));
        return visibleWeek;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Formats a time as hour:minute month/day for the empty-slot toast; MONTH is 0-based, so 9:05
     * on 14 March gives "Event of 09:05 3/14".
     */
    protected String getEventTitle(Calendar time) {
        return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH)+1, time.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {

        // The new AppointmentsFragment is registered with the host and given the event id, which
        // is the appointment id, before it replaces this fragment; the back-stack entry lets back
        // return to the week.
        FragmentManager fm = getFragmentManager();

        AppointmentsFragment appointmentsFragment = new AppointmentsFragment();
        activity.setAppointmentsFragment(appointmentsFragment);
        appointmentsFragment.setAppointmentsId((int)event.getId());

        fm.beginTransaction().replace(R.id.container, appointmentsFragment).addToBackStack(AppointmentsFragment.class.getName()).commit();

    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        // Long presses only show a toast with the event's title.
        Toast.makeText(getActivity(), "Long pressed event: " + event.getName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        Toast.makeText(getActivity(), "Empty view long pressed: " + getEventTitle(time), Toast.LENGTH_SHORT).show();
    }


}
