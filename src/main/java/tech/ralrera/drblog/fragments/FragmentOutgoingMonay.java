/*
 * Draws a seven-day line chart of daily outgoing sums for the id stored under "id", and shows the
 * total of all outgoings under it. onCreateView sets the day labels with initLineView, then
 * loadData fetches the outgoings into the field and sums getTo_pay per day. The total then adds
 * getTo_pay over the whole fetched list, whatever the date. printDifference and getHours turn a
 * millisecond span into hours and minutes.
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
import tech.ralrera.drblog.model.Outgoing;

public class FragmentOutgoingMonay extends Fragment {

    private View view;
    /**
     * Days charted; the offset of 7 in both methods is written separately and must agree with it.
     */
    int dayCount = 7;
    private TextView tvCount;
    /**
     * Empty until loadData replaces it, so the total reads 0.0 if the query fails.
     */
    private List<Outgoing> outgoings = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_outlay_monay_chart, null);
        CustomLineView customLineView = (CustomLineView) view.findViewById(R.id.line_view);
        initLineView(customLineView);
        try {
            loadData(customLineView);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Summed as a double and printed with Java's default double text, so 1500 shows as 1500.0.
        double totalCash = 0.0;
        for (Outgoing outgoing : outgoings)
            totalCash += outgoing.getTo_pay();

        tvCount = (TextView) view.findViewById(R.id.tvCount);
        tvCount.setText("Всего " + totalCash + "руб.");

        return view;
    }

    /**
     * Whole hours first, then whole minutes from the remainder; 5,400,000 ms gives 1 hour and 30
     * minutes. Leftover seconds are not in the text.
     */
    public String printDifference(long different) {
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        return elapsedHours + " часов, " + elapsedMinutes + " минут";
    }

    /**
     * Integer division truncates toward zero, so 5,400,000 ms gives 1 and 3,599,999 ms gives 0.
     */
    public int getHours(long different) {
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;

        long elapsedHours = different / hoursInMilli;
        return (int) elapsedHours;
    }

    private void initLineView(CustomLineView customLineView) {
        Calendar calendar = Calendar.getInstance();
        // Lenient Calendar: start at today minus 7; each pass adds a day first, so points cover
        // today-6 through today.
        calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);

            // Label is day, dot, one-based month number, space, year.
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
        outgoings = HelperFactory.getHelper().getOutgoingDAO().getItems(SharedPreferencesAPI.readString("id"));
        ArrayList<Integer> dataList = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
            double totlaDayCash = 0.0;
            Date dateDay = calendar.getTime();
            for (Outgoing outgoing : outgoings) {
                // A date matching neither pattern, or a NullPointerException anywhere in the
                // block, is caught below and leaves out only this outgoing; the loop goes on to
                // the next.
                try {
                    Date payDate;
                    try {
                        // Tries the weekday pattern first, read in the default locale, then falls
                        // back to the yyyy-MM-dd HH:mm:ss form.
                        payDate = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm").parse(outgoing.getDateString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        payDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(outgoing.getDateString());
                    }
                    {
                        /*comparing date*/
                        String smallStringPayDate = new SimpleDateFormat("dd.MM.yyyy").format(payDate);
                        String smallStringDateDay = new SimpleDateFormat("dd.MM.yyyy").format(dateDay);
                        Log.e("outgoing",outgoing.toString());
                        Log.e("cmpare", smallStringPayDate + ":::" + smallStringDateDay);
                        if (smallStringPayDate.equalsIgnoreCase(smallStringDateDay))
                            totlaDayCash += outgoing.getTo_pay();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // The day's sum is truncated to int for the chart, so 150.75 plus 20.5 plots as 171;
            // the total text keeps the fractions.
            dataList.add((int) totlaDayCash);
        }
        // Wrapped as the chart's only series.
        ArrayList<ArrayList<Integer>> dataLists = new ArrayList<>();
        dataLists.add(dataList);
        customLineView.setDataList(dataLists);
    }
}
