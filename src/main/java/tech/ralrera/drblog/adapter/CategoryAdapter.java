/*
 * Binds the current user's categories to swipeable rows with edit and remove buttons, a clickable
 * body and a pick checkbox, passing each action to an OnSlideOptionClickListener. Ticks are kept
 * by category id in the picked set, not in the views. After an edit or a remove, the adapter
 * reloads its list from the category DAO for the user id stored in shared preferences, then
 * refreshes the rows.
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
import tech.ralrera.drblog.model.Category;

public class CategoryAdapter extends GrandAdapter<Category> {
    OnSlideOptionClickListener onSlideOptionClickListener;
    /** Ids of the ticked rows, so that a reused row view shows its own item's tick. */
    private final Set<Integer> picked = new HashSet<>();

    public CategoryAdapter(Context context, List<Category> list,
                           OnSlideOptionClickListener onSlideOptionClickListener) {
        super(context, list, R.layout.item_category_list);
        this.onSlideOptionClickListener = onSlideOptionClickListener;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder mViewHolder = new ViewHolder();
        if (v == null || (convertView.getTag() == null)) {
            v = getLayout();
            mViewHolder.tvCode = (TextView) v.findViewById(R.id.tvCode);
            mViewHolder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            mViewHolder.btnEdit = v.findViewById(R.id.btnEdit);
            mViewHolder.btnRemove = v.findViewById(R.id.btnRemove);
            mViewHolder.swipeLayout = (SwipeRevealLayout) v.findViewById(R.id.swipeLayout);
            mViewHolder.llItemBody = v.findViewById(R.id.llItemBody);
            mViewHolder.cbPick = (CheckBox) v.findViewById(R.id.cbPick);
            v.setTag(mViewHolder);
        }


        final ViewHolder viewHolder = (ViewHolder) v.getTag();
        viewHolder.tvTitle.setText(getItem(position).getTitle());
        viewHolder.tvCode.setText(getItem(position).getCode());
        // Listeners are created anew on each bind and call getItem(position) only when clicked, so
        // they act on whatever item sits at that position at click time.
        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.swipeLayout.close(true);
                onSlideOptionClickListener.onClickEdit(getItem(position), CategoryAdapter.this);
                // Runs after the listener returns, so the reload sees any change the listener made
                // to the database.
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
        viewHolder.llItemBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSlideOptionClickListener.onItemClick(getItem(position));
            }
        });
        // The old listener is detached first so that setChecked, restoring this item's tick on a
        // possibly reused checkbox, does not run the previous binding's listener and change picked
        // or call onCheckedChangeListener.
        viewHolder.cbPick.setOnCheckedChangeListener(null);
        viewHolder.cbPick.setChecked(picked.contains(getItem(position).getId()));
        viewHolder.cbPick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For example, ticking the category with id 7 adds 7 to picked, and any later bind
                // of that category shows it ticked, whichever view it lands in.
                if (isChecked) picked.add(getItem(position).getId());
                else picked.remove(getItem(position).getId());
                onSlideOptionClickListener.onCheckedChangeListener(isChecked, getItem(position));
            }
        });
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            // On SQLException the current list stays in place and the rows are still refreshed by
            // the super call.
            setmList(HelperFactory.getHelper().getCategoryDao().getItems(SharedPreferencesAPI.readString("id")));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        super.notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvCode;
        TextView tvTitle;
        View btnEdit;
        View btnRemove;
        SwipeRevealLayout swipeLayout;
        View llItemBody;
        CheckBox cbPick;
    }
}
