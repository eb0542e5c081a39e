/*
 * Builds a seven-day line chart of working hours and a caption with the total working time when
 * the view is created. onCreateView first has initLineView set the chart's date labels. loadData
 * then reads the user's appointments into the appointments field and puts one hourly value per day
 * on the chart. Finally printDifference formats the total of that same list into tvCount. Labels
 * and values start from the same day offset and step one day at a time for dayCount days, so the
 * n-th label lines up with the n-th value.
 */
package tech.ralrera.drblog.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tech.ralrera.drblog.CustomLineView;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.model.Appointment;

/**
 * Chart of working hours per day (appointment end minus start, by the start day) for the seven
 * days ending today, with the working time of all stored appointments under it.
 */
public class FragmentWorkingTimeGraph extends Fragment {

    /**
     * Root view inflated in onCreateView; the chart and the caption are found inside it.
     */
    private View view;
    /**
     * Number of days shown, shared by the label and data loops.
     */
    int dayCount = 7;
    private TextView tvCount;
    /**
     * Starts as an empty list, so the total reads zero when loadData throws before replacing it on
     * first creation.
     */
    private List<Appointment> appointments = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_working_time_chart, null);
        CustomLineView customLineView = (CustomLineView) view.findViewById(R.id.line_view);
        initLineView(customLineView);
        try {
            // loadData fills appointments, which the total below reads.
            loadData(customLineView);
        } catch (SQLException e) {
            // On a database error setDataList is never reached, so the chart keeps only its
            // labels. The total then counts whatever the field already held.
            e.printStackTrace();
        }

        // Sums every loaded appointment, not only those in the seven charted days, so the caption
        // can exceed the sum of the plotted points.
        long totalTime = 0;
        for (Appointment appointment : appointments)
            totalTime += appointment.getTotalTimeMillis();

        tvCount = (TextView) view.findViewById(R.id.tvCount);
        tvCount.setText("Всего " + printDifference(totalTime));
        return view;
    }

    /**
     * Whole hours and leftover minutes, e.g. 5,400,000 ms gives "1 часов, 30 минут".
     */
    public String printDifference(long different) {
        long minutesInMilli = 60 * 1000;
        long hoursInMilli = minutesInMilli * 60;
        // The minutes part is the remainder after whole hours, so for non-negative input it stays
        // within 0 to 59.
        return different / hoursInMilli + " часов, " + different % hoursInMilli / minutesInMilli + " минут";
    }

    private void initLineView(CustomLineView customLineView) {
        Calendar calendar = Calendar.getInstance();
        // Steps back seven days. Calendar is lenient by default, so a negative day of year rolls
        // into the previous year and early January still works.
        calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            // Advances before reading, so with today as day 100 the labels cover days 94 to 100
            // and end with today.
            calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);

            // Calendar.MONTH is zero-based, hence the +1. Day and month are not zero-padded here,
            // unlike the dd.MM.yyyy key used in loadData.
            labels.add(calendar.get(Calendar.DAY_OF_MONTH) + "."
                    + (calendar.get(Calendar.MONTH) + 1) + " " + calendar.get(Calendar.YEAR));
        }
        customLineView.setBottomTextList(labels);
        // One colour, for the single data series that loadData adds.
        customLineView.setColorArray(new int[]{Color.parseColor("#f7b37d")});
        customLineView.setDrawDotLine(false);
        customLineView.setShowPopup(1);
    }

    private void loadData(CustomLineView customLineView) throws SQLException {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
        // Loaded once for the user id kept in shared preferences, then scanned again for each of
        // the seven days.
        appointments = HelperFactory.getHelper().getAppointmentDAO().getAllAppointments(SharedPreferencesAPI.readString("id"));
        ArrayList<Integer> dataList = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
            long dayTime = 0;
            // Key in the same dd.MM.yyyy form that each parsed start is formatted back to, so
            // matching ignores the time of day.
            String smallStringDateDay = new SimpleDateFormat("dd.MM.yyyy").format(calendar.getTime());
            for (Appointment appointment : appointments) {
                try {
                    // An appointment whose start does not parse is left out of the chart.
                    Date startDate = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm").parse(appointment.getStartDate());
                    // An appointment counts wholly toward its start day, even if it runs past
                    // midnight.
                    if (new SimpleDateFormat("dd.MM.yyyy").format(startDate).equals(smallStringDateDay))
                        dayTime += appointment.getTotalTimeMillis();
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // Whole hours, truncated: 90 minutes plots as 1.
            dataList.add((int) (dayTime / (60 * 60 * 1000)));
        }
        // The outer list holds one series, matching the one colour set in initLineView.
        ArrayList<ArrayList<Integer>> dataLists = new ArrayList<>();
        dataLists.add(dataList);
        customLineView.setDataList(dataLists);
    }
}
