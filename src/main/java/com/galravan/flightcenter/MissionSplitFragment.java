/*
 * Lets the user pick a longest flight time with a seek bar and previews how the cable-cam mission
 * would be split into flights at that limit. The caller must hand over a CableCamParser before the
 * fragment is created, and may register a SplitUpdateListener. Each seek bar move asks the parser
 * for split points and the resulting splits, which are kept in splitPoints and splits and rendered
 * into the text view. OK passes the last computed split points to the listener and closes the
 * dialog, while Cancel only closes it.
 */
package com.galravan.flightcenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galravan.flightcenter.cablecam.CableCamParser;
import com.galravan.flightcenter.cablecam.Split;
import com.galravan.uav.data.Formatter;

import java.util.ArrayList;
import java.util.List;

public class MissionSplitFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "MissionSplitFragment";

    /**
     * Receives the chosen split points when the user confirms the dialog.
     */
    public interface SplitUpdateListener {
        void updateSplits(List<Integer> splitTimes);
    };

    private List<Split> splits = new ArrayList<Split>();

    private CableCamParser cableCamParser;
    private SeekBar splitSeek;
    private TextView splitText;
    private TextView splitTimeTextView;
    private SplitUpdateListener updateListener;
    private int minSplitTime;
    /**
     * Split points from the most recent seek bar change; it stays empty if the user confirms
     * without ever moving the bar.
     */
    private List<Integer> splitPoints = new ArrayList<>();

    private void setSplitText() {

        final StringBuilder sb = new StringBuilder();

        // A null list and a single split both mean the whole mission fits in one flight.
        if (splits == null || splits.size() <= 1) {
            sb.append("Mission will not be split");
        }
        else {
            sb.append("Mission will be split into " + splits.size() + " flights:\n");
            int i = 1;
            for (Split split : splits) {
                sb.append("\n   ").append(i++).append(":  ")
                        .append(Formatter.MILLIS.format(split.getTimeMillis()))
                        .append(" (")
                        .append(Formatter.DISTANCE.format(split.getDistanceMeters()))
                        .append(")");
            }
        }

        splitText.setText(sb.toString());
    }

    private void updateSplits() {
        if (updateListener != null) {
            // Sends whatever splitPoints the last onProgressChanged produced, so a bar that was
            // never moved sends an empty list.
            updateListener.updateSplits(splitPoints);
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework, after a rotation for example, the dialog has no parser to
        // preview splits with, so it closes.
        if (cableCamParser == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_mission_split, null);

        builder.setView(view)
                .setPositiveButton(R.string.ok, (dialog, id) -> updateSplits())
                .setNegativeButton(R.string.cancel, (dialog, id) -> dismiss());
        final Dialog dialog = builder.create();
        final Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setTitle(R.string.mission_spit_title);

        // Starts from an empty preview, so the text reads as unsplit until the bar is moved.
        splits.clear();
         splitText = view.findViewById(R.id.mission_split_list);

        setSplitText();

        int duration = cableCamParser.getDurationMillis();
        Log.i(TAG, "Mission duration " + duration);

        String timeText = Formatter.MILLIS.format(duration);

        ((TextView)view.findViewById(R.id.split_flight_time)).setText(timeText);

        // At least four minutes, rounded down to whole 30 second steps
        int defaultSplitMillis = Math.max(240000, duration / 8);
        // Example: a 50 minute mission (3,000,000 ms) gives 375,000 ms, rounded down to 360,000 ms
        // (six minutes); a 10 minute mission falls back to the 240,000 ms floor.
        minSplitTime = (defaultSplitMillis / 30000) * 30000;
        String minText = Formatter.MILLIS.format(minSplitTime);
        ((TextView)view.findViewById(R.id.split_min_time)).setText(minText);

        splitSeek = view.findViewById(R.id.split_time_seek);
        // Progress is an offset above minSplitTime, so the bar's left end means the minimum flight
        // time and its initial position means the full mission duration.
        splitSeek.setMax(duration - minSplitTime + 2);
        splitSeek.setProgress(duration - minSplitTime);
        // The listener is attached after setProgress, so the initial position triggers no split
        // calculation.
        splitSeek.setOnSeekBarChangeListener(this);

        splitTimeTextView = ((TextView)view.findViewById(R.id.split_time));

        return dialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Maps the bar offset back to an absolute flight time limit in milliseconds.
        int timeMillis = minSplitTime + progress;

        splitTimeTextView.setText(Formatter.MILLIS.format(timeMillis));

        // Recomputed on every change, so the preview and the points later sent on OK always come
        // from the same time limit.
        splitPoints = cableCamParser.calculateSplitPoints(timeMillis);
        splits = cableCamParser.getSplits(splitPoints);
        setSplitText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setCableCamParser(CableCamParser cableCamParser) {
        this.cableCamParser = cableCamParser;
    }

    public void setSplitUpdateListener(SplitUpdateListener listener) {
        this.updateListener = listener;
    }
}
