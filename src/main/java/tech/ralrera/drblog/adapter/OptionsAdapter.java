/*
 * Shows the options of one category and reloads them from the database on every
 * notifyDataSetChanged. The edit and remove buttons in the swipe panel hand the item to the
 * listener and then reload, so changes the listener has saved appear at once. A tap on the row
 * body flips the checkbox. The checkbox listener then updates picked and reports the pick. Because
 * picked is kept apart from the row views and the reload leaves it alone, ticks survive both view
 * reuse and reloads.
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
import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.Option;

/**
 * Options of one category, with swipe edit and remove buttons and a pick checkbox. Picks are
 * passed to the listener; only the picked ids are kept here, for the checkboxes.
 */
public class OptionsAdapter extends GrandAdapter<Option> {
    /**
     * Receives edit, remove and pick events; onClickEdit also receives this adapter.
     */
    OnSlideOptionClickListener onSlideOptionClickListener;
    /**
     * Its id chooses which reloaded options are kept.
     */
    Category category;
    /** Ids of the ticked rows, so that a reused row view shows its own item's tick. */
    private final Set<Integer> picked = new HashSet<>();

    public OptionsAdapter(Category category, Context context, List<Option> list, OnSlideOptionClickListener
                          onSlideOptionClickListener) {
        super(context, list, R.layout.item_options_list);
        this.onSlideOptionClickListener = onSlideOptionClickListener;
        this.category = category;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final ViewHolder holder = new ViewHolder();
        // A recycled view with no holder tag gets a fresh layout and a new holder, as if there
        // were no view.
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
        // The listeners are set again on every bind because each one captures the position the
        // view shows now.
        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.swipeLayout.close(true);
                onSlideOptionClickListener.onClickEdit(getItem(position), OptionsAdapter.this);
                // Reloads from the database right after the callback, so an option the listener
                // already changed or deleted is shown that way.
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
        // Setting the box here fires its change listener, so a tap on the body updates picked and
        // informs the listener just as a tap on the box does.
        viewHolder.llItemBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.cbPick.isChecked()) viewHolder.cbPick.setChecked(false);
                else
                    viewHolder.cbPick.setChecked(true);
            }
        });
        // The listener is taken off first so that restoring the saved tick on a reused view is not
        // reported as a pick, and does not run the old row's listener for the wrong position.
        viewHolder.cbPick.setOnCheckedChangeListener(null);
        // Ticks are looked up by item id, not position: an option with id 7 in picked shows ticked
        // wherever it appears after a reload.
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
        // reload options and keep only those of this category
        try {
            // getItems is passed the string stored under "id" in shared preferences; the result is
            // narrowed below.
            List<Option> categoryOptions = HelperFactory.getHelper().getOptionDAO().getItems(SharedPreferencesAPI.readString("id"));
            List<Option> temp = new ArrayList<>();
            // The loop reads this copy, so categoryOptions can be cleared and refilled in place.
            temp.addAll(categoryOptions);
            categoryOptions.clear();
            for (Option option : temp) {
                // Keeps an option only when its category_id equals this category's id as an int,
                // e.g. category 4 keeps options with category_id 4.
                if(option.getCategory_id()==category.getId().intValue()) categoryOptions.add(option);
            }
            // The filtered list becomes the adapter's data before the superclass refresh.
            setmList(categoryOptions);

        } catch (SQLException e) {
            // On an SQLException the previous list is kept and the view is still refreshed below.
            e.printStackTrace();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Row views looked up once per inflated layout and kept as its tag.
     */
    static class ViewHolder {

        TextView tvCode, tvTitle, tvPrice;
        View btnEdit, btnRemove, llItemBody;
        SwipeRevealLayout swipeLayout;
        CheckBox cbPick;
    }
}
