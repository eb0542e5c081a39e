package tech.ralrera.drblog.calendarlib;

import java.util.List;

/**
 * The days of the month grid in whole weeks, row by row; an adapter position is an index here.
 */
public class VisibleMonths {

    private final List<Day> days;

    VisibleMonths(List<Day> days) {
        this.days = days;
    }

    public Day getAt(int position) {
        return days.get(position);
    }

    public int size() {
        return days.size();
    }
}
