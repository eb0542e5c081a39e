/*
 * Binds the current user's finance cards to swipeable rows showing code, name and balance, with
 * edit and remove buttons and a clickable body that report to an OnSlideOptionClickListener. After
 * an edit or a remove, it reloads the cards from the finance card DAO for the user id stored in
 * shared preferences under "id" and refreshes the list.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.sql.SQLException;
import java.util.List;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.OnSlideOptionClickListener;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.model.FinanceCard;

public class FinanceCardAdapter extends GrandAdapter<FinanceCard> {
    OnSlideOptionClickListener onSlideOptionClickListener;

    public FinanceCardAdapter(Context context, List<FinanceCard> list,
                              OnSlideOptionClickListener onSlideOptionClickListener) {
        super(context, list, R.layout.item_cards_list);
        this.onSlideOptionClickListener = onSlideOptionClickListener;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Rows use OptionsAdapter.ViewHolder rather than the nested class below, so the tag set
        // here and the cast that reads it must both use that type.
        final OptionsAdapter.ViewHolder mViewHolder = new OptionsAdapter.ViewHolder();
        if (v == null || (convertView.getTag() == null)) {
            v = getLayout();
            mViewHolder.tvCode = (TextView) v.findViewById(R.id.tvCode);
            mViewHolder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            mViewHolder.tvPrice = (TextView) v.findViewById(R.id.tvPrice);
            mViewHolder.btnEdit = v.findViewById(R.id.btnEdit);
            mViewHolder.btnRemove = v.findViewById(R.id.btnRemove);
            mViewHolder.swipeLayout = (SwipeRevealLayout) v.findViewById(R.id.swipeLayout);
            mViewHolder.llItemBody = v.findViewById(R.id.llItemBody);
            v.setTag(mViewHolder);
        }


        final OptionsAdapter.ViewHolder viewHolder = (OptionsAdapter.ViewHolder) v.getTag();
        viewHolder.tvCode.setText(getItem(position).getCode());
        viewHolder.tvTitle.setText(getItem(position).getName());
        // The balance is turned into text by concatenation with a trailing space. For example, a
        // balance of 150 shows as "150.0 ".
        viewHolder.tvPrice.setText(getItem(position).getBalance()+" ");
        // The handlers close the swipe first, then call the listener, then reload; each calls
        // getItem(position) at click time, so it acts on the item at that position then.
        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.swipeLayout.close(true);
                onSlideOptionClickListener.onClickEdit(getItem(position), FinanceCardAdapter.this);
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

        // Tapping the row body only reports the item; it neither closes the swipe nor reloads.
        viewHolder.llItemBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSlideOptionClickListener.onItemClick(getItem(position));
            }
        });
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            setmList(HelperFactory.getHelper().getFinanceCardDAO()
                    .getItems(SharedPreferencesAPI.readString("id")));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        super.notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvCode;
        TextView tvTitle;
        TextView tvPrice;
        SwipeRevealLayout swipeLayout;
        View btnRemove;
        View btnEdit;
        View llItemBody;

    }
}
