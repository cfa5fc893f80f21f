/*
 * Shows a recorded flight or a cable cam route on an osmdroid map and replays the aircraft's
 * position along it with a seek bar. Two AsyncTasks parse the files named in the launching intent
 * or picked from a dialog, then hand the result back on the UI thread to setTelemetry or
 * setCableCamParser. Those methods add route overlays, choose the routeProvider and size the seek
 * bar to the route's duration. Each seek bar change goes through showFlightProgress, which moves
 * the position overlay and feeds the same point to the location overlay through this activity's
 * IMyLocationProvider methods. Playback is a background thread that advances the seek bar in real
 * time until it is stopped or replaced.
 */
package com.galravan.flightcenter;

import android.support.v7.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.osmdroid.api.IMapController;

import com.galravan.flightcenter.cablecam.CableCamParser;
import com.galravan.flightcenter.cablecam.Waypoint;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.maps.PolylineCache;
import com.galravan.flightcenter.maps.Position;
import com.galravan.flightcenter.maps.PositionOverlay;
import com.galravan.flightcenter.missions.Mission;
import com.galravan.flightcenter.sync.EquipmentControl;
import com.galravan.flightcenter.sync.MediaHandler;
import com.galravan.flightcenter.sync.SummaryHandler;
import com.galravan.flightcenter.sync.SummaryItem;
import com.galravan.flightcenter.telemetry.TelemetryFactory;
import com.galravan.flightcenter.telemetry.TelemetrySource;
import com.galravan.flightclient.model.DroneType;
import com.galravan.uav.data.DisplayUnits;
import com.galravan.uav.data.Formatter;
import com.galravan.uav.data.ParserEvent;
import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.yuneec.Flight;
import com.galravan.uav.data.yuneec.Summary;

import org.osmdroid.config.Configuration;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Displays a map of a flight log or cable cam route, and plays back the
 * position along it.
 */
public class MapActivity extends AppCompatActivity implements IMyLocationProvider {

    private final static String TAG = "MapActivity";

    /**
     * Factor by which to scale the map tiles.
     */
    public static final double TILE_SCALE_FACTOR = 1.6;

    /**
     * Kept from onCreateOptionsMenu so the UiUtils icon updates can reach menu items outside
     * onPrepareOptionsMenu; it stays null until the menu is first built.
     */
    private Menu optionsMenu = null;

    /**
     * Follow mode, toggled from the centre menu item; while true, the location overlay keeps the
     * map centred on the replayed position.
     */
    private boolean isFollowing = false;

    /**
     * Set by stopPlay and polled by the playback loop, so a running thread ends within one 80 ms
     * sleep.
     */
    private volatile boolean playCancelled = false;

    private TelemetrySource tsource;
    /**
     * One Location object reused for every replayed point; showFlightProgress overwrites its
     * fields in place and it is what getLastKnownLocation returns.
     */
    private Location location;
    private PositionOverlay positionOverlay;
    private MyLocationNewOverlay locationOverlay;
    /**
     * Written by the UI thread and read by the playback thread, which stops once it is replaced.
     */
    private volatile Thread playThread;
    /**
     * Compared by reference in onResume to detect that the user picked another map source in
     * settings.
     */
    private TileSource currentTileSource;
    /**
     * True when the map was opened from the summary screen, in which case the stats item closes
     * this activity instead of opening another summary.
     */
    private boolean fromSummary;

    private CableCamParser currentCableCam;

    /**
     * Source of times and positions for the seek bar: the telemetry when one is loaded, otherwise
     * the cable cam.
     */
    private RouteProvider routeProvider;

    private class LoadTelemetryTask extends
            AsyncTask<String, UavPosition, TelemetrySource> {

        private final MapActivity activity;

        public LoadTelemetryTask(MapActivity a) {
            this.activity = a;
        }

        /**
         * Parses the telemetry file off the UI thread; each position the parser reports is
         * published only to animate the loading text. Returns null for a null path or an
         * IOException, which setTelemetry then ignores.
         */
        @Override
        protected TelemetrySource doInBackground(final String... tfile) {
            try {
                if (tfile[0] == null) {
                    return null;
                }
                Log.i(TAG, "Starting load for " + tfile[0]);

                // The drone type chosen in FileUtils decides how TelemetryFactory reads the file.
                return TelemetryFactory.forFile(new File(tfile[0]),
                        FileUtils.getDroneType(), (ParserEvent e, UavPosition position) -> {
                            publishProgress(position);
                        });


            } catch (final IOException ex) {
                Log.e(TAG, "Couldn't load file ", ex);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(UavPosition... values) {
            activity.animateLoading();
        }

        @Override
        protected void onPostExecute(final TelemetrySource telemetry) {
            activity.setTelemetry(telemetry);
        }
    }

    private class LoadCableCamTask extends
            AsyncTask<String, LatLong, CableCamParser> {


        private final MapActivity activity;

        public LoadCableCamTask(MapActivity a) {
            this.activity = a;
        }

        /**
         * Parses a cable cam file off the UI thread; only RuntimeException is caught here, and
         * both it and a null path give a null result that setCableCamParser ignores.
         */
        @Override
        protected CableCamParser doInBackground(final String... cableCamFile) {
            try {
                if (cableCamFile[0] == null) {
                    return null;
                }
                Log.i(TAG, "Starting load for " + cableCamFile[0]);
                File f = new File(cableCamFile[0]);
                return new CableCamParser(f);

            } catch (final RuntimeException ex) {
                Log.e(TAG, "Couldn't load file ", ex);
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(LatLong... values) {
        }

        @Override
        protected void onPostExecute(final CableCamParser ccp) {
            activity.setCableCamParser(ccp);
        }

    }


    /**
     * Builds the overlay for the replayed position and the PositionOverlay drawn over it, and adds
     * both to the map. The activity itself is the location provider, so the overlay's dot follows
     * playback instead of the device GPS.
     */
    private void createLocationOverlay(final MapView map) {

        // While follow mode is on, calls to disableFollowLocation are ignored, including ones the
        // overlay makes for itself. updateFollowMode clears isFollowing before calling it, so the
        // user's toggle still turns following off.
        locationOverlay = new MyLocationNewOverlay(this, map) {
            @Override
            public void disableFollowLocation() {
                if (!isFollowing) {
                    super.disableFollowLocation();
                }
            }
        };

        final Bitmap myLocationImage = BitmapFactory.decodeResource(
                this.getResources(), R.drawable.ic_menu_mylocation);
        final Bitmap directionImage = BitmapFactory.decodeResource(
                this.getResources(), R.drawable.direction_arrow);

        // For this overlay, enabling starts the provider, which is this activity, so
        // startLocationProvider stores the overlay as the consumer that showFlightProgress
        // notifies.
        locationOverlay.enableMyLocation();
        locationOverlay.setDirectionArrow(myLocationImage, directionImage);
        boolean isHPlus = false;
		DroneType droneType = FileUtils.getDroneType();
		if (droneType == DroneType.HPLUS) {
			isHPlus = true;
		}
		// Centres the person icon on the point rather than anchoring its corner.
		locationOverlay.setPersonHotspot(
                myLocationImage.getWidth() / 2, myLocationImage.getHeight() / 2);
        map.getOverlays().add(locationOverlay);
        // The position overlay is added after the location overlay, so it is drawn on top.
        positionOverlay = new PositionOverlay(map, isHPlus, this);
        map.getOverlays().add(positionOverlay);
        updateFollowMode();
    }

    /**
     * Lists the .dmw files in the cable cam directory and loads the one tapped. The names array
     * and the file list share indexes, so the tapped position maps straight back to its file.
     */
    private void selectCableCam() {
        File[] ccFiles = {FileUtils.getCableCamDir(this.getApplicationContext())};
        final SimpleFileList ccList = new SimpleFileList(".dmw", ccFiles);

        final String[] ccNames = new String[ccList.getSize()];
        for (int i = 0; i < ccList.getSize(); i++) {
            ccNames[i] = ccList.getItem(i).getName();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setTitle(R.string.addcc_add_file);
        builder.setItems(ccNames, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String file = ccList.getItem(which).getFile()
                        .getAbsolutePath();
                new LoadCableCamTask(MapActivity.this).execute(file);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Moves the seek bar to the next flight boundary after the current time. The first flight that
     * starts later gives its start; otherwise the first flight still in progress gives its end.
     * Example with flights at offsets 10000–40000 and 60000–90000 ms: from 20000 it goes to 40000,
     * and from 40000 it goes to 60000. With no later boundary, or no telemetry, it goes to the
     * end.
     */
    private void seekForward(final SeekBar seekBar) {
        if (tsource == null) {
            seekBar.setProgress(seekBar.getMax());
            return;
        }

        long closestPos = 0;
        // Seek bar progress is milliseconds from the route start, so the start time is added to
        // compare with flight times.
        final long currentPos = routeProvider.getStartTime() + seekBar.getProgress();
        boolean found = false;
        final Summary summary = tsource.getSummary();
        final List<Flight> flights = summary.getFlightList();
        for (final Flight flight : flights) {

            if (flight.getStartTime() > currentPos) {
                closestPos = (flight.getStartTime() - routeProvider.getStartTime());
                found = true;
                break;
            } else if (flight.getEndTime() > currentPos) {
                closestPos = (flight.getEndTime() - routeProvider.getStartTime());
                found = true;
                break;
            }
        }

        if (!found) {
            seekBar.setProgress(seekBar.getMax());
        } else {
            seekBar.setProgress((int) (closestPos));
        }

    }

    /**
     * Moves the seek bar to the latest flight start or end that is strictly before the current
     * time, with a later value replacing an earlier one as the list is walked. With the flights
     * 10000–40000 and 60000–90000, from 70000 it goes to 60000. With no earlier boundary, or no
     * telemetry, it goes to 0.
     */
    private void seekBackwards(final SeekBar seekBar) {

        if (tsource == null) {
            seekBar.setProgress(0);
            return;
        }

        long closestPos = 0;
        final long currentPos = routeProvider.getStartTime() + seekBar.getProgress();

        final Summary summary = tsource.getSummary();
        final List<Flight> flights = summary.getFlightList();
        for (final Flight flight : flights) {

            if (flight.getStartTime() < currentPos) {
                closestPos = (flight.getStartTime() - routeProvider.getStartTime());
            }
            if (flight.getEndTime() < currentPos) {
                closestPos = (flight.getEndTime() - routeProvider.getStartTime());
            }
        }

        seekBar.setProgress((int) (closestPos));
    }

    /**
     * Acts as a play/pause toggle: starts a playback thread when none runs and the bar is not at
     * its end, stops the running one otherwise, and does nothing at the end when idle.
     */
    private void startPlay(final SeekBar seekBar) {

        final int time = seekBar.getProgress();

        if (playThread == null && (time < seekBar.getMax())) {
            // Playback runs in real time: each tick sets the progress to the start position plus
            // wall-clock milliseconds elapsed, so 80 ms sleeps only set how often the bar is
            // redrawn.
            final long start = System.currentTimeMillis();
            // The loop ends once elapsed time reaches what was left on the bar when play started,
            // e.g. max 90000 with progress 30000 allows 60000 ms.
            final long timeRemaining = seekBar.getMax() - time;
            playCancelled = false;

            playThread = new Thread() {
                @Override
                public void run() {
                    long currentTime;
                    do {
                        currentTime = System.currentTimeMillis();
                        seekBar.setProgress(time
                                + (int) (currentTime - start));
                        try {
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    } while (!playCancelled && playThread == this
                            && currentTime < (start + timeRemaining));

                    // Clearing the field lets the next play press start a fresh thread and
                    // switches the menu back to the play icon; a stopped thread leaves the field
                    // to the one started after it.
                    if (playThread == this) {
                        playThread = null;
                    }

                    // Rebuilding the menu swaps the pause icon back to play once the thread is
                    // done.
                    invalidateOptionsMenu();
                }

            };
            playThread.start();
            invalidateOptionsMenu();
        } else if (playThread != null) {
            stopPlay();
        }
    }

    /**
     * Clearing the field also ends the thread, because its loop checks that it is still the
     * current playThread; the menu rebuild then shows the play icon.
     */
    private void stopPlay() {
        if (playThread != null) {
            playCancelled = true;
            playThread = null;
        }
        invalidateOptionsMenu();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        currentTileSource = Settings.getTileSource(this);

        final SeekBar seek = (SeekBar) findViewById(R.id.map_seek);
        final TextView mapTime = (TextView) findViewById(R.id.map_time);

        // Sets the user agent osmdroid sends when it fetches tiles.
        Configuration.getInstance().setUserAgentValue("com.galravan.flightcenter");
        Log.i(TAG, "In Map Activity, creating a mess");

        final MapView map = (MapView) findViewById(R.id.map);

        map.setTileProvider(currentTileSource.getTileProvider(this));
        map.setMultiTouchControls(true);

        // TileSystem's tile size is static, so it is set again in onResume whenever the tile
        // source changes.
        double scaleFactor = MapActivity.TILE_SCALE_FACTOR
                * map.getTileProvider().getTileSource().getTileSizePixels();
        TileSystem.setTileSize((int) scaleFactor);

        final Intent intent = getIntent();

        // The two file extras are independent: either, both or neither route may be loaded, each
        // by its own task.
        fromSummary = intent.getBooleanExtra(FROM_SUMMARY_EXTRA, false);
        final String file_to_load = intent.getStringExtra("telemetry-file");
        final String cablecam_to_load = intent.getStringExtra("cable-cam-file");
        // The provider string only labels the Location; it is not a system location provider.
        location = new Location(
                "Typhoon");

        showTitle();

        createLocationOverlay(map);

        seek.setProgress(0);
        // Every progress change, whether from the user, playback or a seek button, redraws the
        // position and the time text. Only a drag by the user stops playback, since the playback
        // thread's own updates are not from the user.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int timeVal,
                                          boolean fromUser) {
                if (fromUser) {
                    stopPlay();
                }
                showFlightProgress(timeVal, mapTime);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }

        });

        if (file_to_load != null) {
            new LoadTelemetryTask(this).execute(file_to_load);
        }
        if (cablecam_to_load != null) {
            new LoadCableCamTask(this).execute(cablecam_to_load);
        }
    }

    /**
     * Puts the app name, file name and the file's saved note in the action bar. The telemetry file
     * is preferred, and nothing is shown until one of the two files has loaded.
     */
    private void showTitle() {
        if (tsource == null && currentCableCam == null) {
            return;
        }
        final ActionBar bar = getSupportActionBar();
        final CharSequence text = getText(R.string.app_name);
        File telemetryOrCableCam;
        if (tsource != null) {
            telemetryOrCableCam = tsource.getFile();
        } else {
            telemetryOrCableCam = currentCableCam.getFile();
        }
        String note = NoteManager.getNoteFor(
                telemetryOrCableCam.getAbsolutePath(), this);
        if (bar != null) {
            bar.setTitle(text + " : " + telemetryOrCableCam.getName() + " - "
                    + note);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings may have changed while another screen was in front, so the tile source, tile
        // size and display units are read again on every resume.
        TileSource tileSource = Settings.getTileSource(this);
        if (currentTileSource != tileSource) {
            currentTileSource = tileSource;

            MapView map = (MapView) findViewById(R.id.map);
            map.setTileProvider(currentTileSource.getTileProvider(this));
            double scaleFactor = MapActivity.TILE_SCALE_FACTOR
                    * map.getTileProvider().getTileSource()
                    .getTileSizePixels();

            TileSystem.setTileSize((int) scaleFactor);
        }
        final DisplayUnits units = Settings.getDisplayUnits(this);
        if (positionOverlay != null) {
            positionOverlay.setUnits(units);
        }

        // Formatter's units are set globally, so later text formatting elsewhere uses them too.
        Formatter.setDisplayUnits(units);
        showTitle();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);
        optionsMenu = menu;
        final MenuItem cableCamEdit = optionsMenu.findItem(R.id.icon_cablecam_edit);
        cableCamEdit.setVisible(currentCableCam != null);
        final MenuItem cableCamDebug = menu.findItem(R.id.icon_debug_cablecam);
        cableCamDebug.setVisible(currentCableCam != null && Settings.getDebugMode());

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final MapView map = (MapView) findViewById(R.id.map);
        final SeekBar seek = (SeekBar) findViewById(R.id.map_seek);
        // Each handled item returns true to mark the selection as consumed; other items go to the
        // default handling.
        switch (item.getItemId()) {
            case R.id.icon_cablecam:
                selectCableCam();
                return true;
            case R.id.icon_cablecam_edit:
                // The prompt shows the cable cam file name, and the entered name becomes the
                // mission's note.
                UiUtils.promptUser(currentCableCam.getFile().getName(), R.string.edit_cable_cam, 0, this, new UiUtils.OnNoteEdit() {
					@Override
					public boolean onEdited(String name) {
						editCablecam(name);
						return true;
					}
				});
                // falls through: the cable cam is exported as well
            case R.id.icon_debug_cablecam:
                UiUtils.showAlert(R.string.export_cablecam, "Saved as " +  currentCableCam.exportFile(), this);
                return true;
            case R.id.icon_center:
                // The toggle is stored before updateFollowMode so that the overlay's overridden
                // disableFollowLocation sees the new value.
                isFollowing = !isFollowing;
                updateFollowMode();
                return true;
            case R.id.icon_play:
                startPlay(seek);
                return true;
            case R.id.icon_play_last:
                // Playback is stopped before seeking so the thread does not move the bar straight
                // back.
                stopPlay();
                seekForward(seek);
                return true;
            case R.id.icon_play_first:
                stopPlay();
                seekBackwards(seek);
                return true;
            case R.id.icon_screenshot:
                UiUtils.addScreenshot(map, this);
                return true;
            case R.id.icon_stats:
                showStats();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem cableCamItem = menu.findItem(R.id.icon_cablecam);
        // Only one cable cam can be loaded; after that its item is disabled and drawn in grey.
        cableCamItem.setEnabled(currentCableCam == null);
        if (currentCableCam != null) {
            cableCamItem.setIcon(UiUtils.convertDrawableToGrayScale(
                    getResources().getDrawable(R.drawable.ic_all_inclusive)));
        }
        final MenuItem playItem = menu.findItem(R.id.icon_play);
        // Shows pause while a playback thread is the current one and play otherwise.
        if (playThread != null) {
            playItem.setIcon(getResources().getDrawable(R.drawable.ic_pause));
        } else {
            playItem.setIcon(getResources().getDrawable(R.drawable.ic_play_arrow));
        }
        UiUtils.setMenuItemIcon(optionsMenu, R.id.icon_center,
                isFollowing ? MenuState.SELECTED : MenuState.ENABLED,
                R.drawable.ic_center_focus_strong, this);
        // Stats need telemetry, so the item is disabled while none is loaded.
        UiUtils.setMenuItemIcon(optionsMenu, R.id.icon_stats,
                tsource != null ? MenuState.ENABLED : MenuState.DISABLED,
                R.drawable.ic_poll, this);
        return true;
    }

    /**
     * Turns the loaded cable cam into a new mission under the given name, stores that name as the
     * mission file's note and opens it in MissionActivity; an IOException while creating it is
     * logged and nothing opens.
     */
    private void editCablecam(final String note) {
		try {
			Mission mission = Mission.newMission(note, currentCableCam);
			Intent intent = new Intent(this, MissionActivity.class);
			intent.putExtra("mission-file",
					mission.getFullpath());
			NoteManager.setNoteFor(mission.getFullpath(), note, this);
			startActivity(intent);
		} catch (IOException e) {
			Log.e(TAG, "IO Exception creating mission", e);
		}
	}

    private void showStats() {
        // Returning to the summary that opened this map avoids stacking a second summary screen on
        // top of it.
        if (fromSummary) {
            finish();
            return;
        }

        // try to find an existing summary file, if we don't find one, create
        // one and populate it with what we know from the telemetry file
        final String telemetryName = tsource.getFile().getName();
        String summaryTextfile = FileUtils
                .getSummaryFilename(telemetryName);

        File file = new File(FileUtils.getSummaryDir(),
                summaryTextfile);
        final Intent intent = new Intent(
                this, SummaryActivity.class);

        // An existing summary file is reused as is, and the summary screen is given the file name
        // rather than the path.
        if (file.exists()) {
            intent.putExtra(SummaryActivity.SUMMARY_FILE_EXTRA,
                    summaryTextfile);
        } else {
            // Without a summary file, media and the summary list are refreshed, the telemetry's
            // summary gets media, equipment and the list entry's note as title, and it is written
            // as JSON to the summary file before the screen opens.
            MediaHandler mhandler = MediaHandler.INSTANCE;
            mhandler.syncMedia();
            EquipmentControl eControl = new EquipmentControl(
                    this);
            SummaryHandler shandler = SummaryHandler.INSTANCE;
            shandler.refreshList(eControl.getDefaultEquipment(), this);

            SummaryItem item = shandler.getItemFor(telemetryName);
            Summary summary = tsource.getSummary();
            mhandler.addMedia(summary);
            summary.setEquipment(item
                    .getEquipmentListAndMarkGenerated());
            summary.setTitle(item.getNote());
            shandler.saveList();
            try (Writer writer = new FileWriter(file)) {
                summary.toJson(writer);
            } catch (IOException e) {
            }
            intent.putExtra(SummaryActivity.SUMMARY_FILE_EXTRA, summaryTextfile);
        }
        intent.putExtra(SummaryActivity.FROM_TELEMETRY_EXTRA, true);
        startActivity(intent);

    }

    /**
     * Intent extra set to true by the caller when the map is opened from the summary screen.
     */
    public static final String FROM_SUMMARY_EXTRA = "map.from.summary";

    /**
     * Installs loaded telemetry as both the stats source and the route provider, replacing a cable
     * cam route provider if one came first, and draws its route.
     */
    private void setTelemetry(TelemetrySource telemetry) {
        // A file that could not be read leaves nothing to show.
        if (telemetry == null) {
            return;
        }
        final MapView map = (MapView) findViewById(R.id.map);
        tsource = telemetry;
        routeProvider = telemetry;
        List<Overlay> polyline = PolylineCache.getPolyline(telemetry, false, null, map);
        map.getOverlays().addAll(polyline);
        invalidateOptionsMenu();

        updateAfterLoading(map);
    }

    /**
     * Installs a loaded cable cam and draws its route and waypoint markers. It becomes the route
     * provider only when no telemetry has loaded, so telemetry keeps control of the seek bar
     * whichever task finishes first.
     */
    private void setCableCamParser(CableCamParser cableCamParser) {
        if (cableCamParser == null) {
            return;
        }
        final MapView map = (MapView) findViewById(R.id.map);
        currentCableCam = cableCamParser;
        if (routeProvider == null) {
            routeProvider = cableCamParser;
        }

        List<Overlay> polyline = PolylineCache.getPolyline(cableCamParser, true, null, map);
        map.getOverlays().addAll(polyline);
        // markers for the waypoints
        Overlay controlPoints = getControlPoints(cableCamParser);
        map.getOverlays().add(controlPoints);

        invalidateOptionsMenu();

        updateAfterLoading(map);
    }

    /**
     * Shared final step after either file loads: shows the title and the time at 0, sizes the seek
     * bar to the route's duration in milliseconds, hides the loading text, then zooms to the
     * route's span and centres on it.
     */
    private void updateAfterLoading(final MapView map) {
        showTitle();
        TextView mapTime = (TextView) findViewById(R.id.map_time);
        showFlightProgress(0, mapTime);
        final SeekBar seek = (SeekBar) findViewById(R.id.map_seek);
        seek.setMax(routeProvider.getDurationMillis());
        findViewById(R.id.loading_message).setVisibility(View.INVISIBLE);

        LatLong mapCentre = routeProvider.getCentreGPS();
        Log.i(TAG, "moving Map.." + mapCentre.lat + "," + mapCentre.lng + " span is "
                        + routeProvider.spanLat() + "," + routeProvider.spanLong()
        );

        IMapController controller = map.getController();

        // Zooming is done first and centring after it, so the route's centre ends up in the middle
        // of the view.
        controller.zoomToSpan(routeProvider.spanLat(), routeProvider.spanLong());
        controller.setCenter(new GeoPoint(mapCentre.lat, mapCentre.lng));
    }

    /**
     * Builds a marker overlay with one crosshair per waypoint, labelled "WP-" plus the waypoint's
     * index and centred on its point. Single taps are consumed without any action; long presses
     * are passed on.
     */
    private Overlay getControlPoints(final CableCamParser cableCamParser) {
        final List<OverlayItem> items = new ArrayList<>();
        for (int i = 0; i < cableCamParser.numWaypoints(); i++) {
            final Waypoint waypoint = cableCamParser.getWaypoint(i);
            OverlayItem marker =
                    new OverlayItem("WP-" + waypoint.getIndex(), "",
                            new GeoPoint(waypoint.getLatitude(), waypoint.getLongitude()));
            marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            items.add(marker);

        }
        final Drawable marker = this.getResources().getDrawable(
                R.drawable.crosshair);
        ItemizedIconOverlay<OverlayItem> controlOverlay = new ItemizedIconOverlay<>(items, marker,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                    @Override
                    public boolean onItemSingleTapUp(int index,
                                                     OverlayItem item) {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index,
                                                   OverlayItem item) {
                        return false;
                    }
                }, this);

        return controlOverlay;

    }

    /**
     * Converts a seek bar time (milliseconds from the route start) into a position, moves both
     * overlays to it and writes the time text. Nothing happens before a route has loaded.
     */
    private void showFlightProgress(final int time, final TextView timeText) {
        if (this.routeProvider == null) {
            // we haven't got any telemetry - for now do nothing
            return;
        }

        // The yaw of the position becomes the bearing, which turns the direction arrow of the
        // location overlay.
        final Position position = routeProvider.getLocationAtTime(time, null);

        long startTime = routeProvider.getStartTime();
        location.setLatitude(position.lat);
        location.setLongitude(position.lng);
        location.setBearing((float) position.getYaw());

        // A start time of 0 is treated as a cable cam route, which has no clock time, so elapsed
        // time is shown: 125432 ms gives 125 s, i.e. 2 min 5 s and 432 ms, shown as "02:05.432".
        if (startTime == 0) {
            // this is from a cable cam.
            int seconds = (time / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            int millis = time % 1000;

            timeText.setText(String
                    .format(Locale.getDefault(), "%1$02d:%2$02d.%3$03d",
                            minutes, seconds, millis));
        } else {
            // A flight shows clock time: start plus offset, formatted as hours, minutes and
            // seconds in the device's default time zone.
            final Date flightTime = new Date(startTime
                    + time);

            timeText.setText(String.format("%1$tH:%1$tM:%1$tS", flightTime));

        }
        if (positionOverlay != null) {
            positionOverlay.setPosition(position);
        }

        // Copied to a local first so that stopLocationProvider clearing the field between the
        // check and the call cannot cause a null dereference.
        IMyLocationConsumer locationConsumer = this.locationConsumer;
        if (locationConsumer != null) {
            locationConsumer.onLocationChanged(location, this);
        }

    }

    private IMyLocationConsumer locationConsumer;

    /**
     * Called by the location overlay when it enables itself; the consumer is kept and notified
     * from showFlightProgress, and true reports that the provider started.
     */
    @Override
    public boolean startLocationProvider(IMyLocationConsumer consumer) {
        this.locationConsumer = consumer;
        return true;
    }

    /**
     * After this, replayed positions no longer reach the location overlay, though the position
     * overlay still moves.
     */
    @Override
    public void stopLocationProvider() {
        this.locationConsumer = null;
    }

    @Override
    public Location getLastKnownLocation() {
        return location;
    }

    @Override
    public void destroy() {
    }

    /**
     * Syncs the centre menu icon and the overlay's follow state with isFollowing; it runs at
     * overlay creation and on every toggle.
     */
    private void updateFollowMode() {
        UiUtils.setMenuItemIcon(optionsMenu, R.id.icon_center,
                isFollowing ? MenuState.SELECTED : MenuState.ENABLED,
                R.drawable.ic_center_focus_strong, this);
        if (locationOverlay != null) {
            if (isFollowing) {
                locationOverlay.enableFollowLocation();
            } else {
                locationOverlay.disableFollowLocation();

            }
        }
    }

    /**
     * Called for each position the telemetry parser reports. It keeps the loading text minus its
     * last two characters and adds back 0, 1 or 2 of them from the current second modulo 3, so the
     * string needs at least two characters.
     */
    private void animateLoading() {
        // cycles the trailing dots of the loading message once a second
        int dots = (int) (System.currentTimeMillis() / 1000 % 3);
        final String loading = getResources().getString(R.string.loading);

        String anim = loading.substring(0, loading.length() - 2 + dots);
        ((TextView) findViewById(R.id.loading_message)).setText(anim);
    }
}
