/*
 * Shows a dialog without a title that holds two spinners, one for the map tile source and one for
 * the display units, whose positions are the ordinals of the TileSource and DisplayUnits enums.
 * Each selection is saved at once through Settings, and the done button only dismisses the dialog.
 * Tapping the general heading repeatedly turns on debug mode for the process. Debug mode reveals a
 * button that dumps logcat to a file and tries to open it.
 */
package com.galravan.flightcenter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.uav.data.DisplayUnits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * General settings - map style and display units
 */
public class SettingsFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    private Spinner mapSpinner;
    private Spinner unitSpinner;
    /**
     * Counts heading taps; with the post-increment test below, taps one to six see 0 through 5,
     * and the seventh sees 6 and enables debug mode.
     */
    private int generalClicked = 0;

    /**
     * Called when the done button is pressed
     */
    private void closeDialog() {
        dismiss();
    }

    private void showLogs() {
        File file = new File(FileUtils.getHomeDir(), "logs.txt");
        try {
            // The -d flag dumps the current log buffer and exits, so the read loop ends at the end
            // of the stream.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n");
            }
            // FileWriter without append replaces any logs.txt left from an earlier dump.
            Writer writer = new FileWriter(file);
            writer.write(log.toString());
            writer.close();

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(file), "text/text");
            // This names a fixed browser activity; if that activity is not installed, or Android 7
            // and later refuse to pass a file address to another app, the alert below says where
            // the log was saved.
            i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
        } catch (IOException e) {
            UiUtils.showAlert(R.string.log_error, "Cannot save log file " + file.getAbsolutePath(), getActivity());
        } catch (ActivityNotFoundException | FileUriExposedException e) {
            UiUtils.showAlert(R.string.log_error, "Log saved as " + file.getAbsolutePath(), getActivity());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
                final Dialog dialog = super.onCreateDialog(savedInstanceState);
                // The feature is requested before any content is set, which Android requires for
                // window features.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                return dialog;
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                final View root = inflater.inflate(R.layout.fragment_settings, container, false);

                mapSpinner = root.findViewById(R.id.settings_map_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(root.getContext(),
                R.array.map_styles, R.layout.spinner_settings);

        adapter.setDropDownViewResource(R.layout.spinner_settings);
        mapSpinner.setAdapter(adapter);
        TileSource tileSource = Settings.getTileSource(root.getContext());
        // Selecting by ordinal relies on the map_styles array listing its entries in TileSource
        // constant order; the same holds for the units array and DisplayUnits.
        mapSpinner.setSelection(tileSource.ordinal());

        unitSpinner = root.findViewById(R.id.settings_units_spinner);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(root.getContext(),
                R.array.units, R.layout.spinner_settings);

        adapter2.setDropDownViewResource(R.layout.spinner_settings);
        unitSpinner.setAdapter(adapter2);
        DisplayUnits units = Settings.getDisplayUnits(root.getContext());
        unitSpinner.setSelection(units.ordinal());


        // The listeners are attached after the stored values are selected, so any callback for the
        // initial selection writes back the value just read.
        mapSpinner.setOnItemSelectedListener(this);
        unitSpinner.setOnItemSelectedListener(this);

        final TextView generalHeading = root.findViewById(R.id.general_heading);
        final View logsButton = root.findViewById(R.id.logs_button);
        logsButton.setOnClickListener(v->showLogs());
        if (Settings.getDebugMode()) {
            generalHeading.setText(R.string.debug_mode);
            logsButton.setVisibility(View.VISIBLE);
        } else {
            logsButton.setVisibility(View.GONE);
            // Repeated clicks on the heading switch on debug mode
            generalHeading.setOnClickListener(v -> {
                // Once debug mode is on, further taps do nothing.
                if (Settings.getDebugMode()) {
                    return;
                }
                if (generalClicked++ > 5) {
                    Settings.setDebugMode(true);
                    ((TextView)v).setText(R.string.debug_mode);
                    logsButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), R.string.debug_enabled, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // set up close dialog listener
                final Button doneButton = root.findViewById(R.id.done_button);
                doneButton.setOnClickListener(view -> closeDialog());
                return root;
        }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mapSpinner) {
            // The position indexes values() directly; for example, position 1 stores the second
            // TileSource constant.
            Settings.setTileSource(TileSource.values()[position], view.getContext());
        }
        if (parent == unitSpinner) {
            Settings.setDisplayUnits(DisplayUnits.values()[position], view.getContext());
        }
    }

    /**
     * Nothing to do here, so the stored value is left as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
