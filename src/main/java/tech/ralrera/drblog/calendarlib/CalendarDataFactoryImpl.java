package tech.ralrera.drblog.calendarlib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the grid of the month that holds the initial date: whole weeks starting on the locale's
 * first day of the week, at least the given number of rows and as many as the month needs.
 */
public class CalendarDataFactoryImpl extends CalendarDataFactory {

    private final Locale locale;

    public CalendarDataFactoryImpl(Locale locale) {
        this.locale = locale;
    }

    @Override
    public VisibleMonths create(final Date initialDate, int rows) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(initialDate);
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DATE, -1);
        }
        List<Day> days = new ArrayList<>();
        int weeks = 0;
        do {
            for (int i = 0; i < 7; i++) {
                days.add(new Day(calendar.getTime(), calendar.get(Calendar.MONTH) == month));
                calendar.add(Calendar.DATE, 1);
            }
            weeks++;
        } while (weeks < rows || calendar.get(Calendar.MONTH) == month);
        return new VisibleMonths(days);
    }
}
