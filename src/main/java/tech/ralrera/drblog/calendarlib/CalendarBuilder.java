package tech.ralrera.drblog.calendarlib;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;

/**
 * Tells the calendar widget which layouts its day cells and weekday headers use, and makes the
 * adapter of its cells.
 */
public class CalendarBuilder {

    private final int cellLayout;
    private final int headerLayout;

    public CalendarBuilder(@LayoutRes int cellLayout, @LayoutRes int headerLayout) {
        this.cellLayout = cellLayout;
        this.headerLayout = headerLayout;
    }

    public CalendarAdapter createAdapterFor(final LayoutInflater inflater, final VisibleMonths months) {
        return new CalendarAdapter(cellLayout, inflater, months);
    }

    @LayoutRes
    public int getHeaderLayout() {
        return headerLayout;
    }
}
