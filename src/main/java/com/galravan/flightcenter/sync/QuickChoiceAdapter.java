/*
 * Shows each CheckableChoice as a text label with a checkbox, in both the closed view and the
 * drop-down view. Ticking a box writes the new state into the backing item. The
 * ChoiceChangeListener is notified only when that state actually changed. Row 0 acts as a header:
 * its checkbox is hidden and changes to it are ignored.
 */
package com.galravan.flightcenter.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galravan.flightcenter.R;

import java.util.ArrayList;
import java.util.List;

public class QuickChoiceAdapter extends ArrayAdapter<CheckableChoice> {
    private static final String TAG = "QuickChoiceAdapter";

    private Context mContext;
    private ChoiceChangeListener listener;
    /**
     * The same list object the adapter was built with; the constructor's cast requires it to be an
     * ArrayList.
     */
    private ArrayList<CheckableChoice> listState;
    /**
     * Raised while getCustomView copies stored state onto a checkbox, so the listener doesn't
     * treat that binding as a user click.
     */
    private boolean isFromView = false;

    public QuickChoiceAdapter(Context context, int resource, List<CheckableChoice> list, ChoiceChangeListener choiceChangeListener) {
        super(context, resource, list);
        mContext = context;
        listener = choiceChangeListener;
        listState = (ArrayList<CheckableChoice>) list;
    }

    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflator = LayoutInflater.from(mContext);
            convertView = layoutInflator.inflate(R.layout.checkable_item, null);
            holder = new ViewHolder();
            holder.mTextView = (TextView) convertView.findViewById(R.id.text);
            holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // The listener is attached once per inflated view and kept when the view is recycled
            // for another row, so it can't capture a position and reads the tag instead.
            holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag holds the position the (possibly recycled) view currently shows
                    int getPosition = (Integer) buttonView.getTag();
                    // Ignores the header row and changes made during binding; the item and
                    // listener are touched only when the state really changed.
                    if (getPosition > 0 && !isFromView) {
                        if (getItem(getPosition).isSelected() != isChecked) {
                            getItem(getPosition).setSelected(isChecked);
                            if (listener != null) {
                                listener.choiceChanged();
                            }
                        }
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTextView.setText(listState.get(position).getTitle());
        // Set before setChecked, so that if the listener fires it reads this row's position.
        holder.mCheckBox.setTag(position);
        // A recycled view may flip its box here, which without the flag would fire the listener
        // and change another row's data.
        isFromView = true;
        holder.mCheckBox.setChecked(listState.get(position).isSelected());
        isFromView = false;
        if (position == 0) {
            holder.mCheckBox.setVisibility(View.INVISIBLE);
        } else {
            holder.mCheckBox.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public interface ChoiceChangeListener {
        void choiceChanged();
    }

    private class ViewHolder {
        private TextView mTextView;
        private CheckBox mCheckBox;
    }
}
