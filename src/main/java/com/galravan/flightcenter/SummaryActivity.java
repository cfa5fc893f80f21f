/*
 * Shows one saved flight summary, read from a JSON file named by the launching intent, and lets
 * the user edit its note, location, weather, equipment and media thumbnail. Each edit changes the
 * in-memory Summary, writes the whole file back through saveSummary, and refreshes the affected
 * views. onCreate must read the summary first, because the telemetry path, the start position used
 * for location and weather lookups, the flight fragments and the media grid all derive from it.
 * SyncManager callbacks drive sync state: syncOnLine sets canUpload, which gates the sync dialog,
 * and syncComplete rereads the file and redraws the media grid.
 */
package com.galravan.flightcenter;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galravan.flightcenter.client.LocationTask;
import com.galravan.flightcenter.client.WeatherTask;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.sync.EquipmentControl;
import com.galravan.flightcenter.sync.MediaHandler;
import com.galravan.flightcenter.sync.SummaryHandler;
import com.galravan.flightcenter.sync.SummaryItem;
import com.galravan.flightcenter.sync.SyncFragment;
import com.galravan.flightcenter.sync.SyncManager;
import com.galravan.flightcenter.ui.HeaderGridView;
import com.galravan.flightclient.model.FileType;
import com.galravan.uav.data.Formatter;
import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.UserEquipmentDto;
import com.galravan.uav.data.summary.MediaItem;
import com.galravan.uav.data.summary.Weather;
import com.galravan.uav.data.yuneec.Flight;
import com.galravan.uav.data.yuneec.Summary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implements four listener interfaces so the media, equipment and sync fragments and the
 * SyncManager can call back into this activity with edits and status.
 */
public class SummaryActivity extends AppCompatActivity implements
    MediaFragment.MediaItemListener, ChooseEquipmentFragment.EquipmentListener,
    SyncManager.SyncManagerListener, SyncFragment.SyncListener {

    /**
     * Intent extra holding the summary file name, resolved against FileUtils.getSummaryDir() in
     * onCreate.
     */
    public static final String SUMMARY_FILE_EXTRA = "summary.file.extra";
    /**
     * Boolean intent extra. When true, the telemetry button finishes this activity instead of
     * starting a MapActivity.
     */
    public static final String FROM_TELEMETRY_EXTRA = "summary.from.telemetry";
    private static final String TAG = "SummaryActivity";
    /**
     * Absolute path of the telemetry log, built in onCreate from the telemetry directory and the
     * summary's telemetry file name.
     */
    private String telemetryFile;
    private Summary summary;
    private File summaryFile;

    private MediaItemAdapter mediaAdapter;
    /**
     * Sorted copy of the summary's media, shared by the grid adapter and, after itemChanged, by
     * summary.setMedia. After creation it is cleared and refilled in place, never replaced.
     */
    private List<MediaItem> mediaList;
    /**
     * Filled by readSummary with the position at time zero. Its coordinates feed the location and
     * weather lookups, and its validity enables their buttons.
     */
    private UavPosition position;

    private Button syncButton;
    private SyncManager syncManager;
    private Button locationButton;
    private Button weatherButton;
    private boolean fromTelemetry;
    /**
     * Sync-tracking entry for this log from SummaryHandler. It may be null, and syncComplete
     * replaces it.
     */
    private SummaryItem summaryItem;

    /**
     * Starts false and is changed only by syncOnLine. Until then itemSync shows a prompt or alert
     * instead of the sync dialog.
     */
    private boolean canUpload = false;
    /**
     * Package versionCode, or 0 when the lookup fails, passed to the location and weather tasks.
     */
    private int appVersion;

    /**
     * Adds one FlightFragment per flight in a single transaction, numbered from 1, so the third
     * flight gets 3. executePendingTransactions applies the additions at once instead of on a
     * later pass.
     */
    private void addFlights() {
        List<Flight> flights = summary.getFlightList();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < flights.size(); i++) {
            Flight flight = flights.get(i);
            transaction.add(R.id.mediaViewGroup, FlightFragment.newInstance(flight, i + 1), null);
        }
        transaction.commit();
        getFragmentManager().executePendingTransactions();
        Log.i(TAG, "Added all flights");
    }

    /**
     * Builds a fresh media list, binds it to the grid together with the current thumbnail name,
     * then fills in the image and video counts. Runs once, from onCreate.
     */
    private void addMediaItems() {
        mediaList = new ArrayList<>();
        addSortedMedia();
        mediaAdapter = new MediaItemAdapter(this, mediaList, summary.getThumbnail(), getSupportFragmentManager());
        HeaderGridView mediaGrid = (HeaderGridView) findViewById(R.id.mediaViewGroup);
        mediaGrid.setAdapter(mediaAdapter);
        updateMediaSummary();
    }

    /**
     * Refills mediaList in place from the summary in ascending timestamp order. A null media list
     * leaves it empty. Items with equal timestamps keep their order, because Collections.sort is
     * stable.
     */
    private void addSortedMedia() {
        mediaList.clear();
        if (summary.getMedia() == null) {
            return;
        }
        mediaList.addAll(summary.getMedia());
        if (mediaList != null && mediaList.size() > 0) {
            Collections.sort(mediaList, (m1, m2) -> Long.compare(m1.getTimestamp(), m2.getTimestamp()));
        }
    }

    /**
     * Opens the equipment chooser with the user's equipment, the summary's current selection and
     * the id map. The chosen list comes back through equipmentListChanged.
     */
    private void editEquipment(List<UserEquipmentDto> userEquipment, Map<Long, Long> idMap) {
        ChooseEquipmentFragment.getInstance(userEquipment, summary.getEquipment(), idMap)
            .show(getSupportFragmentManager(), "edit.equip");
    }

    /**
     * The new note is written to four places: the notes view, the summary title, the summary item
     * if there is one, and SummaryHandler's record keyed by telemetry file name.
     */
    private void editNote() {
        UiUtils.editNote(telemetryFile, this, new UiUtils.OnNoteEdit() {
            @Override
            public boolean onEdited(String title) {
                TextView notes = (TextView) findViewById(R.id.valNotes);
                notes.setText(title);
                summary.setTitle(title);
                if (summaryItem != null) {
                    summaryItem.setNote(title);
                }
                saveSummary();
                SummaryHandler.INSTANCE.updateNote(summary.getTelemetryFileName(), title);
                return true;
            }
        });
    }

    /**
     * Linear search for the name of the equipment with the given id. It returns null when nothing
     * matches, including for a null id, because equals(null) is false.
     */
    private String findDescription(Long equipmentId, List<UserEquipmentDto> userEquipment) {
        for (UserEquipmentDto dto: userEquipment) {
            if (dto.getId().equals(equipmentId)) {
                return dto.getName();
            }
        }
        return null;
    }

    /**
     * Prompts with the current location as the default text. One callback looks a name up into the
     * prompt's EditText, and the other stores the accepted name through updateLocation.
     */
    private void getLocation() {
        UiUtils.promptUser(summary.getLocation(), R.string.location_prompt_title, 0,
            R.string.location_prompt_button, text -> getLocation(text), this, name -> updateLocation(name));
    }

    /**
     * Disables the weather button until receivedWeather re-enables it, so this button can have
     * only one request in flight. The request uses the flight start time and the position at time
     * zero.
     */
    private void getWeather() {
        String userEmail = Settings.getUserEmail(this);
        String deviceId = Settings.getDeviceId(SummaryActivity.this);
        weatherButton.setEnabled(false);
        new WeatherTask(userEmail, deviceId, appVersion, position.getLatitude(), position.getLongitude(),
            summary.getStartTime(), results -> receivedWeather(results)).execute();
    }

    /**
     * Passes the sync fragment's request unchanged to the SyncManager.
     */
    @Override
    public void doSync(SummaryItem summaryItem, boolean mediaChanged, boolean isDefaultAnonymous) {
        syncManager.doSync(summaryItem, mediaChanged, isDefaultAnonymous);
    }

    /**
     * Applies the chooser's selection to the summary item first, when there is one, and then to
     * the summary. It then redraws the equipment text from the stored settings and saves the file.
     */
    @Override
    public void equipmentListChanged(List<Long> selectedItems) {
        if (summaryItem != null) {
            SummaryHandler.INSTANCE.setEquipment(summaryItem, selectedItems, true);
        }
        summary.setEquipment(selectedItems);
        showEquipment(selectedItems, Settings.getEquipment(this), Settings.getEquipmentIdMap(this));
        saveSummary();
    }

    /**
     * Starts a reverse lookup of the start coordinates. The name arrives in the given EditText
     * through receivedLocation. Always returns false to the prompt.
     */
    private boolean getLocation(EditText text) {
        String userEmail = Settings.getUserEmail(this);
        String deviceId = Settings.getDeviceId(this);
        new LocationTask(userEmail, deviceId, appVersion,
            position.getLatitude(), position.getLongitude(),
            locationName -> receivedLocation(locationName, text)).execute();
        return false;
    }

    /**
     * Replaces the list entry whose local name matches, keeping the same list instance so the
     * adapter and the summary still share it. When no entry matches, the list is unchanged, but
     * the thumbnail, save and redraw steps still run.
     */
    @Override
    public void itemChanged(MediaItem mediaItem, boolean setThumb) {
        Log.i(TAG, "Got changed event for item " + setThumb);
        for (int i = 0; i < mediaList.size(); i++) {
            MediaItem item = mediaList.get(i);
            if (mediaItem.getLocalName().equals(item.getLocalName())) {
                Log.i(TAG, "Updated item " + mediaItem.getLocalName());
                mediaList.set(i, mediaItem);
                break;
            }
        }
        // hold on to same list
        summary.setMedia(mediaList);
        // Setting makes this item the thumbnail. Clearing removes the thumbnail only when this
        // item currently holds it, so unchecking another item leaves it alone.
        if (setThumb) {
            summary.setThumbnail(mediaItem.getLocalName());
        } else {
            if (mediaItem.getLocalName().equals(summary.getThumbnail())) {
                summary.setThumbnail(null);
            }
        }
        // Persists the file before pushing the item to MediaHandler and redrawing.
        saveSummary();
        MediaHandler.INSTANCE.update(mediaItem);
        // redraw grid, not the summary item
        mediaAdapter.setCurrentThumb(summary.getThumbnail());
        mediaAdapter.notifyDataSetChanged();
        updateMediaSummary();
    }

    /**
     * Until syncOnLine has allowed uploads, the user gets a prompt to configure sharing when no
     * share setting exists, or a no-wifi alert otherwise. Only when uploads are allowed does the
     * sync dialog open, with the current item and the manager's status.
     */
    public void itemSync() {
        if (!canUpload) {
            if (Settings.getShareAs(this) == null) {
                UiUtils.showConfirm(R.string.configure_equipment, R.string.configure_explanation, () -> {
                    startActivity(new Intent(this, EquipmentActivity.class));
                }, this);
                return;
            }
            UiUtils.showAlert(R.string.cannot_upload, R.string.upload_no_wifi, this);
            return;
        }
        Log.i(TAG, "Starting sync dialog");
        SyncFragment.newInstance(summaryItem, syncManager.getStatus())
            .show(getSupportFragmentManager(), "sync.fragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        Intent intent = getIntent();
        fromTelemetry = intent.getBooleanExtra(FROM_TELEMETRY_EXTRA, false);
        summaryFile = new File(FileUtils.getSummaryDir(), getIntent().getStringExtra(SUMMARY_FILE_EXTRA));
        // Must run before the telemetry path, the item lookup and all view setup below, because
        // each of them reads summary or position.
        readSummary();
        telemetryFile = new File(FileUtils.getTelemetryDir(), summary.getTelemetryFileName()).getAbsolutePath();
        EquipmentControl control = new EquipmentControl(this);
        SummaryHandler summaryHandler = SummaryHandler.INSTANCE;
        // Refreshes the handler's list with the default equipment, then looks up this log's item
        // by telemetry file name. The result may be null.
        summaryHandler.refreshList(control.getDefaultEquipment(), this);
        summaryItem = summaryHandler.getItemFor(summary.getTelemetryFileName());
        Log.i(TAG, "Got summary with " + summary.getFlightList().size() + " flights");
        // Display units are set before populateSummaryFields formats the values.
        Formatter.setDisplayUnits(Settings.getDisplayUnits(this));

        populateSummaryFields();
        addFlights();
        addMediaItems();
        setupEquipment();
        syncButton = (Button) findViewById(R.id.btnSync);
        syncButton.setOnClickListener(v -> itemSync());
        updateSyncButton();

        findViewById(R.id.btnSummaryNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editNote();
            }
        });
        locationButton = (Button) findViewById(R.id.btnSummaryLocation);
        // Both lookups need a valid start position, so without one their buttons start disabled.
        locationButton.setEnabled(position.isLocationValid());
        locationButton.setOnClickListener(v -> getLocation());
        weatherButton = (Button) findViewById(R.id.btnSummaryWeather);
        weatherButton.setEnabled(position.isLocationValid());
        weatherButton.setOnClickListener(v -> getWeather());
        findViewById(R.id.btnTelemetry).setOnClickListener(v -> showTelemetry());
        // The activity is both the context and the listener. onResume and onPause start and stop
        // the manager's network listening.
        syncManager = new SyncManager(this, this);

        int version;
        try {
            // Clicks are dispatched only after onCreate returns, so appVersion is set before any
            // location or weather task can start.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve version code", e);
            version = 0;
        }
        appVersion = version;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Network change callbacks stop while the activity is paused. onResume restarts them.
        syncManager.stopListeningForNetworkChanges();
    }

    @Override
    protected void onResume() {
        super.onResume();
        syncManager.listenForNetworkChanges();
    }

    /**
     * Rewrites every summary text field from the current summary. It is called again after
     * location and weather changes. The note shown comes from NoteManager for the telemetry file,
     * not from summary.getTitle.
     */
    private void populateSummaryFields() {
        setTitle(summary.getTelemetryFileName());
        TextView summaryField = (TextView) findViewById(R.id.valStartDate);
        summaryField.setText(Formatter.DATE.format(summary.getStartTime()));
        summaryField = (TextView) findViewById(R.id.valEndDate);
        summaryField.setText(Formatter.DATE.format(summary.getEndTime()));
        summaryField = (TextView) findViewById(R.id.valDuration);
        summaryField.setText(Formatter.MILLIS.format(summary.getDuration()));
        summaryField = (TextView) findViewById(R.id.valTotalFlights);
        summaryField.setText(Integer.toString(summary.getFlightList().size()));
        String note = NoteManager.getNoteFor(telemetryFile, this);
        summaryField = (TextView) findViewById(R.id.valNotes);
        summaryField.setText(note);
        summaryField = (TextView) findViewById(R.id.valLocation);
        // A null location shows as empty text.
        summaryField.setText(summary.getLocation() != null? summary.getLocation() : "");
        summaryField = (TextView) findViewById(R.id.valWeather);
        summaryField.setText(shortVersion(summary.getWeather()));
    }

    /**
     * Always replaces position with a new object, then parses the JSON and fills position with the
     * state at time 0. On a missing or unreadable file it logs the error, and summary keeps its
     * previous value.
     */
    private void readSummary() {
        position = new UavPosition();
        try (Reader reader = new FileReader(summaryFile)) {
            summary = Summary.fromJson(reader);
            summary.positionAtTime(0L, 0, position);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Could not find summary file " + summaryFile.getAbsolutePath());
        } catch (IOException e) {
            Log.w(TAG, "IOException reading summary" + summaryFile.getAbsolutePath());
        }
    }

    /**
     * A null name means the lookup failed. The alert's message depends on whether wifi is on: the
     * lookup is blamed on wifi, the connection otherwise. On failure the EditText is left as it
     * was.
     */
    private void receivedLocation(String locationName, EditText text) {
        if (locationName == null) {
            if (syncManager.isOnWifi()) {
                UiUtils.showAlert(R.string.location_failed_title, R.string.location_failed_message,
                    SummaryActivity.this);
            } else {
                UiUtils.showAlert(R.string.not_online, R.string.need_wifi_location, SummaryActivity.this);
            }
            return;
        }
        text.setText(locationName);
    }

    /**
     * Re-enables the button on every outcome. Only a non-null result is stored and saved, but the
     * fields are redrawn either way.
     */
    private void receivedWeather(Weather weather) {
        weatherButton.setEnabled(true);
        if (weather == null) {
            if (syncManager.isOnWifi()) {
                UiUtils.showAlert(R.string.weather_failed_title, R.string.weather_failed_message,
                    SummaryActivity.this);
            } else {
                UiUtils.showAlert(R.string.not_online, R.string.need_wifi_weather, SummaryActivity.this);
            }
        } else {
            summary.setWeather(weather);
            saveSummary();
        }
        populateSummaryFields();
    }

    /**
     * Overwrites the whole file with the current JSON. A write failure shows an alert, and the
     * in-memory summary keeps the change.
     */
    private void saveSummary() {
        if (summaryFile != null) {
            try (Writer writer = new FileWriter(summaryFile)){
                summary.toJson(writer);
            } catch (IOException e) {
                UiUtils.showAlert(R.string.write_warning, R.string.write_failed, SummaryActivity.this);
            }
        } else {
            Log.w(TAG, "No summary file specified, not saving");
        }
    }

    /**
     * When the item's equipment differs from the summary's, either by missing an id or by size,
     * the item's list wins: the summary takes it and the item goes to markUnsynced. Example:
     * summary [1,2], item [1,3]; [1,3] does not contain 2, so the summary becomes [1,3]. A null
     * item list leaves the summary unchanged.
     */
    private void setupEquipment() {
        List<UserEquipmentDto> userEquipment = Settings.getEquipment(this);
        Map<Long, Long> idMap = Settings.getEquipmentIdMap(this);
        List<Long> selectedEquipment = summary.getEquipment();
        if (summaryItem != null) {
            List<Long> itemEquipment = summaryItem.getEquipmentList();
            if (itemEquipment != null && (selectedEquipment == null || !itemEquipment.containsAll(selectedEquipment)
                || itemEquipment.size() != selectedEquipment.size())) {
                SummaryHandler.INSTANCE.markUnsynced(summaryItem);
                summary.setEquipment(itemEquipment);
                Log.i(TAG, "Summary equipment updated to " + itemEquipment);
            } else {
                Log.i(TAG, "Summary equipment matches " + itemEquipment);
            }
        } else {
            Log.w(TAG, "Summary Item is null");
        }
        Button equipmentEdit = (Button) findViewById(R.id.btnEquipmentEdit);
        // Editing is enabled only when the user has at least one equipment entry.
        equipmentEdit.setEnabled(userEquipment != null && userEquipment.size() > 0);
        equipmentEdit.setOnClickListener(v -> {
            editEquipment(userEquipment, idMap);

        });
        showEquipment(summary.getEquipment(), userEquipment, idMap);
    }

    /**
     * Builds a one-line weather text from only the fields that are present, each with its own
     * trailing spacing. Null weather gives an empty string. The bearing appears twice, as raw
     * degrees and in Formatter.BEARING form.
     */
    private String shortVersion(Weather weather) {
        StringBuilder builder = new StringBuilder();
        if (weather == null) {
            return builder.toString();
        }
        if (weather.getWindSpeedMetersSec() != null) {
            builder.append("Wind ").
                append(Formatter.SPEED.format(weather.getWindSpeedMetersSec().doubleValue())).
                append(" ");
        }
        if (weather.getWindBearing() != null) {
            builder.append(weather.getWindBearing()).append("° ").
                append(Formatter.BEARING.format(weather.getWindBearing().intValue())).append("  ");
        }
        if (weather.getTemperatureC() != null) {
            builder.append("Temp ").
                append(Formatter.TEMP.format(weather.getTemperatureC().doubleValue())).
                append("  ");
        }
        if (weather.getCloudCoverPercent() != null) {
            builder.append("Cloud ").
                append(weather.getCloudCoverPercent()).
                append("%  ");
        }
        if (weather.getHumidityPercent() != null) {
            builder.append("Humidity ").append(weather.getHumidityPercent()).append("%");
        }
        if (weather.getWeatherNote() != null) {
            builder.append("  - ").append(weather.getWeatherNote());
        }
        return builder.toString();
    }


    /**
     * Joins the names of the selected ids with " / ". Each id is tried directly, then through its
     * mapped id in idMap, and ids with no match are skipped. Example: ids [5,7], where 5 is named
     * Frame and 7 is unknown but maps to 3, named Cam, gives "Frame / Cam".
     */
    private void showEquipment(List<Long> selectedEquipment, List<UserEquipmentDto> userEquipment, Map<Long, Long> idMap) {
        StringBuilder equipBuilder = new StringBuilder();
        for (Long equipmentId: selectedEquipment) {
            String description = findDescription(equipmentId, userEquipment);
            if (description == null && idMap != null) {
                description = findDescription(idMap.get(equipmentId), userEquipment);
            }
            if (description != null) {
                if (equipBuilder.length() > 0) {
                    equipBuilder.append(" / ");
                }
                equipBuilder.append(description);
            }
        }
        TextView valEquip = (TextView) findViewById(R.id.valEquipment);
        valEquip.setText(equipBuilder.toString());
    }

    /**
     * When this activity was opened from the map, finishing returns there. Otherwise it starts a
     * MapActivity for the telemetry file, flagged as coming from the summary, or shows an alert if
     * the file no longer exists.
     */
    private void showTelemetry() {
        if (fromTelemetry) {
            finish(); // map will be waiting
        } else {
            if (new File(telemetryFile).exists()) {
                Intent intent = new Intent(SummaryActivity.this, MapActivity.class);
                intent.putExtra("telemetry-file", telemetryFile);
                intent.putExtra(MapActivity.FROM_SUMMARY_EXTRA, true);
                startActivity(intent);
            } else {
                UiUtils.showAlert(R.string.missing_telemetry_title, R.string.missing_telemetry_message,
                    SummaryActivity.this);
            }
        }
    }

    @Override
    public void syncComplete(SummaryItem summaryItem) {
        // Keeps the returned item, then refills the existing list from the reread summary, so the
        // adapter shows the new media without being rebuilt. The text fields and the adapter's
        // thumbnail are not refreshed here.
        this.summaryItem = summaryItem;
        updateSyncButton();
        // reload the summary from its file
        readSummary();
        addSortedMedia();
        mediaAdapter.notifyDataSetChanged();
    }


    @Override
    public void syncUpdated() {
    }

    @Override
    public void syncOnLine(boolean canUpload, String size) {
        // Only the upload flag is kept; size is not used.
        this.canUpload = canUpload;
    }

    /**
     * Stores, saves and redisplays the accepted name, and returns true to the prompt.
     */
    private boolean updateLocation(String locationName) {
        summary.setLocation(locationName);
        saveSummary();
        populateSummaryFields();
        return true;
    }

    /**
     * Counts only items whose local file is readable, split into images and videos; other types
     * are not counted. Synced counts leave out items with sync turned off. Example: three readable
     * images, one with sync off, fill sync_format with 2 and 3. A type with zero items shows the
     * none string.
     */
    private void updateMediaSummary() {
        int totalVideo = 0;
        int syncVideo = 0;
        int totalImages = 0;
        int syncImages = 0;
        for (MediaItem mediaItem: mediaList) {
            File file = FileUtils.fileForItem(mediaItem);
            if (!file.canRead()) {
                continue;
            }
            if (mediaItem.getMediaType() == FileType.IMAGE) {
                totalImages++;
                if (!mediaItem.isSyncOff()) {
                    syncImages++;
                }
            } else if (mediaItem.getMediaType() == FileType.VIDEO) {
                totalVideo++;
                if (!mediaItem.isSyncOff()) {
                    syncVideo++;
                }
            }
        }
        TextView txtSyncVideo = (TextView) findViewById(R.id.valSyncVideo);
        TextView txtSyncImages = (TextView) findViewById(R.id.valSyncImages);
        if (totalVideo == 0) {
            txtSyncVideo.setText(R.string.none);
        } else {
            txtSyncVideo.setText(String.format(getString(R.string.sync_format), syncVideo, totalVideo));
        }
        if (totalImages == 0) {
            txtSyncImages.setText(R.string.none);
        } else {
            txtSyncImages.setText(String.format(getString(R.string.sync_format), syncImages, totalImages));
        }
    }

    private void updateSyncButton() {
        // Only ever sets the checked icon; nothing here removes it again. A summary whose log has
        // no summary item has nothing to show.
        if (summaryItem != null && summaryItem.isSynchronized()) {
            syncButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle, 0, 0, 0);
        }
    }

    @Override
    public void thumbChanged(String localName, boolean setThumb) {
        Log.i(TAG, "Got thumnail changed " + setThumb);
        if (setThumb) {
            summary.setThumbnail(localName);
        } else {
            if (localName.equals(summary.getThumbnail())) {
                summary.setThumbnail(null);
            }
        }
        saveSummary();
        mediaAdapter.setCurrentThumb(summary.getThumbnail());
        mediaAdapter.notifyDataSetChanged();
    }

}
