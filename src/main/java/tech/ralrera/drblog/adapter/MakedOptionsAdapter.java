/*
 * Binds performed options to swipeable rows with a title, an editable count and a sum. Editing the
 * count writes the new value to the item, saves it through the maked option DAO, refreshes the sum
 * and tells OnChangeOptions. The delete button removes the item from the database, records the
 * deletion for synchronization, drops it from the list held here and reports the changed list.
 * Each row's count watcher is stored in its ViewHolder so that a rebind can detach it before
 * touching the text.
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
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.synchronyzation.SyncHelper;

public class MakedOptionsAdapter extends GrandAdapter<MakedOption> {
    OnChangeOptions onChangeOptions;
    /**
     * Deleted items are removed from this list, which is the same list passed to the constructor
     * and to super.
     */
    List<MakedOption> list;
    public MakedOptionsAdapter(Context context, List<MakedOption> list, OnChangeOptions onChangeOptions) {
        super(context, list, R.layout.item_maked_options_list);
        this.onChangeOptions = onChangeOptions;
        this.list = list;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder mViewHolder = new ViewHolder();
        if (v == null || (convertView.getTag() == null)) {
            v = getLayout();
            mViewHolder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            mViewHolder.etCount = (EditText) v.findViewById(R.id.etCount);
            mViewHolder.tvSum = (TextView) v.findViewById(R.id.tvSum);
            mViewHolder.btnDelete = v.findViewById(R.id.btnDelete);
            mViewHolder.swipeLayout = (SwipeRevealLayout) v.findViewById(R.id.swipeLayout);
            v.setTag(mViewHolder);
        }



        final ViewHolder viewHolder = (ViewHolder) v.getTag();
        // Detaching first matters: the setText calls below would otherwise fire the watcher of the
        // item this view showed before, writing the new row's count into that item and saving it.
        viewHolder.etCount.removeTextChangedListener(viewHolder.countWatcher);
        try {
            // The title comes from the linked option if there is one, otherwise from the item's
            // name. A null or empty title leaves title, count and sum empty for this row.
            String tvTitleText = null;
            if (getItem(position).getOption() != null){
                tvTitleText = getItem(position).getOption().getTitle();
            }else {
                tvTitleText = getItem(position).getName();
            }
            if (tvTitleText != null && !tvTitleText.equals("")){
                viewHolder.tvTitle.setText(tvTitleText);
                viewHolder.etCount.setText(""+getItem(position).getCount());
                viewHolder.tvSum.setText(""+getItem(position).getAmount());
            } else {
                viewHolder.tvTitle.setText("");
                viewHolder.etCount.setText("");
                viewHolder.tvSum.setText("");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The watcher is stored in countWatcher at the moment it is attached, and the removal at
        // the top of the next bind relies on that.
        viewHolder.etCount.addTextChangedListener(viewHolder.countWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is ignored, and so is text that parseInt refuses, such as a lone sign
                // or a number beyond int range.
                if (s.length()>0){
                    try {
                        getItem(position).setCount(Integer.parseInt(s.toString()));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    try {
                        HelperFactory.getHelper().getMakedOptionDAO().update(getItem(position));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    viewHolder.tvSum.setText(""+getItem(position).getAmount());
                    // Only a successful parse reaches the save, the sum refresh and this callback;
                    // an SQLException on update is printed and the rest still runs.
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
                viewHolder.swipeLayout.close(true);
                try {
                    // The deleted item itself goes to synchronizationProcedureHistories, with
                    // ITEM_STATE_DELETED, so a delete queued offline keeps its user.
                    MakedOption makedOption = getItem(position);
                    HelperFactory.getHelper().getMakedOptionDAO().delete(makedOption);
                    SyncHelper.synchronizationProcedureHistories(getContext(), makedOption, Constants.ITEM_STATE_DELETED);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // This runs after the try block, so the item leaves the list and the callback
                // fires even when the database delete throws an SQLException.
                list.remove(getItem(position));
                onChangeOptions.onChangedDataList();
            }
        });
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvTitle;
        EditText etCount;
        TextView tvSum;
        SwipeRevealLayout swipeLayout;
        View btnDelete;
        TextWatcher countWatcher;
    }
}
