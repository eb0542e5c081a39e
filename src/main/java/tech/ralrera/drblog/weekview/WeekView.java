package tech.ralrera.drblog.weekview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * The week view of com.alamkanak.weekview with the one setting the library lacks: when it is set,
 * a view of a whole week starts its week on the day it first shows, so its first column is today,
 * and after that the date handed to goToDate.
 */
public class WeekView extends com.alamkanak.weekview.WeekView {

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowFirstDayOfWeekFirst(boolean showFirstDayOfWeekFirst) {
        // The library's first draw moves a whole-week view back by 7 + (today's weekday - first
        // day of the week) days, unless today is that first day. goToDate already shows its date
        // first.
        if (showFirstDayOfWeekFirst)
            setFirstDayOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }
}
