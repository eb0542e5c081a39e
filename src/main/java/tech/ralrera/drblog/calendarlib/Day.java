package tech.ralrera.drblog.calendarlib;

import java.util.Date;

/**
 * One cell of the month grid: its date, and whether it lies in the month that is shown.
 */
public class Day {

    private final Date date;
    private final boolean inMonth;

    Day(Date date, boolean inMonth) {
        this.date = date;
        this.inMonth = inMonth;
    }

    public Date getDate() {
        return date;
    }

    public boolean isInMonth() {
        return inMonth;
    }
}
