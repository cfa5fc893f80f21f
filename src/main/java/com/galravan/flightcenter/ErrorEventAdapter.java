/*
 * List adapter for error events. Each row shows a localized error text, the start and end times,
 * and the duration in brackets. The error text is found at runtime from a string resource name
 * carried by the event's error flag.
 */
package com.galravan.flightcenter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galravan.uav.data.Formatter;
import com.galravan.uav.data.yuneec.ErrorEvent;

import java.util.List;

public class ErrorEventAdapter extends ArrayAdapter<ErrorEvent> {

    private List<ErrorEvent> errorEvents;
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;

    public ErrorEventAdapter(Context context, int resource, List<ErrorEvent> errorEvents) {
        super(context, resource, errorEvents);
        this.errorEvents = errorEvents;
        this.context = context;
    }

    private void setText(int id, String text, View listItemView) {
        ((TextView) listItemView.findViewById(id)).setText(text);
    }

    /**
     * Looks up a string resource by name in this app's package, so the name must match a defined
     * string.
     */
    private String stringResourceByName(String aString) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(aString, "string", context.getPackageName());
        return resources.getString(resId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int pos, View listItemView, ViewGroup parent) {
        // Inflates only when no recycled view is given.
        if (null == listItemView) {
            listItemView = ((Activity) context).getLayoutInflater().inflate(R.layout.error_list_item,
                parent, false);
        }
        ErrorEvent errorEvent = errorEvents.get(pos);
        if (null != errorEvent) {
            setText(R.id.valErrorText, stringResourceByName(errorEvent.getErrorFlag()
                .getResourceName()), listItemView);
            setText(R.id.valErrorStartTime, Formatter.TIME.format(errorEvent.getStartTime()),
                listItemView);
            setText(R.id.valErrorEndTime, Formatter.TIME.format(errorEvent.getEndTime()),
                listItemView);
            // Duration is end time minus start time; for example, start 1000 and end 4500 give
            // 3500 before formatting.
            setText(R.id.valErrorDuration, "("
                + Formatter.MILLIS.format(errorEvent.getEndTime() - errorEvent.getStartTime()) + ")",
                listItemView);
        }

        return listItemView;
    }

} // end of class ErrorEventAdapter
