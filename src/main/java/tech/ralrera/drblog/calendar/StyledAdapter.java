/*
 * Extends the calendar library adapter so day cells can show appointments. After the base class
 * binds a day, this class scans the appointment list in order. It parses each start date string
 * and takes the first appointment on the same day as the cell. That appointment is bound to the
 * StyledViewHolder, and a click on the cell hands it to the listener. The list is held by
 * reference, so the holder's later changes to it show up at the next bind.
 */
package tech.ralrera.drblog.calendar;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import tech.ralrera.drblog.calendarlib.CalendarAdapter;
import tech.ralrera.drblog.calendarlib.CalendarUtil;
import tech.ralrera.drblog.calendarlib.Day;
import tech.ralrera.drblog.calendarlib.VisibleMonths;
import tech.ralrera.drblog.model.Appointment;

public class StyledAdapter extends CalendarAdapter {
    private final List<Appointment> appointments;
    OnCalendarItemCliclListener onCalendarItemCliclListener;

    public List<Appointment> getAppointments() {
        return appointments;
    }

    public StyledAdapter(final @LayoutRes int cellLayout, final LayoutInflater inflater, final VisibleMonths data, List<Appointment> list, OnCalendarItemCliclListener onCalendarItemCliclListener) {
        super(cellLayout, inflater, data);
        appointments = list;
        this.onCalendarItemCliclListener = onCalendarItemCliclListener;
    }


    @Override
    @NonNull
    protected RecyclerView.ViewHolder createViewHolder(final View cell) {
        // Returning StyledViewHolder here is what makes the casts in onBindViewHolder valid.
        return new StyledViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position, final List payloads) {
        // The base class binds the day cell first, and only then is the appointment layered on top
        // of it.
        super.onBindViewHolder(holder, position, payloads);
        // Stored start dates must match this pattern. The "EE" day name is parsed in the default
        // locale, so a day name in another language fails to parse.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm");

        final Day day = data.getAt(position);
        // Bind the first appointment that falls on this day
        for(final Appointment appointment : appointments) {
            try {
                // Appointments with no start date are skipped without any parse attempt.
                if (appointment.getStartDate() != null) {
                    if (CalendarUtil.isSameDay(dateFormat.parse(appointment.getStartDate()), day.getDate())) {
                        ((StyledViewHolder) holder).bindAppointment(appointment);
                        ((StyledViewHolder) holder).getRootView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onCalendarItemCliclListener.onItemClick(appointment);
                            }
                        });
                        // Only the first matching appointment is bound, so later appointments on
                        // the same day are not shown.
                        break;
                    }
                }

            } catch (ParseException e) {
                // A start date that does not parse skips only that appointment, and the scan
                // continues with the next one.
                e.printStackTrace();
            }
        }
    }
}
