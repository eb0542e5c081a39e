/*
 * Lists patients by full name and narrows them with a case-insensitive substring filter. The
 * constructor copies the starting patients into allPatients, and each filter call rebuilds the
 * shown list from that copy and refreshes.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tech.ralrera.drblog.R;
import tech.ralrera.drblog.model.Patient;

public final class PatientSearchListAdapter extends GrandAdapter<Patient> {
    /**
     * Copy made at construction; later changes to the list passed in do not reach it.
     */
    List<Patient> allPatients = new ArrayList<>();

    public PatientSearchListAdapter(Context context, List<Patient> list) {
        super(context, list, R.layout.item_patient_search_list);
        allPatients.addAll(list);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final ViewHolder holder = new ViewHolder();
        if (view == null || convertView.getTag() == null) {
            view = getLayout();
            holder.tvName = view.findViewById(R.id.tvName);
            view.setTag(holder);
        }
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.tvName.setText(getItem(position).getFullName());

        return view;
    }

    static class ViewHolder {

        TextView tvName;

    }

    /**
     * Matches when the lowercased full name contains the lowercased word, e.g. "ann" matches a
     * full name containing "Ann"; an empty word keeps every patient, because every string contains
     * "".
     */
    public void filter(String word) {
        List<Patient> currList = getmList();
        currList.clear();
        for (Patient patient:allPatients) {
            if(patient.getFullName().toLowerCase().contains(word.toLowerCase())){
                currList.add(patient);
            }
        }
        notifyDataSetChanged();
    }

}
