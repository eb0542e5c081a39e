/*
 * Binds the month grid of a RecyclerView: each position asks VisibleMonths for its Day, and the
 * holder from createViewHolder shows the day number and fades cells outside the month.
 */
package tech.ralrera.drblog.calendarlib;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import tech.ralrera.drblog.R;

/**
 * Adapter of the month grid: one cell a day, each showing its day of the month; days outside the
 * shown month are faded.
 */
public class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int cellLayout;
    private final LayoutInflater inflater;
    protected final VisibleMonths data;

    public CalendarAdapter(@LayoutRes int cellLayout, LayoutInflater inflater, VisibleMonths data) {
        this.cellLayout = cellLayout;
        this.inflater = inflater;
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the cell itself; the parent is
        // still passed so the cell's layout parameters are read.
        return createViewHolder(inflater.inflate(cellLayout, parent, false));
    }

    @NonNull
    protected RecyclerView.ViewHolder createViewHolder(final View cell) {
        return new DayViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DayViewHolder) holder).bind(data.getAt(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holder of a day cell of the layout calendar_item.
     */
    public static class DayViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvDay;

        public DayViewHolder(View cell) {
            super(cell);
            tvDay = (TextView) cell.findViewById(R.id.tvDay);
        }

        public void bind(Day day) {
            // A new Calendar in the default time zone reads the day of month from the Day's date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(day.getDate());
            tvDay.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            // Out-of-month days are drawn at 40% opacity; alpha is set on every bind so a reused
            // cell does not keep the old value.
            itemView.setAlpha(day.isInMonth() ? 1f : 0.4f);
        }
    }
}
