/*
 * Shows a dialog that asks for an export filename and, when offered, a mission elevation, then
 * passes both to an ExportListener when OK is pressed. Callers configure it through the setters
 * before it is shown: the listener, the splits to list, the starting elevation and the start
 * location. The elevation field appears only when an initial elevation was set. Its fetch button
 * starts an ElevationTask at the start location, and the result comes back through
 * receivedElevation. The OK button's enabled state follows the filename length. It is rechecked on
 * editor actions and on focus changes.
 */
package com.galravan.flightcenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galravan.flightcenter.cablecam.Split;
import com.galravan.flightcenter.client.ElevationTask;
import com.galravan.uav.data.Formatter;

import java.util.List;
import java.util.Locale;

public class ExportFragment extends DialogFragment implements ElevationTask.ElevationListener {
    /**
     * Argument key for the initial filename. When there are no arguments, the filename field
     * starts empty.
     */
    public static final String FILENAME_KEY = "FILENAME";


    private List<Split> splits;
    /**
     * Null means no elevation is offered: the elevation row is hidden and export receives null.
     * receivedElevation replaces it after a successful fetch.
     */
    private Float missionElevation;
    /**
     * Coordinates passed to ElevationTask. They stay 0 unless setStartLocation is called.
     */
    private double lat,lng;

    /**
     * Assigned only when missionElevation is non-null at dialog creation, and null otherwise.
     */
    private EditText elevationEdit;
    private EditText filenameEdit;
    private ExportListener exportListener;

    public interface ExportListener {
        void export(String path, Float elevation);
    }

    /**
     * The fragment passes itself as the listener, so the fetched value, or null on failure,
     * arrives in receivedElevation.
     */
    private void fetchElevation() {
        ElevationTask fetcher = new ElevationTask(lat,lng, this,getActivity().getApplicationContext());
        fetcher.execute();
    }

    /**
     * Lists each split as a numbered line with its duration and distance. For example, two splits
     * give a header "Mission will be split into 2 files:" followed by lines "1:  <time>
     * (<distance>)" and "2:  ...". With null, zero or one split, the text view is hidden instead.
     */
    private void updateSplits(TextView text) {
        if (splits != null && splits.size() > 1) {
            StringBuilder sb = new StringBuilder();
            int sn = 1;
            sb.append("Mission will be split into " + splits.size() + " files:\n");
            for (Split s : splits) {
                sb.append("\n   ");
                sb.append(sn++);
                sb.append(":  ");
                sb.append(Formatter.MILLIS.format(s.getTimeMillis()));
                sb.append(" (");
                sb.append(Formatter.DISTANCE.format(s.getDistanceMeters()));
                sb.append(")");
            }
            text.setText(sb.toString());
        } else {
            text.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View export = getActivity().getLayoutInflater().inflate(R.layout.fragment_export, null);
        builder.setView(export);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored or fetched elevation is the fallback. Typed text replaces it only
                // when an elevation was offered, which is also the only case where elevationEdit
                // exists. Text that does not parse leaves the fallback in place.
                Float elevation = missionElevation;
                if (elevation != null) {
                    try {
                        elevation = Float.parseFloat(elevationEdit.getText().toString());
                    } catch (NumberFormatException unused) {}
                }
                // exportListener is called without a null check, so setExportListener must have
                // been called before OK is pressed.
                exportListener.export(filenameEdit.getText().toString(), elevation);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExportFragment.this.dismiss();
            }
        });

        final AlertDialog ad = builder.create();
        Window window = ad.getWindow();
        // Clears the window's own background so that only the inflated layout's drawing shows.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        updateSplits((TextView) export.findViewById(R.id.split_text));
        // The elevation row and its fetch button are wired only when an elevation was supplied
        // before the dialog was built.
        if (missionElevation != null) {
            elevationEdit = export.findViewById(R.id.export_elevation_edit);
            // Formats to one decimal place in the default locale. For example, 123.456 shows as
            // "123.5".
            elevationEdit.setText(String.format(Locale.getDefault(),"%1.1f", missionElevation));
            export.findViewById(R.id.elevation_fetch_btn).setOnClickListener(v -> fetchElevation());
        } else {
            export.findViewById(R.id.elevation_edit).setVisibility(View.GONE);
        }

        filenameEdit = export.findViewById(R.id.export_filename_edit);
        // OK is enabled only for names longer than 3 characters: "abc" disables it and "abcd"
        // enables it. Returning false lets the default editor action still run.
        filenameEdit.setOnEditorActionListener((v, actionId, event) -> {
            String edittext = v.getText().toString();
            ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(edittext.length() > 3);
            return false;
        });
        Bundle args = getArguments();
        filenameEdit.setText(args != null ? args.getString(FILENAME_KEY, "") : "");
        // getButton can return null before the dialog is shown, so the length check runs only once
        // the button exists.
        filenameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            Button positiveBtn = ad.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveBtn != null) {
                positiveBtn.setEnabled(filenameEdit.getText().length() > 3);
            }
        });
        return ad;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is embedded rather than shown as a dialog, it inflates the layout
        // directly. In dialog mode the view comes from onCreateDialog.
        if (!getShowsDialog()) {
            return inflater.inflate(R.layout.fragment_export,container,false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void receivedElevation(Float elevation) {
        // Null means the fetch failed. The alert shown depends on isOnWifi: a failure message when
        // on Wi-Fi, and an offline message otherwise.
        if (elevation == null) {
            if (isOnWifi()) {
                UiUtils.showAlert(R.string.elevation_failed_title,R.string.elevation_failed_message, getActivity());
            } else {
                UiUtils.showAlert(R.string.not_online, R.string.need_wifi_elevation, getActivity());
            }
        } else {
            // Storing the value as well makes it the fallback used by OK if the field text later
            // fails to parse.
            elevationEdit.setText(String.format(Locale.getDefault(),"%1.1f", elevation));
            missionElevation = elevation;
        }
    }

    /**
     * Returns true only when there is an active network and its type is Wi-Fi. Mobile data and
     * other network types count as false.
     */
    public boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog decides then whether to
     * show the elevation field.
     */
    public void setElevation(Float missionElevation) {
        this.missionElevation = missionElevation;
    }

    public void setExportListener(ExportListener listener) { this.exportListener = listener; }

    /**
     * Only a list of more than one split is shown in the dialog.
     */
    public void setSplits(List<Split> splits) {
        this.splits = splits;
    }

    public void setStartLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }



}
