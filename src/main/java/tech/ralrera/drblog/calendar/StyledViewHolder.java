package tech.ralrera.drblog.calendar;

import android.graphics.Color;
import android.view.View;

import tech.ralrera.drblog.R;
import tech.ralrera.drblog.calendarlib.CalendarAdapter;
import tech.ralrera.drblog.calendarlib.Day;
import tech.ralrera.drblog.model.Appointment;

/**
 * Day cell that can be marked with an appointment in the appointment's colour.
 */
public class StyledViewHolder extends CalendarAdapter.DayViewHolder {

    private final View vMark;

    public StyledViewHolder(View cell) {
        super(cell);
        vMark = cell.findViewById(R.id.vMark);
    }

    @Override
    public void bind(Day day) {
        super.bind(day);
        // A reused cell starts unmarked; StyledAdapter marks it again if the day has an appointment.
        vMark.setVisibility(View.INVISIBLE);
        itemView.setOnClickListener(null);
    }

    public void bindAppointment(Appointment appointment) {
        vMark.setBackgroundColor(Color.parseColor(appointment.getPickedColor()));
        vMark.setVisibility(View.VISIBLE);
    }

    public View getRootView() {
        return itemView;
    }
}
