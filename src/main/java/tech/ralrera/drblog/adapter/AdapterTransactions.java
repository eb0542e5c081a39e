/*
 * Binds finance transactions to list rows. Each row shows the date, sum and comment, shows or
 * hides the source and target card blocks, and picks an arrow icon and an operation label by
 * transaction type. Row widgets are looked up once per new view and kept in a ViewHolder stored as
 * the view's tag, so later binds of a reused view skip the lookups.
 */
package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.model.FinanceTransactions;

public class AdapterTransactions extends GrandAdapter<FinanceTransactions> {


    public AdapterTransactions(Context context, List<FinanceTransactions> list) {
        super(context, list,
                R.layout.item_finance_transaaction);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder mViewHolder = new ViewHolder();
        // A view is built afresh when none is offered or when the offered one carries no holder
        // tag; otherwise the holder from its tag is reused and the holder created above is left
        // unfilled.
        if (v == null || (convertView.getTag() == null)) {
            v = getLayout();
            mViewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
            mViewHolder.tvFrom = (TextView) v.findViewById(R.id.tvFrom);
            mViewHolder.tvTo = (TextView) v.findViewById(R.id.tvTo);
            mViewHolder.tvSum = (TextView) v.findViewById(R.id.tvSum);
            mViewHolder.tvComment = (TextView) v.findViewById(R.id.tvComment);
            mViewHolder.ivType = (ImageView) v.findViewById(R.id.ivType);
            mViewHolder.fromCard = v.findViewById(R.id.fromCard);
            mViewHolder.toCard = v.findViewById(R.id.toCard);
            mViewHolder.tvOperation = (TextView) v.findViewById(R.id.tvOperation);
            v.setTag(mViewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        viewHolder.tvDate.setText(getItem(position).getDateString());

        // A null card string hides the whole card block; the else branch sets it visible again
        // because a reused view may still be hidden from an earlier item.
        if (getItem(position).getFromCardString() == null) {
            viewHolder.fromCard.setVisibility(View.GONE);
        } else {
            viewHolder.fromCard.setVisibility(View.VISIBLE);
            viewHolder.tvFrom.setText(getItem(position).getFromCardString());
        }
        if (getItem(position).getToCardString() == null) {
            viewHolder.toCard.setVisibility(View.GONE);
        } else {
            viewHolder.toCard.setVisibility(View.VISIBLE);
            viewHolder.tvTo.setText(getItem(position).getToCardString());
        }
        viewHolder.tvSum.setText(getItem(position).getSumString());
        viewHolder.tvComment.setText(getItem(position).getCommentString());
        // Types are compared with == against the Constants values; the transfer icon differs from
        // the outgoing one while the label text is shared.
        if (getItem(position).getType() == Constants.TYPE_INCOME) {
            viewHolder.ivType.setImageResource(R.drawable.finance_list_green_arrow);
            viewHolder.tvOperation.setText("Зачислено");
        } else if (getItem(position).getType() == Constants.TYPE_OUTGOING) {
            viewHolder.ivType.setImageResource(R.drawable.finance_list_red_arrow);
            viewHolder.tvOperation.setText("Списано");
        } else if (getItem(position).getType() == Constants.TYPE_TRANSFER) {
            viewHolder.ivType.setImageResource(R.drawable.finance_list_left_right_arrow);
            viewHolder.tvOperation.setText("Списано");
        }
        return v;
    }

    static class ViewHolder {
        TextView tvDate;
        TextView tvFrom;
        TextView tvTo;
        TextView tvSum;
        TextView tvComment;
        ImageView ivType;
        View toCard;
        View fromCard;
        TextView tvOperation;
    }
}
