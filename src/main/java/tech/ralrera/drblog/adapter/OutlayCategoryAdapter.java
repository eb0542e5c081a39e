/*
 * Lists outlay categories with swipe edit and remove buttons, a pick checkbox and a tappable row
 * body. Edit and remove pass the category to the listener and then reload every category from the
 * database for the id stored in shared preferences, without filtering. A body tap is passed to
 * onItemClick rather than flipping the checkbox. Checkbox changes update the picked id set and are
 * reported to the listener.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.OnSlideOptionClickListener;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.model.OutlayCategory;

public class OutlayCategoryAdapter extends GrandAdapter<OutlayCategory> {
    /**
     * Receives edit, remove, item click and pick events for the categories.
     */
    OnSlideOptionClickListener onSlideOptionClickListener;
    /** Ids of the ticked rows, so that a reused row view shows its own item's tick. */
    private final Set<Integer> picked = new HashSet<>();

    public OutlayCategoryAdapter(Context context, List<OutlayCategory> list, OnSlideOptionClickListener
            onSlideOptionClickListener) {
        super(context, list, R.layout.item_category_list);
        this.onSlideOptionClickListener = onSlideOptionClickListener;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final ViewHolder holder = new ViewHolder();
        // Without a holder tag the view is replaced by a fresh layout whose views are looked up
        // once.
        if (view == null || convertView.getTag() == null) {
            view = getLayout();
            holder.tvCode = view.findViewById(R.id.tvCode);
            holder.tvTitle = view.findViewById(R.id.tvTitle);
            holder.btnEdit = view.findViewById(R.id.btnEdit);
            holder.btnRemove = view.findViewById(R.id.btnRemove);
            holder.swipeLayout = view.findViewById(R.id.swipeLayout);
            holder.llItemBody = view.findViewById(R.id.llItemBody);
            holder.cbPick = view.findViewById(R.id.cbPick);
            view.setTag(holder);
        }


        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.tvTitle.setText(getItem(position).getTitle());
        viewHolder.tvCode.setText(getItem(position).getCode());
        // Each bind sets new listeners so that they capture the position this view now shows.
        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.swipeLayout.close(true);
                onSlideOptionClickListener.onClickEdit(getItem(position), OutlayCategoryAdapter.this);
                // The reload happens right after the listener returns, so the list reflects what
                // the listener already stored.
                notifyDataSetChanged();
            }
        });
        viewHolder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.swipeLayout.close(true);
                onSlideOptionClickListener.onClickRemove(getItem(position));
                notifyDataSetChanged();
            }

        });
        // Opening a category is a separate event from picking it; this tap leaves the checkbox as
        // it is.
        viewHolder.llItemBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSlideOptionClickListener.onItemClick(getItem(position));
            }
        });
        // Cleared so that setting the saved state below does not fire the listener the view held
        // for its previous row.
        viewHolder.cbPick.setOnCheckedChangeListener(null);
        // Picks are remembered by category id, so the tick follows the category and not the row
        // view.
        viewHolder.cbPick.setChecked(picked.contains(getItem(position).getId()));
        viewHolder.cbPick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) picked.add(getItem(position).getId());
                else picked.remove(getItem(position).getId());
                onSlideOptionClickListener.onCheckedChangeListener(isChecked, getItem(position));
            }

        });
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            // The full list for the stored "id" replaces the adapter's data; no filter applies
            // here.
            setmList(HelperFactory.getHelper().getOutlayCategoryDAO().getItems(SharedPreferencesAPI.readString("id")));
        } catch (SQLException e) {
            // If the load fails, the old list stays and the refresh below still happens.
            e.printStackTrace();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Row views stored as the layout's tag.
     */
    static class ViewHolder {

        TextView tvCode, tvTitle;
        View btnEdit, btnRemove, llItemBody;
        SwipeRevealLayout swipeLayout;
        CheckBox cbPick;


    }
}
