/*
 * Shows the outlay options of one outlay category, reloading and filtering them from the database
 * on every notifyDataSetChanged. The swipe panel's edit and remove buttons pass the option to the
 * listener, then reload so the change shows. Tapping the row body flips the pick checkbox. That
 * checkbox records the option's id in picked and reports the change. Since picks are kept by id
 * apart from the views, and reloads do not clear them, a ticked option stays ticked after
 * scrolling or a reload.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.OnSlideOptionClickListener;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.model.OutlayCategory;
import tech.ralrera.drblog.model.OutlayOption;

public class OutlayOptionsAdapter extends GrandAdapter<OutlayOption> {
    /**
     * Receives edit, remove and pick events; onClickEdit is also handed this adapter.
     */
    OnSlideOptionClickListener onSlideOptionClickListener;
    /**
     * The category whose id filters the reloaded options.
     */
    OutlayCategory outlayCategory;
    /** Ids of the ticked rows, so that a reused row view shows its own item's tick. */
    private final Set<Integer> picked = new HashSet<>();

    public OutlayOptionsAdapter(OutlayCategory outlayCategory, Context context, List<OutlayOption> list, OnSlideOptionClickListener
                          onSlideOptionClickListener) {
        super(context, list, R.layout.item_options_list);
        this.onSlideOptionClickListener = onSlideOptionClickListener;
        this.outlayCategory = outlayCategory;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final ViewHolder holder = new ViewHolder();
        // A recycled view lacking a holder tag is treated as missing: a fresh layout is inflated
        // and its holder stored.
        if (view == null || convertView.getTag() == null) {
            view = getLayout();
            holder.tvCode = view.findViewById(R.id.tvCode);
            holder.tvTitle = view.findViewById(R.id.tvTitle);
            holder.tvPrice = view.findViewById(R.id.tvPrice);
            holder.btnEdit = view.findViewById(R.id.btnEdit);
            holder.btnRemove = view.findViewById(R.id.btnRemove);
            holder.swipeLayout = view.findViewById(R.id.swipeLayout);
            holder.llItemBody = view.findViewById(R.id.llItemBody);
            holder.cbPick = view.findViewById(R.id.cbPick);
            view.setTag(holder);
        }
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.tvCode.setText(getItem(position).getCode());
        viewHolder.tvTitle.setText(getItem(position).getTitle());
        viewHolder.tvPrice.setText(getItem(position).getPrice());
        // New listeners on every bind, as each one must capture the current position.
        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.swipeLayout.close(true);
                onSlideOptionClickListener.onClickEdit(getItem(position), OutlayOptionsAdapter.this);
                // A database reload straight after the callback, so an option the listener saved
                // or removed is shown at once.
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
        // The box is set here rather than reporting directly, so the checkbox listener handles
        // picked and the callback for both kinds of tap.
        viewHolder.llItemBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.cbPick.isChecked()) viewHolder.cbPick.setChecked(false);
                else
                    viewHolder.cbPick.setChecked(true);
            }
        });
        // Without this, restoring the saved state on a reused view would run the listener of the
        // row it last showed and record a pick nobody made.
        viewHolder.cbPick.setOnCheckedChangeListener(null);
        // Looked up by id, e.g. an option with id 12 picked earlier shows ticked in whichever row
        // now holds it.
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
        // reload options and keep only those of this outlay category
        try {
            // Loads every outlay option for the string stored under "id" in shared preferences
            // before narrowing to one category.
            List<OutlayOption> categoryOptions = HelperFactory.getHelper().getOutlayOptionDAO().getItems(SharedPreferencesAPI.readString("id"));
            List<OutlayOption> temp = new ArrayList<>();
            // categoryOptions is cleared and refilled while the loop walks this copy.
            temp.addAll(categoryOptions);
            categoryOptions.clear();
            for (OutlayOption option : temp) {
                // Kept when category_id equals the outlay category's id as an int; e.g. with
                // category 2, options of category 2 stay and all others are dropped.
                if(option.getCategory_id()== outlayCategory.getId().intValue()) categoryOptions.add(option);
            }
            // The narrowed list becomes the adapter's data ahead of the superclass refresh.
            setmList(categoryOptions);

        } catch (SQLException e) {
            // On failure the previous data stays in place and the view is refreshed anyway.
            e.printStackTrace();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Row views found once per layout and stored as its tag.
     */
    static class ViewHolder {

        TextView tvCode, tvTitle, tvPrice;
        View btnEdit, btnRemove, llItemBody;
        SwipeRevealLayout swipeLayout;
        CheckBox cbPick;


    }
}
