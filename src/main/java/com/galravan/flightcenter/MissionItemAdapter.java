package com.galravan.flightcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * An adapter displaying mission files and their notes.
 */
public class MissionItemAdapter extends BaseFileItemAdapter {

    /**
     * Stored in the row's tag so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        public TextView name;
        public TextView note;
        public ImageView icon;
    }

    public MissionItemAdapter(Context context, List<? extends FileItem> items, int iconResId) {
        super(context, items, iconResId, R.layout.mission_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileItem item = getItem(position);
        ViewHolder viewHolder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.mission_item, parent, false);
            viewHolder.name = convertView.findViewById(R.id.telemetry_name);
            viewHolder.note = convertView.findViewById(R.id.telemetry_note);
            viewHolder.icon = convertView.findViewById(R.id.note_button);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the data from the data object via the viewHolder object
        viewHolder.name.setText(item.getName());
        // The note is looked up by full path on every bind, on the UI thread that calls getView.
        viewHolder.note.setText(NoteManager.getNoteFor(item.getFullPath(), getContext()));

        // A resource id of 0 means no icon. INVISIBLE rather than GONE keeps the icon's layout
        // space.
        if (getIconResId() != 0) {
            viewHolder.icon.setImageResource(getIconResId());
            viewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.icon.setVisibility(View.INVISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
