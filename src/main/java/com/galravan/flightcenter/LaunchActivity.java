/*
 * Runs the app's launch screen: it wires each menu entry to a handler, watches network changes and
 * logs the user in. On login and on network changes it fetches features, notification events and
 * equipment from the server with an UpdatesTask, stores them through Settings and feeds the
 * features into a FeatureManager. onResume builds that FeatureManager from stored features,
 * registers the network receiver, starts the TelemetryServer when features are enabled and
 * refreshes the menus. onPause undoes this: it stops the server, unregisters the receiver and
 * cancels any pending fetch. The fields featureManager, knownEvents, updateTask and server hold
 * the state shared by these paths, and updateMenus redraws the screen from them after each change.
 */
package com.galravan.flightcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galravan.flightcenter.client.ClientUtils;
import com.galravan.flightcenter.client.EventTask;
import com.galravan.flightcenter.client.LoginTask;
import com.galravan.flightcenter.client.UpdatesTask;
import com.galravan.flightcenter.components.FeatureManager;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.sync.SummaryHandler;
import com.galravan.flightcenter.sync.SummaryListActivity;
import com.galravan.flightcenter.telemetry.ServerResourceManager;
import com.galravan.flightcenter.telemetry.TelemetryContent;
import com.galravan.flightcenter.telemetry.TelemetryServer;
import com.galravan.flightclient.LoginStatus;
import com.galravan.flightclient.model.DroneType;
import com.galravan.flightclient.model.EventDto;
import com.galravan.flightclient.model.EventType;
import com.galravan.flightclient.model.Update;
import com.galravan.uav.data.UserEquipmentDto;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * startLogin and getRegistration override methods declared by these two listener interfaces, so
 * the login and registration dialogs report back to this activity.
 */
public class LaunchActivity extends Activity
            implements LoginFragment.LoginListener, RegisterFragment.RegistrationListener {
    /**
     * One minute (1000 * 60 = 60,000 ms). requestFeaturesList skips a fetch when features are
     * already loaded and the last check lies within this window.
     */
    private static final long CHECK_PERIOD_MILLIS = 1000 * 60;
    private static final String TAG = "LaunchActivity";
    /**
     * Fragment manager tag under which the registration dialog is shown.
     */
    public static final String REGISTER_USER = "register_user";
    private static final long TRIAL_TIME = 1000 * 60 * 60 * 24 * 28L;
    private static final long TRIAL_DAYS = 28L;
    /**
     * Intent extra key that carries the name of a MainActivity.ListType constant, which picks the
     * list MainActivity opens with.
     */
    public static final String LIST_TYPE = "ListType";
    /**
     * Fragment manager tag for the unlock dialog.
     */
    public static final String UNLOCK = "unlock";

    /**
     * Non-null only while the telemetry server runs: startServerIfNecessary creates it, and
     * onPause stops it and sets it back to null.
     */
    private TelemetryServer server;
    private ServerResourceManager resourceManager;

    /**
     * Recomputed from the file system by updateMenus on each call; the click handlers read these
     * values.
     */
    private boolean hasMedia;
    private boolean hasCableCam;
    private boolean hasTelemetry;
    /**
     * Set only by handleNetworkChange, and true only while a Wi-Fi or mobile network is active; it
     * gates the login and account entries.
     */
    private boolean canLogin;

    /**
     * Holds the one pending update fetch, or null when none is pending.
     */
    private UpdatesTask updateTask;

    private TextView accountText;
    private TextView accountIdText;
    private TextView urlText;
    private TextView mediaText;
    private TextView offlineText;
    private TextView loginText;
    private View expiredText;
    private TextView logoutText;
    private TextView cableCamText;
    private TextView telemetryText;
    private TextView summaryText;
    private TextView equipmentText;

    private TextView onlineText;

    private View settingsView;
    private View progressWheel;
    private View uavIcon;
    private View helpIcon;

    private BroadcastReceiver receiver;

    /**
     * Cached result of Settings.hasAnyEquipment. It is refreshed in onResume and updateEquipment,
     * and cleared on logout; it enables the equipment menu entry.
     */
    private boolean hasAnyEquipment;

    /**
     * Stays null until onResume or the first successful update creates it, which is why most
     * readers check for null first.
     */
    private FeatureManager featureManager;
    /**
     * versionCode of this package, sent with each update request; it stays 0 if the package lookup
     * fails.
     */
    private int appVersion;
    /**
     * Notification events only, kept sorted by creation time with the oldest first, and persisted
     * through Settings.storeEvents.
     */
    private List<EventDto> knownEvents;
    private String userEmail;
    /**
     * Starts false and changes only when a network broadcast reaches handleNetworkChange.
     */
    private boolean isOnline;
    private TextView mailText;
    private TextView missionText;
    private TextView unlockText;

    /**
     * Does nothing while offline. Otherwise it shows the registration dialog.
     */
    private void accountClick() {
        if (! canLogin) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        RegisterFragment fragment = new RegisterFragment();
        fragment.show(fm, REGISTER_USER);
    }

    /**
     * The cable cam menu entry is enabled by drone type, but the click itself checks whether the
     * cable cam directory exists and shows an alert when it does not.
     */
    private void cableCamClick() {
        if (hasCableCam) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(LIST_TYPE, MainActivity.ListType.CABLE_CAM.name());
            startActivity(intent);
        } else {
            UiUtils.showAlert(R.string.no_cable_cam_title, R.string.no_cable_cam_info, this);
        }
    }

    /**
     * Rebuilds the unread badge from scratch. For example, three events with one consumed show
     * "(2)". Every path that changes knownEvents calls this afterwards.
     */
    private void countUnread() {
        int unread = 0;
        for (EventDto event : knownEvents) {
            if (! event.isConsumed()) {
                unread++;
            }
        }
        String count = "(" + unread + ")";
        mailText.setText(count);
    }

    /**
     * Login statuses arrive as strings and are matched against LoginStatus constant names. Any
     * status not listed falls to the generic error alert.
     */
    private void gotLogin(String status, String email, String deviceId) {
        if ("OK".equals(status)) {
            Settings.setDeviceId(deviceId, this);
            Settings.setUserEmail(email, this);
            userEmail = email;
            Log.i(TAG, "Logged in ok with email " + email + " and device " + deviceId);
            // Resetting the last-checked time to 0 makes the elapsed time far larger than
            // CHECK_PERIOD_MILLIS, so the throttle in requestFeaturesList cannot skip this fetch.
            // This branch leaves the progress wheel shown; gotUpdate hides it.
            Settings.setLastChecked(0, this);
            requestFeaturesList();
        } else if (LoginStatus.INVALID_PASSWORD.name().equals(status)
                 || LoginStatus.UNKNOWN_USER.name().equals(status)) {
            UiUtils.showAlert(R.string.login_error_title, R.string.login_unknown_message, this);
            showProgress(false);
        } else if (LoginStatus.MAXIMUM_DEVICES_REACHED.name().equals(status)) {
            UiUtils.showAlert(R.string.max_device_title, R.string.max_device_message, this);
            showProgress(false);
        } else if (LoginStatus.MAXIMUM_USERS_REACHED.name().equals(status)) {
            UiUtils.showAlert(R.string.max_user_title, R.string.max_user_message, this);
            showProgress(false);
        } else {
            UiUtils.showAlert(R.string.login_error_title, R.string.login_error_message, this);
            showProgress(false);
        }
    }

    /**
     * Registers this activity as the dialog's listener, so the entered credentials come back
     * through startLogin.
     */
    private void handleLogin() {
        FragmentManager fm = getFragmentManager();
        LoginFragment fragment = new LoginFragment();
        fragment.setLoginListener(this);
        fragment.show(fm, "login_user");
    }

    /**
     * Any stored equipment with a negative id gets the unsaved-equipment warning instead of the
     * normal confirmation. The return stops after the first such item, so only one dialog appears.
     * Both dialogs lead to logUserOut only when confirmed.
     */
    private void handleLogout() {
        List<UserEquipmentDto> equipments = Settings.getEquipment(this);
        if (equipments != null) {
            for (UserEquipmentDto userEquipmentDto : equipments) {
                if (userEquipmentDto.getId() < 0) {
                    UiUtils.showConfirm(R.string.logout_unsaved, R.string.logout_equipment, new UiUtils.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            logUserOut();
                        }
                    }, this);
                    return;
                }
            }
        }
        UiUtils.showConfirm(R.string.logout_confirm, R.string.logout_info, new UiUtils.ConfirmListener() {
            @Override
            public void onConfirm() {
                logUserOut();
            }
        }, this);
    }

    private void handleNetworkChange() {
        // Cleared first so that losing the network disables login; only the online branch turns it
        // back on.
        canLogin = false;
        isOnline = isOnWifi();
        if (isOnline) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Formatter.formatIpAddress turns the int address from WifiManager into dotted form
            // for the server URL shown with TelemetryServer.PORT.
            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            urlText.setText(String.format(getString(R.string.url), ip, TelemetryServer.PORT));
            canLogin = true;
        }
        requestFeaturesList();
        updateMenus();
    }

    /**
     * Returns true when the active network is Wi-Fi or mobile. With no active network,
     * getActiveNetworkInfo gives null and the result is false.
     */
    private boolean isOnWifi() {
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Called from onResume and paired with the unregister in onPause, so each resume registers a
     * fresh receiver. Every connectivity or Wi-Fi state broadcast reruns handleNetworkChange.
     */
    private void listenForNetworkChanges() {
        IntentFilter filter = new  IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Network Change");
                handleNetworkChange();
            }
        };
        registerReceiver(receiver, filter);
    }

    /**
     * Deletes the stored email, features, events and equipment and clears their in-memory copies,
     * but keeps the stored device id. The final countUnread shows "(0)" because knownEvents is now
     * empty.
     */
    private void logUserOut() {
        Settings.deleteUserEmail(this);
        Settings.deleteFeatures(this);
        Settings.deleteEvents(this);
        Settings.deleteEquipment(this);
        knownEvents.clear();
        userEmail = null;
        hasAnyEquipment = false;
        if (featureManager != null) {
            featureManager.logUserOut();
        }
        updateMenus();
        countUnread();
    }

    /**
     * The server is told about the read only while online. The local consumed flag is set and
     * persisted either way, so a message read offline stays read on this device.
     */
    private void markRead(EventDto event) {
        if (isOnline) {
            String deviceId = Settings.getDeviceId(this);
            String email = Settings.getUserEmail(this);
            EventTask task = new EventTask(email, deviceId);
            task.execute(event.getId());
        }
        event.setConsumed(true);
        Settings.storeEvents(knownEvents, this);
        countUnread();
    }

    /**
     * Ignores the click when FileUtils reported no media at the last updateMenus.
     */
    private void mediaClick() {
        if (hasMedia) {
            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            intent.putExtra(LIST_TYPE, MainActivity.ListType.MEDIA.name());
            startActivity(intent);
        }
    }

    private void missionClick() {
        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
        intent.putExtra(LIST_TYPE, MainActivity.ListType.MISSION.name());
        startActivity(intent);
    }

    private void onlineHelpClick() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.online_help_title)
                .setMessage(R.string.online_help_message)
                .setPositiveButton(R.string.ok , null)
                .create();
        alertDialog.show();
        // The message view is looked up after show(), because the dialog builds its views only
        // when shown; the lookup comes before the text size change.
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setTextSize(22);
    }

    /**
     * Shows the reset explanation only when no user is logged in; for a logged-in user the click
     * does nothing.
     */
    private void passwordReset() {
        if (featureManager != null && featureManager.isLoggedIn()) {
            return;
        }

        UiUtils.showAlert(R.string.password_reset, R.string.password_reset_explan, this);
    }

    private void promptForWifi() {
        // Opens the system Wi-Fi settings screen.
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        startActivity(intent);
    }

    /**
     * Picks the last unconsumed event in list order. Because knownEvents is sorted oldest first,
     * that is the newest one. For example, with unread A (older) and B (newer), B is shown with a
     * Next button; pressing it marks B read and recurses to show A with Done. Cancel leaves the
     * event unread.
     */
    private void readMessages() {
        int num = 0;
        EventDto current = null;
        for (EventDto event : knownEvents) {
            if (! event.isConsumed()) {
                num++;
                current = event;
            }
        }
        if (current != null) {
            final boolean more = num > 1;
            final EventDto finalCurrent = current;
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.read_message)
                    .setMessage(current.getData())
            .setPositiveButton(more ? R.string.btn_next : R.string.done, (dialog, which) -> {
                markRead(finalCurrent);
                if (more) {
                    readMessages();
                }
            })
            .setNegativeButton(R.string.cancel, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            UiUtils.showAlert(R.string.read_message, R.string.no_new_messages, this);
        }
    }

    /**
     * Skips the fetch when offline, or when a FeatureManager already has features and the last
     * check was at most a minute ago. For example, a check 30 s earlier is skipped, while
     * gotLogin's reset to 0 forces a fetch. A fetch also needs a stored device id and email.
     */
    private void requestFeaturesList() {
        long lastChecked = Settings.lastChecked(this);
        if (!isOnline|| (featureManager != null && featureManager.hasFeatures()
                    && (System.currentTimeMillis() - lastChecked) <= CHECK_PERIOD_MILLIS)) {
            Log.i(TAG, "Not requesting features " + isOnline
                    + " -> "  + (featureManager == null ? "No manager" : featureManager.getFeatureList()));
            return;
        }
        String deviceId = Settings.getDeviceId(this);
        String email = Settings.getUserEmail(this);
        // The locally stored equipment goes with the request; updateEquipment later merges the
        // server's reply with it.
        List<UserEquipmentDto> equipments = Settings.getEquipment(this);
        if (deviceId != null && email != null) {
            // Only one update task runs at a time; a call made while one is pending does nothing.
            // The task field is cleared when the task ends, and by onPause after cancelling.
            if (updateTask == null) {
                updateTask = new UpdatesTask(email, deviceId, equipments, appVersion, new UpdatesTask.UpdateListener() {
                    @Override
                    public void gotError(Exception exception) {
                        // Fetch errors are shown to the user only in debug mode; otherwise they
                        // are silent.
                        if (Settings.getDebugMode()) {
                            UiUtils.showDebug(exception, LaunchActivity.this);
                        }
                    }

                    @Override
                    public void gotUpdate(Update update) {
                        Log.i(TAG, "Got update " + update);
                        showProgress(false);
                        // Clearing the task here lets the next requestFeaturesList start a new
                        // fetch. A failed fetch comes here too, with a null update, before
                        // gotError.
                        updateTask = null;
                        // On a successful update, the features are stored and loaded into the
                        // manager, new notification events are merged in and saved, and the
                        // equipment is reconciled.
                        if (update != null) {
                            Settings.storeFeatures(update.getFeatures(), LaunchActivity.this);
                            if (featureManager == null) {
                                featureManager = new FeatureManager(update.getFeatures(), getApplicationContext());
                            } else {
                                featureManager.updateFeatures(update.getFeatures(), getApplicationContext());
                            }
                            updateEvents(update.getEvents());
                            Settings.storeEvents(knownEvents, LaunchActivity.this);
                            updateEquipment(update);
                        }
                        // Runs even after a failed fetch, so a server can still start from
                        // features already loaded. featureManager is non-null here because
                        // onResume creates it before the receiver can trigger a fetch.
                        startServerIfNecessary();
                        updateMenus();
                    }
                });
                // The wheel is shown before the task starts and hidden in gotUpdate.
                showProgress(true);
                updateTask.execute();
            }
        } else {
            Log.i(TAG, "Not requesting features, device id is " + deviceId + " email " + email);
            if (Settings.getDebugMode()) {
                UiUtils.showDebug("Features not requested", null, this);
            }
        }
    }

    private void showEquipmentActivity() {
        Intent intent = new Intent(this, EquipmentActivity.class);
        startActivity(intent);
    }

    /**
     * The UAV icon and the progress wheel share one spot, and exactly one of them is visible.
     */
    private void showProgress(boolean inProgress) {
        uavIcon.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        progressWheel.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the unlock dialog under the UNLOCK tag.
     */
    private void showUnlock(String email) {
        FragmentManager fm = getFragmentManager();
        UnlockFragment fragment = UnlockFragment.newInstance();
        fragment.show(fm, UNLOCK);
    }

    /**
     * Creates the server only when features are enabled and none is running. If construction
     * throws, the exception is logged and server stays null, so the next call tries again.
     */
    private void startServerIfNecessary() {
        if (featureManager.featuresEnabled() && server == null) {
            try {
                server = new TelemetryServer(resourceManager, this);
            } catch (IOException exp) {
                Log.e(TAG, "Could not start Telemetry server", exp);
            }
        }
    }

    private void statsClick() {
        Intent intent = new Intent(this, SummaryListActivity.class);
        startActivity(intent);
    }

    private void telemetryClick() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(LIST_TYPE, MainActivity.ListType.TELEMETRY.name());
        startActivity(intent);
    }

    /**
     * Stores the available equipment and packs. When the update carries an id map,
     * Settings.updateEquipmentIdMap returns a map from current id to new id. That map is applied
     * to the stored equipment, the share-as id and SummaryHandler. Then each local item whose id
     * is missing from the server list is appended to it. For example, with server list [5, 7],
     * local list [5, -1] and map {-1 → 9}, the local list becomes [5, 9], and 9 is appended, which
     * gives [5, 7, 9].
     */
    private void updateEquipment(Update update) {
        List equipment = update.getAvailableEquipment();
        Log.i(TAG, "Updating equipment : " + ((equipment == null)
                ? "No available equipment" : "Got " + equipment.size()));
        Settings.storeAvailableEquipment(equipment, this);
        Settings.storePacks(update.getPacks(), this);
        List<UserEquipmentDto> newEquipment = update.getUserEquipment();
        List<UserEquipmentDto> current = Settings.getEquipment(this);
        if (update.getEquipmentIdMap() != null) {
            Map<Long, Long> idMap = Settings.updateEquipmentIdMap(update.getEquipmentIdMap(), this);
            Log.i(TAG, "Have equipment key update for " + current.size());
            for (UserEquipmentDto userEquipment : current) {
                if (idMap.containsKey(userEquipment.getId())) {
                    Log.i(TAG, "Updating equipment key from " + userEquipment.getId() + " to " + idMap.get(userEquipment.getId()));
                    userEquipment.setId(idMap.get(userEquipment.getId()));
                }
            }
            Long shareId = Settings.getShareAs(this);
            if (shareId != null && idMap.containsKey(shareId)) {
                Settings.setShareAs(idMap.get(shareId), this);
            }
            SummaryHandler.INSTANCE.updateEquipmentIds(idMap);
        }
        if (current != null) {
            for (UserEquipmentDto item : current) {
                boolean found = false;
                for (UserEquipmentDto newItem : newEquipment) {
                    // Ids are compared with equals, so boxed Long values match by value rather
                    // than by reference.
                    if (newItem.getId().equals(item.getId())) {
                        found = true;
                        break;
                    }
                }
                if (! found) {
                    Log.i(TAG, "Adding existing item to update " + item.getId());
                    newEquipment.add(item);
                }
            }
        }
        Log.i(TAG, "Storing equipment " + newEquipment.size());
        Settings.storeEquipment(newEquipment, this);
        // Read back from storage after the store, so the equipment menu reflects what was actually
        // saved.
        hasAnyEquipment = Settings.hasAnyEquipment(this);
    }

    /**
     * Adds only NOTIFICATION events whose id is not already known, then re-sorts oldest first and
     * updates the badge. When passed knownEvents itself, as onCreate does, every item matches
     * itself, so nothing is added and the call only sorts and counts.
     */
    private void updateEvents(List<EventDto> events) {
        for (EventDto event : events) {
            if (event.getEventType() != EventType.NOTIFICATION) {
                continue;
            }
            boolean found = false;
            for (EventDto existing : knownEvents) {
                if (existing.getId().equals(event.getId())) {
                    found = true;
                    break;
                }
            }
            if (! found) {
                knownEvents.add(event);
            }
        }
        Collections.sort(knownEvents, new Comparator<EventDto>() {
            @Override
            public int compare(EventDto a, EventDto b) {
                return a.getCreated().compareTo(b.getCreated());
            }
        });
        countUnread();
    }

    /**
     * Redraws every menu entry from the current state. Feature entries need a FeatureManager with
     * features enabled. The cable cam entry is disabled for H520, and missions are enabled only
     * for H480 and HPLUS. Login and account entries show only when logged out, and unlock shows
     * only when logged in and not paid.
     */
    private void updateMenus() {
        hasMedia = FileUtils.hasMedia();
        boolean enabled = featureManager != null && featureManager.featuresEnabled();
        boolean loggedIn = featureManager != null && featureManager.isLoggedIn();
        mediaText.setEnabled(enabled && hasMedia);
        hasCableCam = FileUtils.directoryExists(FileUtils.getCableCamDir(getApplicationContext()));
        DroneType type = FileUtils.getDroneType();
        cableCamText.setEnabled(enabled && type != DroneType.H520);
        hasTelemetry = FileUtils.directoryExists(FileUtils.getTelemetryDir());
        telemetryText.setEnabled(enabled && hasTelemetry);
        summaryText.setEnabled(enabled && hasTelemetry);
        missionText.setEnabled(enabled && (type == DroneType.H480 || type == DroneType.HPLUS));
        equipmentText.setEnabled(hasAnyEquipment && loggedIn);
        loginText.setEnabled(canLogin);
        loginText.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        logoutText.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        accountText.setEnabled(canLogin && ! loggedIn);
        accountText.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        unlockText.setVisibility(loggedIn && ! featureManager.hasPaid() ? View.VISIBLE : View.GONE);
        onlineText.setVisibility(isOnline ? View.VISIBLE : View.GONE);
        offlineText.setVisibility(isOnline ? View.GONE : View.VISIBLE);
        urlText.setVisibility(isOnline && enabled ? View.VISIBLE : View.GONE);
        expiredText.setVisibility(featureManager.hasExpired() ? View.VISIBLE : View.GONE);
        // Shows the account email when logged in; otherwise it shows the password reset text,
        // whose click leads to passwordReset.
        accountIdText.setText(userEmail != null && loggedIn ? userEmail : getString(R.string.password_reset));
    }

    /**
     * startLogin only starts the login task, so the requestFeaturesList call here uses whatever
     * device id and email are already stored. After a successful login, gotLogin requests again.
     */
    @Override
    public void getRegistration(String email, String password) {
        startLogin(email, password);
        if (featureManager != null) {
            featureManager.resetFeatures();
        }
        requestFeaturesList();
    }

    /**
     * Binds each view to its click handler, then loads the stored email and events. knownEvents
     * must be loaded before any countUnread call, and the closing updateEvents call sorts the
     * stored list and fills the badge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resourceManager = new ServerResourceManager(getApplicationContext());
        setContentView(R.layout.activity_launch);
        urlText = findViewById(R.id.info_url);
        loginText = findViewById(R.id.launch_login);
        loginText.setOnClickListener((view) -> handleLogin());
        logoutText = findViewById(R.id.launch_logout);
        logoutText.setOnClickListener((view) -> handleLogout());
        accountText = findViewById(R.id.launch_account);
        accountText.setOnClickListener((view) -> accountClick());
        accountIdText = findViewById(R.id.account_id);
        accountIdText.setOnClickListener((view) -> passwordReset());
        expiredText = findViewById(R.id.expired_id);
        unlockText = findViewById(R.id.launch_unlock);
        unlockText.setOnClickListener((view) -> showUnlock(userEmail));
        mediaText = findViewById(R.id.launch_media);
        mediaText.setOnClickListener((view) -> mediaClick());
        cableCamText = findViewById(R.id.launch_cable);
        cableCamText.setOnClickListener((view) -> cableCamClick());
        missionText = findViewById(R.id.launch_mission);
        missionText.setOnClickListener((view) -> missionClick());
        onlineText = findViewById(R.id.info_online);
        onlineText.setOnClickListener((view) -> promptForWifi());
        offlineText = findViewById(R.id.info_offline);
        offlineText.setOnClickListener((view) -> promptForWifi());
        settingsView = findViewById(R.id.launch_settings);
        settingsView.setOnClickListener((view) -> UiUtils.editSettings(LaunchActivity.this));
        telemetryText = findViewById(R.id.launch_telemetry);
        telemetryText.setOnClickListener((view) -> telemetryClick());
        summaryText = findViewById(R.id.launch_stats);
        summaryText.setOnClickListener((view) -> statsClick());
        equipmentText = findViewById(R.id.launch_equipment);
        equipmentText.setOnClickListener((view) -> showEquipmentActivity());
        helpIcon = findViewById(R.id.online_help_icon);
        helpIcon.setOnClickListener((view) -> onlineHelpClick());
        uavIcon = findViewById(R.id.uav_icon);
        uavIcon.setOnClickListener((view) -> UiUtils.showAbout(this));
        progressWheel = findViewById(R.id.loading_panel);
        userEmail = Settings.getUserEmail(this);
        knownEvents = Settings.getEvents(this);
        findViewById(R.id.mail_icon).setOnClickListener((view) -> readMessages());
        mailText = findViewById(R.id.mail_count);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode is read for the update requests; if the lookup fails, appVersion keeps
            // its default of 0.
            appVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve version code", e);
        }
        updateEvents(knownEvents);
    }

    /**
     * Releases what onResume acquired before calling super. Setting updateTask to null after
     * cancelling lets a later requestFeaturesList start a new fetch.
     */
    @Override
    protected void onPause() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
        super.onPause();
    }

    /**
     * Reloads the features from Settings on each resume, so changes stored elsewhere take effect.
     * Then it registers the network receiver, refreshes the equipment flag, starts the server if
     * needed and redraws the menus.
     */
    @Override
    protected void onResume() {
        View target = findViewById(R.id.main_layout);
        if (featureManager == null) {
            featureManager = new FeatureManager(Settings.getFeatures(this), this);
        } else {
            featureManager.updateFeatures(Settings.getFeatures(this), this);
        }
        TelemetryContent.updateTelemetryList();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Night-time background outside 08:00-18:59
        if (hour < 8 || hour > 18) {
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{-815025, -12893327});
            gradient.setCornerRadius(0f);
            target.setBackground(gradient);
        }
        Log.i(TAG, "Resume");
        listenForNetworkChanges();
        hasAnyEquipment = Settings.hasAnyEquipment(this);
        startServerIfNecessary();
        updateMenus();
        // The intro alert appears once; the flag is stored right after it is shown.
        if (! Settings.hasShownIntro(this)) {
            UiUtils.showAlert(R.string.intro_title, R.string.intro_message, this);
            Settings.setShownIntro(true, this);
        }
        super.onResume();
    }

    /**
     * Takes the device id from ClientUtils, not from Settings. The callback captures it together
     * with the email, so gotLogin stores both only when the status is OK.
     */
    @Override
    public void startLogin(String email, String password) {
        String deviceId = ClientUtils.getDeviceId(this);
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        DroneType type = FileUtils.getDroneType();

        final LoginTask task = new LoginTask(email, password, deviceId, model, manufacturer, type,
                status -> gotLogin(status, email, deviceId));
        showProgress(true);
        task.execute();
    }
}
