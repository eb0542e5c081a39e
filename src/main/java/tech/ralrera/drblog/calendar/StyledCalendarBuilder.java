/*
 * Configures the calendar widget with the item and header layouts, and creates a StyledAdapter for
 * each set of visible months. The builder copies the given appointments at construction. Later
 * changes to the caller's list are therefore not seen. Every adapter made by the same builder
 * shares that one copy.
 */
package tech.ralrera.drblog.calendar;

import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

import tech.ralrera.drblog.R;
import tech.ralrera.drblog.calendarlib.CalendarAdapter;
import tech.ralrera.drblog.calendarlib.CalendarBuilder;
import tech.ralrera.drblog.calendarlib.VisibleMonths;
import tech.ralrera.drblog.model.Appointment;

public class StyledCalendarBuilder extends CalendarBuilder {

    private final List<Appointment> appointments = new ArrayList<>();
    private OnCalendarItemCliclListener onCalendarItemCliclListener;

    public StyledCalendarBuilder(List<Appointment> appointments, OnCalendarItemCliclListener onCalendarItemCliclListener) {
        super(R.layout.calendar_item, R.layout.calendar_header);
        // Copying into a private list means a null argument throws here, through ArrayList.addAll.
        this.appointments.addAll(appointments);
        this.onCalendarItemCliclListener = onCalendarItemCliclListener;
    }

    @Override
    public CalendarAdapter createAdapterFor(
            final LayoutInflater inflater,
            final VisibleMonths months) {
        // The same cell layout passed to the superclass is reused as the adapter's cell layout.
        return new StyledAdapter(R.layout.calendar_item, inflater, months, appointments, onCalendarItemCliclListener);
    }

}
