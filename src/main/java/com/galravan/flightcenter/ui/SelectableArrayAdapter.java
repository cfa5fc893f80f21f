package com.galravan.flightcenter.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * An ArrayAdapter whose items can be disabled one by one. A disabled item can't be picked and is
 * greyed out in the drop down list.
 */
public class SelectableArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Holds the disabled positions. A position that was never set reads false, so items are
     * enabled by default. Keys are positions, not items, so they don't move when items are
     * inserted or removed.
     */
    private final SparseBooleanArray disabled = new SparseBooleanArray();

    public SelectableArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public void setEnabled(int position, boolean enabled) {
        disabled.put(position, !enabled);
    }

    @Override
    public boolean isEnabled(int position) {
        return !disabled.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Set on every call, since a recycled row may come from an item in the other state.
        view.setAlpha(isEnabled(position) ? 1f : 0.4f);
        return view;
    }
}
