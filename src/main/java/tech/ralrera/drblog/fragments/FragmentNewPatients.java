/*
 * Draws a seven-day line chart of patients created on each day for the id stored under "id", and
 * shows how many patients that id has in total. onCreateView sets the day labels with
 * initLineView, then loadData fetches the patients into the field and counts creations per day.
 * The total shown under the chart is the size of that whole list, not just the charted week.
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
import tech.ralrera.drblog.Util;
import tech.ralrera.drblog.model.Patient;

public class FragmentNewPatients extends Fragment {

    private View view;
    /**
     * Days charted; the separate offset of 7 in both methods must match it for the last point to
     * fall on today.
     */
    int dayCount = 7;
    private TextView tvPatientsCount;
    /**
     * Empty until loadData replaces it, so a failed query leaves the total at 0.
     */
    private List<Patient> patients = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_patients_chart, null);
        CustomLineView customLineView = (CustomLineView) view.findViewById(R.id.line_view);
        initLineView(customLineView);
        try {
            // loadData fills patients, which the count below reads, so it must run first.
            loadData(customLineView);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        tvPatientsCount = (TextView) view.findViewById(R.id.tvPatientsCount);
        tvPatientsCount.setText("В базе " + patients.size() + " пациентов");
        return view;
    }

    private void initLineView(CustomLineView customLineView) {
        Calendar calendar = Calendar.getInstance();
        // Lenient Calendar arithmetic: today minus 7, then each loop pass adds one day before use,
        // giving today-6 through today, crossing month and year ends as needed.
        calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);

            // Day, dot, one-based month number, space, year.
            labels.add(calendar.get(Calendar.DAY_OF_MONTH) + "."
                    + (calendar.get(Calendar.MONTH) + 1) + " " + calendar.get(Calendar.YEAR));
        }
        customLineView.setBottomTextList(labels);
        customLineView.setColorArray(new int[]{Color.parseColor("#f7b37d")});
        customLineView.setDrawDotLine(false);
        customLineView.setShowPopup(1);
    }

    private void loadData(CustomLineView customLineView) throws SQLException {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 7);
        patients = HelperFactory.getHelper().getPatientDAO().getItems(SharedPreferencesAPI.readString("id"));
        ArrayList<Integer> dataList = new ArrayList<>();
        for (int i = 0; i < dayCount; i++) {
            calendar.set(calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
            int countInDay = 0;
            Date dateDay = calendar.getTime();
            for (Patient patient : patients) {
                Date createDate = null;
                try {

                    // created_at is read as a number, turned into text by Util.getDate2 and parsed
                    // back with this pattern. A non-numeric value or text in another pattern
                    // leaves createDate null, and that patient is left out of the chart.
                    createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Util.getDate2(Long.valueOf(patient.getCreated_at())));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (createDate != null) {
                    /*comparing date*/
                    String smallStringCreateDate = new SimpleDateFormat("dd.MM.yyyy").format(createDate);
                    String smallStringDateDay = new SimpleDateFormat("dd.MM.yyyy").format(dateDay);
                    Log.e("cmpare", smallStringCreateDate + ":::" + smallStringDateDay);
                    if (smallStringCreateDate.equalsIgnoreCase(smallStringDateDay))
                        countInDay++;
                }
            }
            // One entry per charted day, matching the label order.
            dataList.add(countInDay);
        }
        ArrayList<ArrayList<Integer>> dataLists = new ArrayList<>();
        dataLists.add(dataList);
        customLineView.setDataList(dataLists);
    }
}
