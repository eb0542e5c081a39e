package tech.ralrera.drblog.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: rows over the list it is given (kept by reference, not copied),
 * each row inflated from the layout given to the constructor.
 */
public abstract class GrandAdapter<T> extends BaseAdapter {
    private Context context;
    private List<T> mList;
    private int layout;

    public GrandAdapter(Context context, List<T> list, @LayoutRes int layout) {
        this.context = context;
        this.mList = list;
        this.layout = layout;
    }

    public View getLayout() {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<T> getmList() {
        return mList;
    }

    public void setmList(List<T> list) {
        this.mList = list;
    }

    public Context getContext() {
        return context;
    }
}
