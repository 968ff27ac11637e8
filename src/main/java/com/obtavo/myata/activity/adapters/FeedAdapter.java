package com.obtavo.myata.activity.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter over one kind of row: the subclass gives the count, the items, a fresh row and
 * the binding; a row scrolled away is bound again to another position.
 */
public abstract class FeedAdapter extends BaseAdapter {

    public abstract int getItemsCount();

    public abstract Object getItemObject(int position);

    public abstract View newView();

    public abstract void bindView(View v, int position);

    @Override
    public int getCount() {
        return getItemsCount();
    }

    @Override
    public Object getItem(int position) {
        return getItemObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : newView();
        bindView(v, position);
        return v;
    }
}
