/*
 * Draws a seven-day line chart of finished appointments for the id stored under "id", and shows a
 * total count of finished appointments under it. onCreateView first sets the chart's day labels
 * through initLineView. It then calls loadData, which fetches the appointments into the shared
 * field and builds the per-day counts. Last, it counts every finished appointment in that field,
 * whatever its date. initLineView and loadData step through the same calendar days, so each data
 * point lines up with its label.
 */
package tech.ralrera.drblog.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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
 * Chart of finished appointments for the seven days ending today, plus a count of all
 * appointments whose status is the finished text, for the id stored under "id".
 */
public class FragmentFinishedAppointments extends Fragment {

    private View view;
    /**
     * Number of days charted, used by both initLineView and loadData so labels and points match
     * one-to-one. The starting offset of 7 is written separately in both methods, so the window
     * ends on today only while the two agree; with 5 here the days would run from today-6 to
     * today-2.
     */
    int dayCount = 7;

    private TextView tvCount;
    /**
     * Starts as an empty list, so the total below reads 0 when loadData fails before replacing it.
     */
    private List<Appointment> appointments = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_finished_appointments_chart, null);
        CustomLineView customLineView = (CustomLineView) view.findViewById(R.id.line_view);
        initLineView(customLineView);
        try {
            loadData(customLineView);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Counts across all fetched appointments, not only the charted week; a null status is
        // skipped, and the status match ignores case.
        int totalFinishedAppointments = 0;
        for (Appointment appointment : appointments)
            if (appointment.getStatus() != null)
                if (appointment.getStatus().equalsIgnoreCase("Прием завершен"))
                    totalFinishedAppointments++;

        tvCount = (TextView) view.findViewById(R.id.tvCount);
        tvCount.setText("В базе " + totalFinishedAppointments + " завершенных приемов");
        return view;
    }

    private void initLineView(CustomLineView customLineView) {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so stepping back past the start of the year rolls into
        // the previous year. The loop adds a day before each use, so the labelled days run from
        // today-6 through today; with today as day-of-year 100 they are days 94 to 100.
        calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);

            // Label is day, dot, month number, space, year; MONTH is zero-based, hence the +1.
            labels.add(calendar.get(Calendar.DAY_OF_MONTH) + "."
                    + (calendar.get(Calendar.MONTH) + 1) + " " + calendar.get(Calendar.YEAR));
        }
        customLineView.setBottomTextList(labels);
        customLineView.setColorArray(new int[]{Color.parseColor("#f7b37d")});
        customLineView.setDrawDotLine(false);
        customLineView.setShowPopup(1);
    }
    private void loadData(CustomLineView customLineView) throws SQLException, ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
        // Assigned to the field so onCreateView's total works on the same list the chart was built
        // from.
        appointments = HelperFactory.getHelper().getAppointmentDAO().getAllAppointments(SharedPreferencesAPI.readString("id"));
        ArrayList<Integer> dataList = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
            int countInDay = 0;
            Date dateDay = calendar.getTime();
            for (Appointment appointment : appointments) {
                if (appointment.getStatus() != null)
                    if (appointment.getStatus().equalsIgnoreCase("Прием завершен")) {
                        // The date is parsed in the default locale, so the weekday name must be in
                        // that locale's form. An unparsable end date leaves only that appointment
                        // out of the chart.
                        Date endDate;
                        try {
                            endDate = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm").parse(appointment.getEndDate());
                        } catch (ParseException e) {
                            e.printStackTrace();
                            continue;
                        }
                        {
                            /*comparing date*/
                            String smallStringEndDate = new SimpleDateFormat("dd.MM.yyyy").format(endDate);
                            // Both sides are reduced to dd.MM.yyyy text, so an appointment ending
                            // at any time of that day matches, judged in the default time zone.
                            String smallStringDateDay = new SimpleDateFormat("dd.MM.yyyy").format(dateDay);
                            Log.e("cmpare", smallStringEndDate + ":::" + smallStringDateDay);
                            if (smallStringEndDate.equalsIgnoreCase(smallStringDateDay))
                                countInDay++;
                        }
                    }
            }
            // One count per day, in the same order as the labels.
            dataList.add(countInDay);
        }
        // The chart takes a list of series; this chart has just the one.
        ArrayList<ArrayList<Integer>> dataLists = new ArrayList<>();
        dataLists.add(dataList);
        customLineView.setDataList(dataLists);
    }
}
