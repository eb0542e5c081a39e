package tech.ralrera.drblog.calendarlib;

import java.util.Calendar;
import java.util.Date;

/**
 * Date comparisons for the month grid.
 */
public class CalendarUtil {

    /**
     * True when both dates fall on the same day of the same month, whatever their years.
     */
    public static boolean isSameDayIgnoreYear(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when both dates fall on the same day of the same year.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
