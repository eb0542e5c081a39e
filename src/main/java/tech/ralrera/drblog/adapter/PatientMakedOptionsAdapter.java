/*
 * Read-only list of made options that shows the code and title of each one's linked option. Rows
 * reuse a holder stored as the view tag; there are no listeners.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tech.ralrera.drblog.R;
import tech.ralrera.drblog.model.MakedOption;

public class PatientMakedOptionsAdapter extends GrandAdapter<MakedOption> {

    public PatientMakedOptionsAdapter(Context context, List<MakedOption> list) {
        super(context, list, R.layout.item_patient_maked_option_list);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final ViewHolder holder = new ViewHolder();
        // A recycled view with no holder tag gets a fresh layout, as if there were none.
        if (view == null || convertView.getTag() == null) {
            view = getLayout();
            holder.tvCode = view.findViewById(R.id.tvCode);
            holder.tvTitle = view.findViewById(R.id.tvTitle);
            view.setTag(holder);
        }
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Each item must have a linked option here; unlike the outlay adapter there is no null
        // check.
        viewHolder.tvCode.setText(getItem(position).getOption().getCode());
        viewHolder.tvTitle.setText(getItem(position).getOption().getTitle());

        return view;
    }


    static class ViewHolder {

        TextView tvCode, tvTitle;


    }
}
