/*
 * Coordinates summary uploads: it tracks WiFi state, fetches the server's UploadStatus, and runs a
 * SyncTask when SyncFragment confirms a sync. Network broadcasts registered by
 * listenForNetworkChanges call handleNetworkChange, which starts an UploadStatusTask only when no
 * status is held and none is running. gotStatus stores the result and tells SyncManagerListener
 * whether uploads are possible. doSync passes that status to SyncTask, shows progress in a dialog
 * and reports the outcome through alerts and syncComplete. stopListeningForNetworkChanges undoes
 * the registration and cancels a pending status request.
 */
package com.galravan.flightcenter.sync;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.galravan.flightcenter.R;
import com.galravan.flightcenter.Settings;
import com.galravan.flightcenter.UiUtils;
import com.galravan.flightclient.model.UploadStatus;

/**
 * Manages summary sync operations.
 *
 */
public class SyncManager implements SyncFragment.SyncListener, UploadStatusTask.StatusListener {

    private static final String TAG = "SyncManager";

    /**
     * Callbacks to the owner: syncOnLine gives upload availability and a message, syncUpdated
     * follows each network check made on WiFi, and syncComplete follows each onComplete whatever
     * its result.
     */
    public interface SyncManagerListener {
        void syncOnLine(boolean supported, String message);
        void syncUpdated();

        void syncComplete(SummaryItem item);
    }

    private final Context context;
    private final SyncManagerListener listener;
    private final String offlineText;
    /**
     * Null until gotStatus receives a result, and set back to null if the status request returns
     * none, which lets the next network change ask again.
     */
    private UploadStatus status;
    private final int appVersion;

    /**
     * Non-null only while a status request is running; handleNetworkChange checks it to avoid
     * starting a second one.
     */
    private AsyncTask<Void, Void, UploadStatus> uploadTask;
    private BroadcastReceiver receiver;

    public SyncManager(SyncManagerListener listener, Context aContext) {
        this.listener = listener;
        this.context = aContext;
        int version;
        // The version code goes to both kinds of task; if the package cannot be looked up, 0 is
        // sent instead.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve version code", e);
            version = 0;
        }
        this.appVersion = version;
        offlineText = context.getText(R.string.server_offline).toString();
    }

    /**
     * Maps each SyncResult to a user message; values without a case here, such as CANCELLED, fall
     * to the unknown-error string.
     */
    private String getErrorMessage(SyncResult result) {
        Resources resources = context.getResources();
        switch (result) {
            case UNEXPECTED_RESPONSE:
                return resources.getString(R.string.sync_err_unexpected_response);
            case REQUEST_FAILED:
                return resources.getString(R.string.sync_err_request_failed);
            case OK:
                return resources.getString(R.string.sync_err_ok);
            case NO_RESULT:
                return resources.getString(R.string.sync_err_no_result);
            case ERROR_EQUIPMENT_ID:
                return resources.getString(R.string.sync_err_equipment_id);
            case THUMBNAIL_ERROR:
                return resources.getString(R.string.sync_err_thumbnail_error);
            case THUMBNAIL_MISSING:
                return resources.getString(R.string.sync_err_thumbnail_missing);
            case IMAGE_THUMB_ERROR:
                return resources.getString(R.string.sync_err_image_thumb);
            case SUMMARY_THUMB_ERROR:
                return resources.getString(R.string.sync_err_summary_thumb);
            case SUMMARY_WRITE_ERROR:
                return resources.getString(R.string.sync_err_summary_write);
            case READ_SUMMARY_ERROR:
                return resources.getString(R.string.sync_err_read_summary);
            case UPLOAD_EXCEPTION:
                return resources.getString(R.string.sync_err_upload_exception);
            case UPLOAD_FAILED:
                return resources.getString(R.string.sync_err_upload_failed);
            case UPLOAD_CANCELLED:
                return resources.getString(R.string.sync_err_upload_canclled);
            case UPDATE_EXCEPTION:
                return resources.getString(R.string.sync_err_update_exception);
            case UPDATE_ERROR:
                return resources.getString(R.string.sync_err_update_error);
            default:
                return resources.getString(R.string.sync_err_unknown);
        }
    }

    /**
     * Called from SyncFragment's OK button. The dialog and task are tied both ways: onComplete
     * dismisses the dialog, and any dismissal, including one by the user, cancels the task, so
     * closing the dialog stops an upload in progress.
     */
    @Override
    public void doSync(final SummaryItem item, boolean includeImages, boolean includeVideo) {
        Log.i(TAG, "Sync requested for " + item.getSummaryFilename());

        String userId = Settings.getUserEmail(context);
        String deviceId = Settings.getDeviceId(context);

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(R.string.summary_sync_title);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();

        final SyncTask task = new SyncTask(includeImages, includeVideo, status, userId, deviceId, appVersion,
        new SyncTask.SyncListener() {
            @Override
            public void onProgress(int stepDone, int stepsTotal) {
                Log.i(TAG, "Progress " + stepDone + " / " + stepsTotal);
                // The maximum is set on each update because the total step count is only known
                // once the task reports progress.
                progress.setMax(stepsTotal);
                progress.setProgress(stepDone);
            }

            @Override
            public void onComplete(SyncResult result) {
                Log.i(TAG, "Sync got " + result);
                // Any result other than OK is shown with its mapped message, and the item is
                // marked synchronized only on OK; syncComplete is called in both cases so the
                // owner can refresh.
                if (result != SyncResult.OK) {
                    String msg = getErrorMessage(result);
                    UiUtils.showAlert(R.string.summary_sync_error, context.getResources().getString(R.string.sync_error_detail, msg), context);
                } else {
                    item.setSynchronized(true);
                    UiUtils.showAlert(R.string.summary_sync_complete, R.string.summary_sync_details, context);
                }
                progress.dismiss();
                listener.syncComplete(item);
            }
        }, context);

        progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "Dismiss received");
                task.cancel(true);
            }
        });
        task.execute(item);
    }

    public UploadStatus getStatus() {
        return status;
    }

    @Override
    public void gotStatus(UploadStatus status) {
        // Clearing the task reference first lets a later network change start a new request.
        uploadTask = null;
        this.status = status;
        // A null status, from a failed request, is reported as not supported, with the offline
        // text.
        listener.syncOnLine(status != null && status.isCanUploadSummary(), status != null ? status.getUploadStatus() : offlineText);
    }

    /**
     * Status is fetched only on WiFi with a share-as setting present. For example, the first WiFi
     * broadcast starts the request, and a second one arriving before gotStatus sees uploadTask set
     * and only calls syncUpdated.
     */
    public void handleNetworkChange() {
        // See if we are on wifi
        if (isOnWifi() && Settings.getShareAs(context) != null) {
            Log.i(TAG, "Share as is " + Settings.getShareAs(context));
            if (status == null && uploadTask == null) {
                String userId = Settings.getUserEmail(context);
                String deviceId = Settings.getDeviceId(context);
                uploadTask = new UploadStatusTask(userId, deviceId, appVersion, this);
                uploadTask.execute();
            }
            listener.syncUpdated();
        } else {
            Log.i(TAG, "Not on WiFi");
            listener.syncOnLine(false, offlineText);
        }
    }

    /**
     * With no active network this returns false; otherwise only a WiFi-type network counts.
     */
    public boolean isOnWifi() {
        boolean onWifi = false;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();

        if (active != null) {
            onWifi = active.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return onWifi;
    }

    public void listenForNetworkChanges() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Both registered actions run the same handler, so one network change can trigger it more
        // than once; the guards in handleNetworkChange keep that to one status request.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Network Change " + intent);
                handleNetworkChange();
            }
        };
        context.registerReceiver(receiver, filter);
    }

    /**
     * Nulling both fields makes a second call do nothing, and cancelling the status task keeps
     * gotStatus from arriving after listening stops.
     */
    public void stopListeningForNetworkChanges() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

}
