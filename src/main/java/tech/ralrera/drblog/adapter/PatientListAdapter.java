/*
 * A RecyclerView adapter that shows one patient per row with card number, names, phone, birth date
 * and profession. It holds the list object given to it, and updateList replaces that list's
 * contents in place before telling the view to redraw.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tech.ralrera.drblog.R;
import tech.ralrera.drblog.model.Patient;

public final class PatientListAdapter extends RecyclerView.Adapter<PatientListAdapter.PatientViewHolder> {

    /**
     * The caller's own list object; updateList changes its contents, so the caller sees the new
     * patients too.
     */
    private List<Patient> list;

    public PatientListAdapter(Context context, List<Patient> list) {
        this.list = list;

    }

    /**
     * Clearing runs before addAll, so passing this adapter's own list object leaves it empty.
     */
    public void updateList(List<Patient> mList) {
        list.clear();
        list.addAll(mList);
        notifyDataSetChanged();
    }


    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_patient_list, parent, false);
        return new PatientViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PatientViewHolder holder, int position) {
        // Every text is set on each bind, so a reused holder shows none of the previous patient's
        // values.
        holder.tvCurdNumber.setText(list.get(position).getCard_number()) ;
        holder.tvFamilia.setText(list.get(position).getLast_name()) ;
        holder.tvName.setText(list.get(position).getFirst_name()) ;
        holder.tvOtchestvo.setText(list.get(position).getMiddle_name()) ;
        holder.tvPhoneNumber.setText(list.get(position).getPhone()) ;
        holder.tvBirhdayDate.setText(list.get(position).getBithday()) ;
        holder.tvProfession.setText(list.get(position).getPosfession()) ;
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's text views once when the holder is created.
     */
    public class PatientViewHolder extends RecyclerView.ViewHolder {

        TextView tvCurdNumber, tvFamilia, tvName, tvOtchestvo, tvPhoneNumber, tvBirhdayDate, tvProfession;

        public PatientViewHolder(View item) {
            super(item);
            tvCurdNumber = item.findViewById(R.id.tvCurdNumber);
            tvFamilia = item.findViewById(R.id.tvFamilia);
            tvName = item.findViewById(R.id.tvName);
            tvOtchestvo = item.findViewById(R.id.tvOtchestvo);
            tvPhoneNumber = item.findViewById(R.id.tvPhoneNumber);
            tvBirhdayDate = item.findViewById(R.id.tvBirhdayDate);
            tvProfession = item.findViewById(R.id.tvProfession);

        }
    }
}
