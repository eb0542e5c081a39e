/*
 * Binds a list of Tarif items into rows of R.layout.item_tarif, each showing the item's title and
 * amount plus a change button. The row whose id equals the stored "tarif_id" preference gets a
 * fixed label and no click action. Any other row forwards its Tarif to the Callback registered
 * through setCallback. activeTarifPosition is written only while rows are bound, so
 * getPrevTarifPosition reports a row only after that row has been drawn.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.model.Tarif;

public class TarifAdapter extends GrandAdapter<Tarif> {
    private Callback callback;
    /**
     * Stays -1 until a row matching the stored tariff id is bound. It is only ever overwritten
     * with a newer matching position.
     */
    private int activeTarifPosition = -1;

    public TarifAdapter(Context context, List<Tarif> list) {
        super(context, list, R.layout.item_tarif);
    }

    /**
     * The listener set here is read when a click happens, not when a row is bound, so it can be
     * set after the list is shown.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // A view without a holder tag gets a fresh layout from getLayout, and its child views are
        // looked up once and stored in the tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = getLayout();
            holder.tvDate = ((TextView) convertView.findViewById(R.id.tvDate));
            holder.tvPrice = ((TextView) convertView.findViewById(R.id.tvPrice));
            holder.btnChange = ((TextView) convertView.findViewById(R.id.btnChange));

            convertView.setTag(holder);
        }

        // Reads the holder back from the tag, so a recycled view reuses its stored lookups and the
        // holder created above is dropped.
        holder = (ViewHolder) convertView.getTag();
        final Tarif item = getItem(position);

        holder.tvDate.setText(item.getTitle());
        holder.tvPrice.setText(item.getAmount());
        // Only non-matching rows get a click listener and the change label; a reused view loses
        // the ones of its former row. A match records its position for getPrevTarifPosition.
        if (SharedPreferencesAPI.readString("tarif_id").equals(item.getId())) {
            holder.btnChange.setText("Текущий тариф");
            holder.btnChange.setOnClickListener(null);
            activeTarifPosition = position;

        } else {
            holder.btnChange.setText(R.string.cabinet_tarif_change);
            holder.btnChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that arrive before setCallback has run are ignored instead of
                    // throwing.
                    if (callback != null)
                        callback.onClick(item);
                }
            });
        }
        return convertView;
    }

    /**
     * Returns the position of the last bound row matching "tarif_id", or -1 if no such row has
     * been bound yet.
     */
    public int getPrevTarifPosition() {
        return activeTarifPosition;
    }

    public interface Callback {
        void onClick(Tarif item);
    }

    static class ViewHolder {
        TextView tvDate;
        TextView tvPrice;
        TextView btnChange;


    }
}
