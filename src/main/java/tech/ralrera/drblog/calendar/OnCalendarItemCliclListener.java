/*
 * Lets a calendar cell report the Appointment shown on it.
 */
package tech.ralrera.drblog.calendar;

import tech.ralrera.drblog.model.Appointment;

public interface OnCalendarItemCliclListener {

    void onItemClick(Appointment appointment);

}
