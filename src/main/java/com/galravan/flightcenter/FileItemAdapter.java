/*
 * Adapts a list of FileItems into telemetry rows. Each row shows the item's name, date, size and
 * the note stored for its full path, plus an optional icon. Rows are recycled: the first time a
 * row view is inflated, its looked-up child views are cached in a ViewHolder kept in the view's
 * tag, and reused views read them back from there.
 */
package com.galravan.flightcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FileItemAdapter extends BaseFileItemAdapter
{


    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        public TextView name;
        public TextView date;
        public TextView size;
        public TextView note;
        public ImageView icon;
    }

    /**
     * @param iconResId drawable for each row's note button, or 0 to hide the button.
     */
    public FileItemAdapter(final Context context, final List<? extends FileItem> list, final int iconResId) {
        super(context, list,iconResId,R.layout.telemetry_item);
    }





    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileItem item = getItem(position);
        ViewHolder holder;
        View view;
        // A new row is inflated only when there is no view to recycle. Any recycled view must
        // carry a ViewHolder tag, which holds for views created by this method.
        if (convertView == null) {
            holder = new ViewHolder();
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.telemetry_item,parent,false);
            holder.name = (TextView) view.findViewById(R.id.telemetry_name);
            holder.date = (TextView) view.findViewById(R.id.telemetry_date);
            holder.size = (TextView) view.findViewById(R.id.telemetry_size);
            holder.note = view.findViewById(R.id.telemetry_note);
            holder.icon = view.findViewById(R.id.note_button);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        holder.name.setText(item.getName());
        holder.date.setText(item.getDateAsString());
        holder.size.setText(item.getSize());
        // The note is looked up by full path on every bind, so it reflects the latest saved note.
        holder.note.setText(NoteManager.getNoteFor(item.getFullPath(),getContext()));
        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without the icon
        // stay aligned.
        if (getIconResId() != 0) {
            holder.icon.setImageResource(getIconResId());
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        return view;
    }


}
