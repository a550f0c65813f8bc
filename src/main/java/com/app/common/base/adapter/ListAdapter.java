/*
 * Abstract base for list adapters backed by a caller-owned List of models, kept by reference
 * rather than copied. Subclasses supply getView using the inflater built once from the context,
 * and a null list counts as empty.
 */
package com.app.common.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * @param <ListItem> Model for a list item.
 */
public abstract class ListAdapter<ListItem> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<ListItem> items;

    public ListAdapter(Context context, List<ListItem> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public ListItem getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return (position < getCount() && position >= 0 && items != null) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
