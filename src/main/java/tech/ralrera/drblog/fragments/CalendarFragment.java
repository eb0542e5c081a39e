/*
 * Shows a month calendar of the current user's appointments, with buttons to step back and forward
 * one month. onCreateView loads all appointments for the stored "id" preference once, then builds
 * the widget for the current month. Each button shifts visibleCalendar by one month, updates the
 * month label, and rebuilds the widget with a new StyledCalendarBuilder over that same list. A
 * click on a day with an appointment passes it to the activity's showCurrentDay. visibleCalendar
 * is first assigned inside getCurrentDate, so the month buttons depend on the initial widget.set
 * having run.
 */
package tech.ralrera.drblog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tech.ralrera.drblog.ActivityAppointmentsBlog;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.calendar.OnCalendarItemCliclListener;
import tech.ralrera.drblog.calendar.StyledCalendarBuilder;
import tech.ralrera.drblog.calendarlib.CalendarDataFactory;
import tech.ralrera.drblog.calendarlib.CalenderWidget;
import tech.ralrera.drblog.calendarlib.VisibleMonths;
import tech.ralrera.drblog.model.Appointment;

public class CalendarFragment extends Fragment {
    private CalenderWidget widget;
    private View btnLeft, btnRight;
    /**
     * Row count passed to every CalendarDataFactory.create call.
     */
    public static final int ROWS = 4;
    /**
     * Holds the month being shown and is changed in place by the prev and next helpers.
     */
    private Calendar visibleCalendar;
    private TextView tvMonth;
    private List<Appointment> appointments;
    private ActivityAppointmentsBlog activity;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host activity must be ActivityAppointmentsBlog, otherwise this cast throws.
        activity = (ActivityAppointmentsBlog) getActivity();
        try {
            // A database failure is only printed, and appointments keeps its previous value.
            appointments = HelperFactory.getHelper().getAppointmentDAO().getAllAppointments(SharedPreferencesAPI.readString("id"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        final OnCalendarItemCliclListener onCalendarItemCliclListener = new OnCalendarItemCliclListener() {
            @Override
            public void onItemClick(Appointment appointment) {
                activity.showCurrentDay(appointment);
            }
        };
        View view = inflater.inflate(R.layout.calendar_fragment, null);
        tvMonth = (TextView) view.findViewById(R.id.tvMonth);
        // tvMonth must be assigned before the next call, because getCurrentVisibleMonth writes the
        // month label through updateTextMonth.
        widget = (CalenderWidget) view.findViewById(R.id.calendar);
        widget.set(getCurrentVisibleMonth(), new StyledCalendarBuilder(appointments,onCalendarItemCliclListener));
        widget.setOnCalendarItemCliclListener(onCalendarItemCliclListener);

        btnLeft = view.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPrevVisibleMonth moves visibleCalendar and updates the label before the
                // widget receives the new months.
                widget.set(getPrevVisibleMonth(), new StyledCalendarBuilder(appointments, onCalendarItemCliclListener));
            }
        });
        btnRight = view.findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widget.set(getNextVisibleMonth(), new StyledCalendarBuilder(appointments, onCalendarItemCliclListener));
            }
        });
        return view;
    }

    private VisibleMonths getCurrentVisibleMonth() {
        // Creating the current month also sets visibleCalendar as a side effect of getCurrentDate.
        return CalendarDataFactory.getInstance(Locale.GERMANY).create(getCurrentDate(), ROWS);
    }

    private VisibleMonths getPrevVisibleMonth() {
        // January is wrapped by hand: the year drops by one and the month becomes December. The
        // day of month is kept, and December is long enough to hold it. For other months, add(-1)
        // clamps the day, so 31 March becomes the last day of February.
        if (visibleCalendar.get(Calendar.MONTH) == Calendar.JANUARY) {
            visibleCalendar.set(Calendar.YEAR, visibleCalendar.get(Calendar.YEAR) - 1);
            visibleCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
        } else
            visibleCalendar.add(Calendar.MONTH, -1);

        updateTextMonth();
        return CalendarDataFactory.getInstance(Locale.GERMANY).create(visibleCalendar.getTime(), ROWS);
    }

    private VisibleMonths getNextVisibleMonth() {


        // No explicit wrap is needed here. Calendar.add turns December into January of the next
        // year and keeps the day within the shorter month.
        visibleCalendar.add(Calendar.MONTH, 1);
        updateTextMonth();
        return CalendarDataFactory.getInstance(Locale.GERMANY).create(visibleCalendar.getTime(), ROWS);
    }

    private Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        // The logged MONTH is zero-based, so January prints as 0.
        Log.e("TIME", "YEAR: " + calendar.get(Calendar.YEAR) + " MONTH:" + calendar.get(Calendar.MONTH));
        visibleCalendar = calendar;
        updateTextMonth();
        return calendar.getTime();
    }

    /**
     * The month name uses the default locale, not the German locale passed to the factory.
     */
    private void updateTextMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
        tvMonth.setText(sdf.format(visibleCalendar.getTime()));
    }

}
