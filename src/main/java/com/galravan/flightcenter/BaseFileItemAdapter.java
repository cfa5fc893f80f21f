package com.galravan.flightcenter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base of the file list adapters: holds the files and the icon shown on each row's note button.
 * Subclasses build the rows in getView.
 */
public class BaseFileItemAdapter extends ArrayAdapter<FileItem> {

    private final int iconResId;

    /**
     * @param iconResId drawable for each row's note button, or 0 to hide the button.
     * @param layoutRes the row layout.
     */
    public BaseFileItemAdapter(Context context, List<? extends FileItem> items, int iconResId, int layoutRes) {
        // The adapter only reads items, so a list of any subtype is used as is.
        super(context, layoutRes, (List<FileItem>) items);
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }
}
