package tech.ralrera.drblog.weekview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * The week view of com.alamkanak.weekview with the one setting the library lacks: when it is set,
 * a view of a whole week that goes to a date shows the first day of that date's week first.
 */
public class WeekView extends com.alamkanak.weekview.WeekView {

    private boolean showFirstDayOfWeekFirst;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowFirstDayOfWeekFirst(boolean showFirstDayOfWeekFirst) {
        this.showFirstDayOfWeekFirst = showFirstDayOfWeekFirst;
    }

    @Override
    public void goToDate(Calendar date) {
        // Like the library's own first draw, this applies only when a whole week is visible. The
        // caller's Calendar is left as it is.
        if (showFirstDayOfWeekFirst && getNumberOfVisibleDays() >= 7) {
            Calendar weekStart = (Calendar) date.clone();
            weekStart.add(Calendar.DATE, -((7 + date.get(Calendar.DAY_OF_WEEK) - getFirstDayOfWeek()) % 7));
            date = weekStart;
        }
        super.goToDate(date);
    }
}
