package com.galravan.flightcenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galravan.flightcenter.client.FeaturesTask;
import com.galravan.flightcenter.client.RequestMapTrialTask;
import com.galravan.flightclient.ApiResponse;
import com.galravan.flightclient.LoginStatus;
import com.galravan.flightclient.model.FeatureWithExpiry;

import java.util.List;

/**
 * Dialog that shows one of three sections (trial offer, subscribe, enabled) from the stored
 * mapping feature state, and lets the user request a trial or refresh features over wifi.
 */
public class AdvancedMappingFragment extends DialogFragment {
    private static final String TAG = "AdvancedMappingFragment";
    private Button refreshButton;
    private Button trialButton;
    private View trialSection, subscribeSection, enabledSection;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View layout = inflater.inflate(R.layout.fragment_mapping_trial, null);
        builder.setView(layout);
        // Add action buttons
        builder
                .setPositiveButton(R.string.ok, (dialog, id) -> dismiss());
        // The window must exist before its background can be changed, so this comes after
        // create().
        Dialog dialog = builder.create();
        // Make the window transparent
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Views are looked up on the inflated layout, not the dialog, because the dialog has no
        // content view until it is shown.
        trialSection = layout.findViewById(R.id.advanced_mapping_trial);
        subscribeSection = layout.findViewById(R.id.advanced_mapping_expired);
        enabledSection = layout.findViewById(R.id.advanced_mapping_enabled);
        trialButton = layout.findViewById(R.id.request_trial_btn);
        refreshButton = layout.findViewById(R.id.refresh_features_btn);
        trialButton.setOnClickListener(view -> requestTrial());
        refreshButton.setOnClickListener(view -> refreshFeatures());

        // Runs after the views are bound; updateSections touches every section and both buttons
        // and would fail on a null view.
        updateSections();
        return dialog;
    }

    /**
     * When shown as a dialog the content comes from onCreateDialog, so the default view is
     * returned to avoid a second copy of the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflate a plain view when not shown as a dialog
        if (!getShowsDialog()) {
            return inflater.inflate(R.layout.fragment_mapping_trial, container, false);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * @param response fresh features
     */
    private void featureResponse(ApiResponse<List<FeatureWithExpiry>> response) {
        // A dialog closed before the reply came has no activity to store with or alert in.
        if (getActivity() == null) {
            return;
        }
        // Check result and store
        if (response.getStatus().equals(LoginStatus.OK.name())) {
            // An OK reply with a null or empty list leaves the stored features as they were rather
            // than clearing them.
            if (response.getValue() != null && !response.getValue().isEmpty()) {
                Settings.storeFeatures(response.getValue(), getActivity());
            }
        } else if (response.getStatus().equals(LoginStatus.UNREGISTERED_DEVICE.name())) {
            UiUtils.showAlert(R.string.trial_request_error, R.string.unregistered_device,
                    getActivity());
        } else {
            Log.e(TAG, "Unexpected response from server " + response.getStatus());
        }
        // Runs for every status, so the buttons also pick up any change in wifi state since the
        // request was sent.
        updateSections();
    }

    /**
     * @return true if device is connected to a wifi network
     */
    private boolean isOnWifi() {
        // The application context is used for the system service lookup.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getActivity().getApplicationContext()
                             .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not on wifi.
        return activeNetwork != null &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Retrieve latest features from server
     */
    private void refreshFeatures() {
        String email = Settings.getUserEmail(getActivity());
        String devId = Settings.getDeviceId(getActivity());
        int versCode;
        // If the version code cannot be read, no request is sent and the failure is only logged.
        try {
            versCode =
                    getActivity().getPackageManager()
                                 .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            // The callback runs featureResponse, which does nothing if the fragment is detached
            // before the reply arrives.
            FeaturesTask task = new FeaturesTask(email, devId, versCode,
                    response -> AdvancedMappingFragment.this.featureResponse(response));
            task.execute();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve version code", e);
        }
    }

    /**
     * Send request for a trial
     */
    private void requestTrial() {
        String email = Settings.getUserEmail(getActivity());
        String devId = Settings.getDeviceId(getActivity());
        int versCode;
        try {
            versCode =
                    getActivity().getPackageManager()
                                 .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            RequestMapTrialTask task = new RequestMapTrialTask(email, devId, versCode,
                    status -> AdvancedMappingFragment.this.trialResponse(status));
            task.execute();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve version code", e);
        }
    }

    /**
     * @param status result of a trial request
     */
    private void trialResponse(LoginStatus status) {
        if (getActivity() == null) {
            return;
        }
        // FEATURE_EXISTS is handled as success: the features are fetched again so the stored state
        // matches the server.
        if (status == LoginStatus.OK || status == LoginStatus.FEATURE_EXISTS) {
            refreshFeatures();
        } else if (status == LoginStatus.UNREGISTERED_DEVICE) {
            UiUtils.showAlert(R.string.trial_request_error, R.string.unregistered_device,
                    getActivity());
        } else {
            // Any other status, including null, gets the generic trial message.
            UiUtils.showAlert(R.string.trial_request_error, R.string.trial_request_info,
                    getActivity());
        }
    }

    /**
     * Update the layout of the fragment according to whether the device is connected to a
     * wifi network and the state of mapping features on this device.
     */
    private void updateSections() {
        // A trial offer takes priority over the enabled state; the enabled section shows only when
        // no trial is available.
        boolean canTrial = Settings.canHaveMappingTrial(getActivity());
        boolean enabled = Settings.isMappingEnabled(getActivity());
        if (canTrial) {
            trialSection.setVisibility(View.VISIBLE);
            subscribeSection.setVisibility(View.GONE);
            enabledSection.setVisibility(View.GONE);
        } else {
            if (enabled) {
                trialSection.setVisibility(View.GONE);
                subscribeSection.setVisibility(View.GONE);
                enabledSection.setVisibility(View.VISIBLE);
            } else {
                trialSection.setVisibility(View.GONE);
                subscribeSection.setVisibility(View.VISIBLE);
                enabledSection.setVisibility(View.GONE);
            }
        }
        // Both server actions need wifi; the buttons are disabled, not hidden, when offline.
        boolean online = isOnWifi();
        trialButton.setEnabled(online);
        refreshButton.setEnabled(online);
    }
}
