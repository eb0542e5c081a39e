package tech.ralrera.drblog.calendarlib;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import tech.ralrera.drblog.calendar.OnCalendarItemCliclListener;

/**
 * Month calendar view: a row of weekday headers above a seven-column grid of day cells.
 */
public class CalenderWidget extends LinearLayout {

    private final LinearLayout header;
    private final RecyclerView grid;
    private OnCalendarItemCliclListener onCalendarItemCliclListener;

    public CalenderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new LinearLayout(context);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid = new RecyclerView(context);
        grid.setLayoutManager(new GridLayoutManager(context, 7));
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the given days with cells and headers made by the builder; the first week's dates
     * name the header columns.
     */
    public void set(VisibleMonths months, CalendarBuilder builder) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        SimpleDateFormat dayName = new SimpleDateFormat("EE");
        header.removeAllViews();
        for (int i = 0; i < 7; i++) {
            TextView tvHeader = (TextView) inflater.inflate(builder.getHeaderLayout(), header, false);
            tvHeader.setText(dayName.format(months.getAt(i).getDate()));
            header.addView(tvHeader);
        }
        grid.setAdapter(builder.createAdapterFor(inflater, months));
    }

    /**
     * The cells of the adapter that the builder makes deliver the taps; the widget keeps the
     * listener they were given.
     */
    public void setOnCalendarItemCliclListener(OnCalendarItemCliclListener onCalendarItemCliclListener) {
        this.onCalendarItemCliclListener = onCalendarItemCliclListener;
    }
}
