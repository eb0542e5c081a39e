/*
 * Shows the items of a made outlay as rows with an editable count, a sum and a swipe delete
 * button, and writes each change straight to the database. Typing a count parses it, stores it on
 * the item, updates the row through the DAO, refreshes the sum text and calls onChangedData.
 * Delete removes the record through the DAO, reports it to SyncHelper as deleted, takes it out of
 * the list and calls onChangedDataList. Each row view keeps its current count watcher in its
 * holder, so that rebinding can detach it first.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.sql.SQLException;
import java.util.List;

import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.OnChangeOptions;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.model.MakedOutlayOption;
import tech.ralrera.drblog.synchronyzation.SyncHelper;

public class MakedOutlayOptionsAdapter extends GrandAdapter<MakedOutlayOption> {

    /**
     * Told about count edits through onChangedData and about deletions through onChangedDataList.
     */
    OnChangeOptions onChangeOptions;
    /**
     * The same list object that is handed to the superclass, so removing from it on delete changes
     * the adapter's data.
     */
    List<MakedOutlayOption> list;
    public MakedOutlayOptionsAdapter(Context context, List<MakedOutlayOption> list, OnChangeOptions onChangeOptions) {
        super(context, list, R.layout.item_maked_options_list);
        this.onChangeOptions = onChangeOptions;
        this.list = list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final ViewHolder holder = new ViewHolder();
        // A recycled view without a holder tag is handled like no view: a fresh layout is built,
        // its views are looked up once and the holder is stored as its tag.
        if (view == null || convertView.getTag() == null) {
            view = getLayout();
            holder.tvTitle = view.findViewById(R.id.tvTitle);
            holder.etCount = view.findViewById(R.id.etCount);
            holder.tvSum = view.findViewById(R.id.tvSum);
            holder.btnDelete = view.findViewById(R.id.btnDelete);
            holder.swipeLayout = view.findViewById(R.id.swipeLayout);
            view.setTag(holder);
        }
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The watcher must be detached before the setText calls below: it captured the position of
        // the row this view showed before, so leaving it on would write this row's count into that
        // other item and update it in the database.
        viewHolder.etCount.removeTextChangedListener(viewHolder.countWatcher);
        // A NullPointerException while reading the item is printed, and the row keeps whatever
        // texts were set before it.
        try{
        String name = null;
          // The title comes from the linked option when there is one, otherwise from the item's
          // own name. A null or empty name leaves the row's texts empty.
          if(getItem(position).getOption()!= null) name = getItem(position).getOption().getTitle();
            else name = getItem(position).getName();
        if(name != null && !name.equals("")) {
            viewHolder.tvTitle.setText(name);
            viewHolder.etCount.setText(getItem(position).getCount() + "");
            viewHolder.tvSum.setText(getItem(position).getAmount() + "");
        } else {
            viewHolder.tvTitle.setText("");
            viewHolder.etCount.setText("");
            viewHolder.tvSum.setText("");
        } } catch (NullPointerException e){
            e.printStackTrace();
        }
        // The new watcher is kept in the holder so the next bind of this view can remove it.
        viewHolder.etCount.addTextChangedListener(viewHolder.countWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, and so is text that Integer.parseInt refuses, such as a
                // lone sign or a number beyond int range.
                if(s.length() > 0) {
                    try {
                        getItem(position).setCount(Integer.parseInt(s.toString()));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // The database update runs only after a successful parse; an SQLException is
                    // printed, and the sum and callback below still run.
                    try {
                        HelperFactory.getHelper().getMakedOutlayOptionDAO().update(getItem(position));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // The sum is read back from the item after the new count is set on it, so a
                    // count of 3 shows whatever getAmount returns for 3.
                    viewHolder.tvSum.setText(getItem(position).getAmount() + "");
                    onChangeOptions.onChangedData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The revealed panel is closed with animation before the item goes away.
                viewHolder.swipeLayout.close(true);
                try {
                    // The item is held in m so it can still be passed to SyncHelper after the DAO
                    // delete.
                    MakedOutlayOption m = getItem(position);
                    HelperFactory.getHelper().getMakedOutlayOptionDAO().delete(getItem(position));
                    SyncHelper.synchronizationProcedureHistoriesType1(MakedOutlayOptionsAdapter.this.getContext(), m, Constants.ITEM_STATE_DELETED);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // If the DAO delete or the sync call throws an SQLException, the item is still
                // removed from the list and the callback still runs; this method itself does not
                // call notifyDataSetChanged.
                list.remove(getItem(position));
                onChangeOptions.onChangedDataList();
            }
        });
        return view;
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Row views plus the count watcher currently attached to etCount.
     */
    static class ViewHolder {

        TextView tvTitle, tvSum;
        EditText etCount;
        SwipeRevealLayout swipeLayout;
        View btnDelete;
        TextWatcher countWatcher;

    }
}
