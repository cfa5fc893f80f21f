/*
 * Shows a dialog asking the user to confirm uploading one summary and to choose which media kinds
 * to include. newInstance packs the SummaryItem and UploadStatus as JSON in the arguments.
 * onCreateView decodes them, fills the checkboxes from Settings, disables both buttons and starts
 * SummaryTask, which parses the summary file off the main thread. gotSummary then counts the
 * media, sets the image and video prompts against the quotas and re-enables the buttons. Both
 * buttons save the checkbox states, and OK also hands the choices to the hosting activity when it
 * implements SyncListener.
 */
package com.galravan.flightcenter.sync;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galravan.flightcenter.R;
import com.galravan.flightcenter.Settings;
import com.galravan.flightcenter.UiUtils;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.model.UploadStatus;
import com.galravan.uav.data.summary.MediaItem;
import com.galravan.uav.data.yuneec.Summary;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * Fragment to confirm data upload
 *
 */
public class SyncFragment extends DialogFragment {

    private static final String TAG = "SyncFragment";

    private final static com.google.gson.Gson GSON = new GsonBuilder().create();

    private static final String SUMMARY_KEY = "summary.key";
    private static final String STATUS_KEY = "status.key";

    /**
     * Decoded from the arguments in onCreateView; SummaryTask takes the file name from it, and OK
     * passes it on to doSync.
     */
    private SummaryItem item;
    private UploadStatus status;
    private CheckBox imageCheck;
    private CheckBox videoCheck;
    private View okBtn;
    private View cancelBtn;

    /**
     * Runs on the main thread after SummaryTask finishes, so onCreateView has already returned and
     * getView() gives the inflated layout. Both buttons are re-enabled first, so the dialog can
     * still be closed when the summary could not be read.
     */
    private void gotSummary(Summary summary) {
        okBtn.setEnabled(true);
        cancelBtn.setEnabled(true);
        if (summary == null) {
            UiUtils.showAlert(R.string.summary_error, R.string.cannot_read_summary, getContext());
            return;
        }

        View view = getView();

        // Count of selected items
        int imageCount = 0;
        int videoCount = 0;

        // Items flagged sync-off are skipped, and media types other than IMAGE and VIDEO add to
        // neither count.
        for (MediaItem mi : summary.getMedia()) {
            if (mi.isSyncOff())
                continue;

            switch (mi.getMediaType()) {
                case IMAGE:
                    imageCount++;
                    break;
                case VIDEO:
                    videoCount++;
                    break;
            }
        }

        Resources resources = getResources();

        // Image Prompt
        TextView prompt = view.findViewById(R.id.sync_image_prompt);
        // Each media kind has three cases: nothing to send, more items than the quota, or
        // everything fits. For example, 5 images with a quota of 3 give the quota text with 3 and
        // 5, a quota of 0 gives the disabled text, and 2 images with a quota of 3 give the plural
        // text for 2.
        if (imageCount == 0) {
            prompt.setText(R.string.sync_no_images);
            prompt.setEnabled(false);
        } else if (imageCount > status.getImageQuota()) {
            if (status.getImageQuota() == 0) {
                prompt.setText(R.string.sync_image_disabled);
                prompt.setEnabled(false);
            } else {
                String text = resources.getString(R.string.imagesQuotaSync,
                        Math.min(status.getImageQuota(), imageCount), imageCount);
                prompt.setText(text);
                prompt.setEnabled(true);
            }
        } else {
            String text = resources.getQuantityString(R.plurals.quantityImagesSync, imageCount, imageCount);
            prompt.setText(text);
            prompt.setEnabled(true);
        }

        // A box can still be checked from saved settings while it is disabled, which is why the OK
        // handler tests the quota again.
        imageCheck.setEnabled(imageCount > 0 && status.getImageQuota() > 0);
        videoCheck.setEnabled(videoCount > 0 && status.getVideoQuota() > 0);

        // Video Prompt
        prompt = view.findViewById(R.id.sync_video_prompt);
        if (videoCount == 0) {
            prompt.setText(R.string.sync_no_video);
            prompt.setEnabled(false);
        } else if (videoCount > status.getVideoQuota()) {
            if (status.getVideoQuota() == 0) {
                prompt.setText(R.string.sync_video_disabled);
                prompt.setEnabled(false);
            } else {
                String text = resources.getString(R.string.videoQuotaSync,
                        Math.min(status.getVideoQuota(), videoCount), videoCount);
                prompt.setText(text);
                prompt.setEnabled(true);
            }
        } else {
            String text = resources.getQuantityString(R.plurals.quantityVideoSync, videoCount, videoCount);
            prompt.setText(text);
            prompt.setEnabled(true);
        }
    }

    /**
     * Both objects travel as JSON strings in the arguments bundle, which the framework keeps when
     * it recreates the fragment, so onCreateView can rebuild them again.
     */
    public static SyncFragment newInstance(SummaryItem summary, UploadStatus status) {
        Bundle args = new Bundle();
        args.putString(SUMMARY_KEY, GSON.toJson(summary));
        args.putString(STATUS_KEY, GSON.toJson(status));

        SyncFragment fragment = new SyncFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void saveChecks() {
        Settings.setSyncImageEnabled(imageCheck.isChecked(), getContext());
        Settings.setSyncVideoEnabled(videoCheck.isChecked(), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.setTitle(R.string.sync_title);

        View view = inflater.inflate(R.layout.fragment_sync, container, false);

        item = GSON.fromJson(getArguments().getString(SUMMARY_KEY), SummaryItem.class);
        status = GSON.fromJson(getArguments().getString(STATUS_KEY), UploadStatus.class);

        // Shows the file name up to its first dot, so "flight.summary.json" has its dot at index 6
        // and becomes "flight". A name with no dot, or one starting with a dot, is shown unchanged
        // because idx must be above 0.
        String path = item.getSummaryFilename();
        int idx = path.indexOf('.');
        if (idx > 0)
            path = path.substring(0, idx);

        TextView text = view.findViewById(R.id.sync_file);
        text.setText(path);

        imageCheck = view.findViewById(R.id.sync_image_check);
        imageCheck.setChecked(Settings.syncImageEnabled(getContext()));
        videoCheck = view.findViewById(R.id.sync_video_check);
        videoCheck.setChecked(Settings.syncVideoEnabled(getContext()));

        cancelBtn = view.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChecks();
                dismiss();
            }
        });

        okBtn = view.findViewById(R.id.ok_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChecks();
                if (getActivity() instanceof SyncListener) {
                    // A media kind is sent only if its box is checked and its quota is above zero.
                    boolean sendImage = imageCheck.isChecked() && status.getImageQuota() > 0;
                    boolean sendVideo = videoCheck.isChecked() && status.getVideoQuota() > 0;

                    ((SyncListener) getActivity()).doSync(item, sendImage, sendVideo);
                }
                dismiss();
            }
        });

        // The buttons stay disabled until gotSummary runs, so no choice is made before the media
        // counts are known.
        okBtn.setEnabled(false);
        cancelBtn.setEnabled(false);

        // Load the summary to get the media items
        SummaryTask task = new SummaryTask();
        task.execute(item);
        return view;
    }

    /**
     * Task to load and parse the summary file corresponding to the selected item
     */
    private class SummaryTask extends AsyncTask<SummaryItem, Void, Summary> {

        @Override
        protected Summary doInBackground(SummaryItem... params) {
            // Builds the path from the summary directory and the item's file name;
            // try-with-resources closes the reader whether parsing succeeds or throws.
            File summaryFile = new File(FileUtils.getSummaryDir(), item.getSummaryFilename());
            try (Reader r = new FileReader(summaryFile)) {
                return Summary.fromJson(r);
            } catch (IOException | JsonParseException e) {
                // A failed read or parse returns null, which gotSummary reports to the user as a
                // summary error.
                Log.e(TAG, "Exception reading summary ", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Summary summary) {
            gotSummary(summary);
        }
    }

    /**
     * Implemented by the hosting activity to receive the confirmed item and the media choices;
     * without it, OK only saves the checkboxes and closes.
     */
    public interface SyncListener {
        void doSync(SummaryItem item, boolean includeImages, boolean includeVideo);
    }
}
