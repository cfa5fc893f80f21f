/*
 * Shows a dialog for editing a waypoint's straighten flag and where the flight path is split. The
 * caller passes in a WaypointFeatureEdit through setFeatureEdit and the current state through
 * setFeatures before the dialog is shown; without a WaypointFeatureEdit, onCreate closes it.
 * onCreateDialog reads the split points, lists the resulting segments coloured against lastIndex,
 * and builds a spinner whose choices rebuild that preview from a copy of the points. Only the OK
 * button sends anything back, through applyChange, and only when the straighten state or the split
 * choice has changed.
 */
package com.galravan.flightcenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.galravan.flightcenter.cablecam.Split;
import com.galravan.flightcenter.cablecam.SplitChoice;
import com.galravan.flightcenter.ui.SelectableArrayAdapter;
import com.galravan.uav.data.Formatter;

import java.util.ArrayList;
import java.util.List;

public class WaypointFragment extends DialogFragment {

    private static final String TAG = "WaypointFragment";

    /**
     * Supplies the current split points, turns any list of split points into timed segments for
     * the preview, and receives the final edit.
     */
    public interface WaypointFeatureEdit {
        List<Integer> splitPoints();
        List<Split> getSplits(List<Integer> splits);
        void applyChange(boolean straight, SplitChoice splitChoice);
    }

    private WaypointFeatureEdit featureEdit;
    private IndeterminateCheckBox straightenCheck;
    private TextView splitsText;
    /**
     * hasSplitBefore and hasSplitAfter are set by displaySplits and read by setupSplitSpinner; the
     * other flags are copied in by setFeatures.
     */
    private boolean hasSplitBefore, hasSplitAfter, isIdentical, isStraight, editSplits, isSplit;
    /**
     * Split points read in onCreateDialog; processSplitChoice copies them, so each spinner choice
     * starts again from these rather than building on the previous choice.
     */
    private List<Integer> splits;
    private int lastIndex;
    private SplitChoice splitChoice = SplitChoice.NONE;

    public WaypointFragment() {
    }

    /**
     * Inserts start after every entry not larger than it, so an ascending list stays ascending,
     * and returns its position; for [3, 8] and 5 the loop stops at 1, giving [3, 5, 8], and a
     * duplicate 5 in [3, 5] lands at 2.
     */
    private int addSplit(List<Integer> splits, int start) {
        int index = 0;

        while ((index < splits.size()) && (splits.get(index) <= start)) {
            index++;
        }

        splits.add(index, start);

        return index;
    }

    /**
     * Turns split points into segments through featureEdit and writes one numbered line per
     * segment with its time and distance, setting the before and after flags along the way.
     */
    private void displaySplits(List<Integer> splits) {
        List<Split> splitList = featureEdit.getSplits(splits);

        int count = 1;
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        for (Split split : splitList) {
            if (ssb.length() > 0) {
                ssb.append("\n");
            }

            ssb.append(Integer.toString(count++)).append(":  ");

            int colour = Color.WHITE;

            if (split.getEndIndex() < lastIndex) {
                hasSplitBefore = true;
            }

            if (split.getStartIndex() > lastIndex) {
                hasSplitAfter = true;
            }

            // With lastIndex 4, a segment from 4 to 7 is yellow, one from 2 to 6 is cyan, and one
            // from 0 to 2 stays white and marks a split before.
            if ((split.getStartIndex() == lastIndex) || (split.getEndIndex() == lastIndex)) {
                colour = Color.YELLOW;
            } else if ((split.getStartIndex() < lastIndex) && (split.getEndIndex() > lastIndex)) {
                colour = Color.CYAN;
            }

            String text = Formatter.MILLIS.format(split.getTimeMillis()) + " (" + Formatter.DISTANCE.format(split.getDistanceMeters()) + ")";

            int start = ssb.length();
            ssb.append(text);
            // The span covers only the time and distance text, and its exclusive bounds keep the
            // newline and number appended next uncoloured.
            ssb.setSpan(new ForegroundColorSpan(colour), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        splitsText.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework, after a rotation for example, the dialog has no mission to
        // edit, so it closes.
        if (featureEdit == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_waypoint_features, null);

        builder.setView(view);

        // Apply changes and close popup
        builder.setPositiveButton(R.string.ok, (dialog, button) -> updateWaypoint())
                .setNegativeButton(R.string.cancel, (dialog, button) -> WaypointFragment.this.dismiss());

        Dialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setTitle(R.string.waypoint_feature_title);

        straightenCheck = view.findViewById(R.id.waypoint_straighten_check);
        straightenCheck.setState(isIdentical ? isStraight : null);

        splitsText = view.findViewById(R.id.waypoint_split_text);

        splits = featureEdit.splitPoints();

        // Must run before setupSplitSpinner, because it sets the flags that decide which spinner
        // items are enabled.
        displaySplits(splits);

        setupSplitSpinner(view);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // When onCreate has turned dialog mode off, the layout is inflated as a plain view;
        // otherwise the content comes from onCreateDialog.
        if (!getShowsDialog()) {
            view = inflater.inflate(R.layout.fragment_waypoint_features, container, false);
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    /**
     * Records the choice for updateWaypoint and previews its effect on a copy of the split points,
     * leaving this.splits unchanged.
     */
    private void processSplitChoice(SplitChoice splitChoice) {
        this.splitChoice = splitChoice;

        List<Integer> splits = new ArrayList<>(this.splits);

        Log.i(TAG, "Splits are " + stringList(splits));

        int splitIndex = lastIndex;

        switch (splitChoice) {
            case NONE:
                break;
            case SPLIT_HERE:
                if (splits.isEmpty()) {
                    // Splitting into 2 routes means we only need to add one split
                    splits.add(splitIndex);
                } else {
                    addSplit(splits, splitIndex);
                }
                break;
            case CLEAR_SPLIT:
                // Integer.valueOf selects remove(Object), so the split equal to lastIndex is
                // deleted rather than the entry at that position.
                splits.remove(Integer.valueOf(splitIndex));
                break;
            case ONLY_HERE:
                splits.clear();
                splits.add(splitIndex);
                break;
            // For [3, 8] and lastIndex 5, 5 is inserted at 1 and the following 8 removed, giving
            // [3, 5]; MOVE_PREVIOUS instead removes the 3 before it, giving [5, 8].
            case MOVE_NEXT:
                int nextIndex = addSplit(splits, splitIndex);
                Integer split = splits.get(nextIndex + 1);
                splits.remove(split);
                break;
            case MOVE_PREVIOUS:
                int prevIndex = addSplit(splits, splitIndex);
                Integer prevSplit = splits.get(prevIndex - 1);
                splits.remove(prevSplit);
                break;
        }

        Log.i(TAG, "Applied " + splitChoice + " Splits are " + stringList(splits));

        displaySplits(splits);
    }

    private void setupSplitSpinner(View view) {
        Spinner spinner = view.findViewById(R.id.waypoint_split_spinner);

        // Local copy, so the listener keeps the value seen when the spinner was built.
        boolean split = isSplit;

        String[] labels = view.getContext().getResources().getStringArray(split ? R.array.waypoint_unsplit_array : R.array.waypoint_split_array);

        SelectableArrayAdapter<String> aa = new SelectableArrayAdapter<>(view.getContext(), R.layout.spinner_settings, labels);
        aa.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Without split editing every item is disabled; for an unsplit waypoint, items 2 to 4
        // match ONLY_HERE, MOVE_PREVIOUS and MOVE_NEXT by ordinal and need a segment on the
        // matching side of lastIndex.
        if (!editSplits) {
            for (int index = labels.length; index > 0; index--) {
                aa.setEnabled(index - 1, false);
            }
        } else if (split) {
            // Splits that are being processed. Don't let user add a new split.
        } else {
            aa.setEnabled(2, hasSplitBefore || hasSplitAfter);
            aa.setEnabled(3, hasSplitBefore);
            aa.setEnabled(4, hasSplitAfter);
        }
        spinner.setAdapter(aa);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight to SplitChoice ordinals, so the label order must follow
                // the enum; for a split waypoint, position 0 gives NONE and any other gives
                // CLEAR_SPLIT.
                if (!split) {
                    SplitChoice choice = SplitChoice.values()[position];
                    processSplitChoice(choice);
                } else {
                    if (position == 0) {
                        processSplitChoice(SplitChoice.NONE);
                    } else {
                        processSplitChoice(SplitChoice.CLEAR_SPLIT);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Joins items with a comma and space for the log; an empty list gives an empty string.
     */
    private String stringList(List<? extends Object> list) {
        StringBuilder sb = new StringBuilder();

        for (Object item : list) {
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(item.toString());
        }

        return sb.toString();
    }

    /**
     * Must be set before the fragment is created, or onCreate dismisses it.
     */
    public void setFeatureEdit(WaypointFeatureEdit featureEdit) {
        this.featureEdit = featureEdit;
    }

    /**
     * splitIndex becomes lastIndex. identical, true when the waypoints edited share one straighten
     * state, decides whether straight is shown as a definite state or as indeterminate. Any earlier
     * split choice is reset to NONE.
     */
    public void setFeatures(int splitIndex, boolean straight, boolean identical, boolean editSplits, boolean split) {
        this.lastIndex = splitIndex;
        this.isStraight = straight;
        this.isIdentical = identical;
        this.editSplits = editSplits;
        this.isSplit = split;
        splitChoice = SplitChoice.NONE;
    }

    private void updateWaypoint() {
        // && binds tighter than ||, so a change is sent when the box is definite and either the
        // waypoints differed or it no longer matches isStraight, or when any split choice was
        // made; identical straight waypoints left checked with no choice send nothing.
        if ((straightenCheck.getState() != null) && (!isIdentical || straightenCheck.getState() != isStraight) || (splitChoice != SplitChoice.NONE)) {
            featureEdit.applyChange(straightenCheck.getState(), splitChoice);
        }

        dismiss();
    }
}
