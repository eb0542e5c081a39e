/*
 * Binds appointments to rows showing the start date, the received cash and a nested list of
 * performed options. On every bind it reads all options of the user whose id is stored in shared
 * preferences under "id", keeps those whose visit id equals the appointment's id, and gives them
 * to a PatientMakedOptionsAdapter on the row's inner ListView.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.fragments.AppointmentsFragment;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.MakedOption;

public class AppointmantsAdapter extends GrandAdapter<Appointment> {
    Context context;
    public AppointmantsAdapter(Context context, List<Appointment> appointments) {
        super(context, appointments, R.layout.item_appointments_list);
        this.context = context;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder mViewHolder = new ViewHolder();
        if (v == null || (convertView.getTag() == null)) {
            v = getLayout();
            mViewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
            mViewHolder.tvGottedCash = (TextView) v.findViewById(R.id.tvGottedCash);
            mViewHolder.llMakedOptions = (ListView) v.findViewById(R.id.llMakedOptions);
            v.setTag(mViewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        viewHolder.tvDate.setText(getItem(position).getStartDate());

        // Concatenating with an empty string hands setText a String, so the value is shown as its
        // text.
        viewHolder.tvGottedCash.setText("" + getItem(position).getGotedCash());
        try {
            List<MakedOption> allMakedOption = HelperFactory.getHelper().getMakedOptionDAO().
                    getItems(SharedPreferencesAPI.readString("id"));
            List<MakedOption> myMakedOption = new ArrayList<>();
            for (MakedOption makedOption : allMakedOption) {
                // getId() is unboxed with intValue(), so an appointment with a null id throws
                // here, and that exception is not caught by the SQLException handler.
                if (makedOption.getVisit_id() == getItem(position).getId().intValue()){
                    myMakedOption.add(makedOption);
                }
            }
            PatientMakedOptionsAdapter patientMakedOptionsAdapter = new PatientMakedOptionsAdapter(context, myMakedOption);
            viewHolder.llMakedOptions.setAdapter(patientMakedOptionsAdapter);
            AppointmentsFragment.setListViewHeightBasedOnChildren(viewHolder.llMakedOptions);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return v;
    }

    static class ViewHolder {
        TextView tvDate;
        TextView tvGottedCash;
        ListView llMakedOptions;
    }
}
