/*
 * Drives the telemetry and cable cam file lists through to MapActivity and checks the replay built
 * from each file, then checks the parsers' position-at-time arithmetic directly. The helpers
 * start, run, list, open, next, answer and find are shared with other tests. start must come
 * first: it resets storage and routes AsyncTask work into the paused BACKGROUND executor. Because
 * nothing queued there runs on its own, run must follow any step that starts background work. Test
 * data is a nine-record telemetry CSV holding two flights, plus small waypoint routes written with
 * MissionUtils.
 */
package com.galravan.flightcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galravan.flightcenter.cablecam.CableCamParser;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.missions.Mission;
import com.galravan.flightcenter.telemetry.TelemetryFactory;
import com.galravan.flightcenter.telemetry.TelemetryFactoryTest;
import com.galravan.flightcenter.telemetry.TelemetrySource;
import com.galravan.flightclient.model.DroneType;
import com.galravan.stubs.ServiceStandIn;
import com.galravan.uav.data.yuneec.mission.MissionUtils;
import com.galravan.uav.data.yuneec.mission.WaypointInfo;
import com.galravan.uav.data.yuneec.mission.WaypointRoute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The telemetry and cable cam lists, each file replayed on the map, and the replay's
 * positions and times.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * AsyncTask work waits here until runAll or runNext is called, so each test decides when
     * background work happens.
     */
    static final PausedExecutorService BACKGROUND = new PausedExecutorService();

    /** A telemetry record at 14:05 and the given second, flying (mode 3) or on the ground (16). */
    static String row(int second, int mode, double lat) {
        // The second is appended to "14:05:0", so only 0 to 9 form a valid time; for example, 3
        // gives "20230115 14:05:03:000".
        return TelemetryFactoryTest.row("20230115 14:05:0" + second + ":000", mode, 16.0, 10, lat, 0);
    }

    /** Two flights, from second 1 to 4 and from 6 to 8, heading north. */
    static File telemetry() throws Exception {
        File dir = FileUtils.getTelemetryDir();
        dir.mkdirs();
        File csv = new File(dir, "Telemetry_00001.csv");
        // Records run from second 0 to 8, with mode 3 at seconds 1–3 and 6–7, and latitude steps
        // from 51.5 up to 51.503. The trailing empty string ends the file with a newline.
        Files.write(csv.toPath(), String.join("\n", "datetime,fsk_rssi,voltage", row(0, 16, 51.5), row(1, 3, 51.5),
                row(2, 3, 51.501), row(3, 3, 51.502), row(4, 16, 51.502), row(5, 16, 51.502), row(6, 3, 51.502),
                row(7, 3, 51.503), row(8, 16, 51.503), "").getBytes());
        return csv;
    }

    static WaypointInfo waypoint(double lat, double lon) {
        WaypointInfo info = new WaypointInfo();
        info.setLat(lat);
        info.setLon(lon);
        // Every waypoint gets a 30 m height and 5 m/s speed; the cable cam tests derive the
        // expected altitude and duration from these values.
        info.setRheight(30);
        info.setmVelocity(5);
        return info;
    }

    /** Starts the app's storage as the H480's, with the stand-ins running; the user is signed in. */
    public static void start() throws Exception {
        ServiceStandIn.forApp();
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        // Clearing the static droneType keeps a value left by an earlier test from carrying over.
        ReflectionHelpers.setStaticField(FileUtils.class, "droneType", null);
        new File(Environment.getExternalStorageDirectory(), FileUtils.FLIGHT_LOG_PATH).mkdirs();
        FileUtils.setEmail("pilot@example.com");
    }

    /** Runs the background work and what it posts back. */
    public static void run() {
        // Idling the main looper delivers the results that were posted. The loop repeats while
        // runAll still ran tasks, because main-thread callbacks can queue more background work. It
        // stops only on a pass that finds the executor empty.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (BACKGROUND.runAll() > 0);
    }

    /** The file list of that type, as the home menu opens it. */
    static MainActivity list(MainActivity.ListType type) {
        // The list type travels as its enum name under LaunchActivity.LIST_TYPE.
        Intent intent = new Intent().putExtra(LaunchActivity.LIST_TYPE, type.name());
        MainActivity list = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        run();
        return list;
    }

    /** Clicks a row of the list and opens the activity that it starts. */
    static <T extends Activity> T open(MainActivity list, int row, Class<T> type) {
        shadowOf((ListView) list.findViewById(R.id.file_list)).performItemClick(row);
        return next(list, type);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Checks the started activity's class before building it, so a wrong target fails here
        // rather than as a cast error.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        run();
        return activity;
    }

    /** Types into a prompt from UiUtils.promptUser and presses OK. */
    public static void answer(Dialog prompt, String text) {
        // The text goes into the first EditText found in the prompt's view tree, and the prompt
        // must be an AlertDialog for the cast.
        find(prompt.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * match, stops at the first child subtree that yields one, and returns null if none does.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        T found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), type);
        }
        return found;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void telemetryLogReplayedOnMap() throws Exception {
        File csv = telemetry();
        MainActivity list = list(MainActivity.ListType.TELEMETRY);
        View row = ((ListView) list.findViewById(R.id.file_list)).getChildAt(0);
        assertEquals("Telemetry_00001.csv", ((TextView) row.findViewById(R.id.telemetry_name)).getText().toString());
        // The expected date is FileItem's own formatting of the file's modification time, so the
        // check does not depend on the host's locale or time zone.
        assertEquals(new FileItem(csv, "", new java.util.Date(csv.lastModified())).getDateAsString(),
                ((TextView) row.findViewById(R.id.telemetry_date)).getText().toString());
        assertEquals("0.8k", ((TextView) row.findViewById(R.id.telemetry_size)).getText().toString().trim());
        row.findViewById(R.id.note_button).performClick();
        // The note button opens a prompt, and answering it stores the note. The row is looked up
        // again afterwards because the list is redrawn.
        answer(ShadowAlertDialog.getLatestAlertDialog(), "Evening flight");
        row = ((ListView) list.findViewById(R.id.file_list)).getChildAt(0);
        assertEquals("Evening flight", ((TextView) row.findViewById(R.id.telemetry_note)).getText().toString());

        MapActivity map = open(list, 0, MapActivity.class);
        // The title joins the file name and its note.
        assertEquals("FlightCenter : Telemetry_00001.csv - Evening flight", map.getSupportActionBar().getTitle().toString());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.loading_message).getVisibility());
        SeekBar seek = (SeekBar) map.findViewById(R.id.map_seek);
        // Records span seconds 0 to 8, so the seek bar covers 8000 ms counted from the first
        // record.
        assertEquals(8000, seek.getMax());
        assertEquals("14:05:00", text(map, R.id.map_time));
        // 2500 ms lies halfway between the records at 2 s (51.501) and 3 s (51.502). The position
        // is therefore interpolated to 51.5015, while the clock shows the whole second, 14:05:02.
        seek.setProgress(2500);
        assertEquals("14:05:02", text(map, R.id.map_time));
        assertEquals(51.5015, map.getLastKnownLocation().getLatitude(), 1e-9);
        // Last and first jump to the next and previous start or end of a flight.
        shadowOf(map).clickMenuItem(R.id.icon_play_last);
        // From 2500, the next boundary is the record at 4 s, where the first flight ends. The one
        // after that is the second take-off at 6 s, and play_first steps back to 4000.
        assertEquals(4000, seek.getProgress());
        shadowOf(map).clickMenuItem(R.id.icon_play_last);
        assertEquals(6000, seek.getProgress());
        shadowOf(map).clickMenuItem(R.id.icon_play_first);
        assertEquals(4000, seek.getProgress());
        // Paused and played again at once, the first playback stops and leaves the second playing.
        shadowOf(map).clickMenuItem(R.id.icon_play);
        // The playback thread is read by reflection so the test can wait on the first one after it
        // is stopped.
        Thread first = ReflectionHelpers.getField(map, "playThread");
        shadowOf(map).clickMenuItem(R.id.icon_play);
        shadowOf(map).clickMenuItem(R.id.icon_play);
        first.join(1000);
        assertFalse(first.isAlive());
        shadowOf(map).clickMenuItem(R.id.icon_play);
        // Play runs in real time from the current point to the end.
        seek.setProgress(7700);
        shadowOf(map).clickMenuItem(R.id.icon_play);
        Thread play = ReflectionHelpers.getField(map, "playThread");
        // From 7700 only 300 ms remain, so the thread should end well inside the 5 s wait. run()
        // then applies the progress it posted to the main thread.
        play.join(5000);
        run();
        assertEquals(8000, seek.getProgress());
        assertEquals("14:05:08", text(map, R.id.map_time));

        shadowOf(map).clickMenuItem(R.id.icon_center);
        MyLocationNewOverlay follow = null;
        // The loop keeps the last MyLocationNewOverlay among the map's overlays; centring must
        // have turned on following there.
        for (Overlay overlay : ((MapView) map.findViewById(R.id.map)).getOverlays()) {
            follow = overlay instanceof MyLocationNewOverlay ? (MyLocationNewOverlay) overlay : follow;
        }
        assertTrue(follow.isFollowLocationEnabled());

        shadowOf(map).clickMenuItem(R.id.icon_screenshot);
        // Screenshots are numbered from 0001 in the screenshot folder.
        assertTrue(new File(FileUtils.getScreenshotDir(), "Screenshot_0001.png").isFile());
        // The screenshot draws the whole window; the position readout stands 55 px above the map's foot.
        assertEquals(map.findViewById(R.id.map).getHeight() - 55, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(map, "positionOverlay"), "myHeight"));
        assertEquals("Saved as  Screenshot_0001.png", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(map).clickMenuItem(R.id.icon_stats);
        Intent stats = shadowOf(map).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), stats.getComponent().getClassName());
        // Opening the stats writes a summary named after the log's number and passes that file
        // name in the "summary.file.extra" extra.
        assertEquals("Summary_00001.dat", stats.getStringExtra("summary.file.extra"));
        assertTrue(new File(FileUtils.getSummaryDir(), "Summary_00001.dat").isFile());
    }

    @Test
    public void logGoneBeforeItsMapOpens() throws Exception {
        File csv = telemetry();
        MainActivity list = list(MainActivity.ListType.TELEMETRY);
        // The CSV is deleted after the list has loaded, so the map finds no file and its loading
        // message stays visible.
        csv.delete();
        MapActivity map = open(list, 0, MapActivity.class);
        assertEquals(View.VISIBLE, map.findViewById(R.id.loading_message).getVisibility());
    }

    @Test
    public void cableCamRouteOnMapBecomesMission() throws Exception {
        File dir = FileUtils.getCableCamDir(RuntimeEnvironment.getApplication());
        dir.mkdirs();
        WaypointRoute route = new WaypointRoute();
        route.add(waypoint(51.5, -0.12));
        route.add(waypoint(51.501, -0.12));
        route.add(waypoint(51.501, -0.118));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "river.dmw"))) {
            MissionUtils.writeWaypointRoute(out, route);
        }
        MainActivity list = list(MainActivity.ListType.CABLE_CAM);
        View row = ((ListView) list.findViewById(R.id.file_list)).getChildAt(0);
        // The row shows the route's file name without the .dmw extension.
        assertEquals("river", ((TextView) row.findViewById(R.id.telemetry_name)).getText().toString());

        MapActivity map = open(list, 0, MapActivity.class);
        SeekBar seek = (SeekBar) map.findViewById(R.id.map_seek);
        // A cable cam replay shows elapsed time as minutes, seconds and milliseconds, starting
        // from zero.
        assertEquals("00:00.000", text(map, R.id.map_time));
        assertEquals(51.5, map.getLastKnownLocation().getLatitude(), 1e-9);
        // The route is flown at the waypoints' 5 m/s.
        int seconds = (int) Math.ceil(new CableCamParser(new File(dir, "river.dmw")).getDistance() / 5);
        // The duration is the route's length divided by 5 m/s, rounded up to whole seconds, in
        // milliseconds.
        assertEquals(seconds * 1000, seek.getMax());
        seek.setProgress(seek.getMax());
        assertEquals(String.format("%02d:%02d.000", seconds / 60, seconds % 60), text(map, R.id.map_time));
        assertEquals(-0.118, map.getLastKnownLocation().getLongitude(), 1e-9);

        shadowOf(map).clickMenuItem(R.id.icon_cablecam_edit);
        // The route is exported as well, and the prompt for the mission's name stays open.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Saved as UAVT_"));
        // The save message was shown after the name prompt, so the prompt is the second-to-last
        // dialog shown.
        answer(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2), "River mission");
        MissionActivity editor = next(map, MissionActivity.class);
        assertEquals("River mission", editor.getTitle().toString());
        Mission mission = ReflectionHelpers.getField(editor, "mission");
        assertEquals(3, mission.getWaypoints().size());
        assertEquals(-0.118, mission.getWaypoints().get(2).getLongitude(), 1e-9);
        // The mission is reloaded from its file, so the 30 m height is checked as stored, not only
        // in memory.
        assertEquals(30, Mission.fromFile(mission.getFullpath()).getWaypoints().get(1).getAltitude(), 1e-6);
    }

    @Test
    public void replayPositionsAndTimes() throws Exception {
        TelemetrySource log = TelemetryFactory.forFile(telemetry(), DroneType.H480, null);
        // Times count from the first record; between two records the position is interpolated.
        long[] times = {0, 1000, 1500, 1750, 8000, 9000};
        // At 1500 ms, halfway from the 1 s record (51.5) to the 2 s record (51.501), the latitude
        // is 51.5005; at 1750 ms, three quarters of the way, it is 51.50075. At 9000 ms, past the
        // last record, the position stays at 51.503.
        double[] lats = {51.5, 51.5, 51.5005, 51.50075, 51.503, 51.503};
        for (int i = 0; i < times.length; i++) {
            assertEquals("at " + times[i], lats[i], log.getLocationAtTime(times[i], null).lat, 1e-9);
        }
        // The duration runs from the first record to the last, 0 s to 8 s.
        assertEquals(8000, log.getDurationMillis());

        File dmw = new File(FileUtils.getHomeDir(), "line.dmw");
        dmw.getParentFile().mkdirs();
        WaypointRoute route = new WaypointRoute();
        route.add(waypoint(51.5, -0.12));
        route.add(waypoint(51.501, -0.12));
        try (FileOutputStream out = new FileOutputStream(dmw)) {
            MissionUtils.writeWaypointRoute(out, route);
        }
        CableCamParser line = new CableCamParser(dmw);
        // A cable cam has no clock: it starts at 0 and moves at its speed along the line.
        assertEquals(0, line.getStartTime());
        assertEquals(111.2, line.getDistance(), 0.1);
        // 111.2 m at 5 m/s is 22.24 s, which rounds up to 23000 ms.
        assertEquals(23000, line.getDurationMillis());
        assertEquals(51.5, line.getLocationAtTime(0, null).lat, 1e-6);
        // At 11500 ms the drone has covered 5 m/s × 11.5 s = 57.5 m, so its latitude has moved
        // that fraction of the line's 0.001 degrees.
        assertEquals(51.5 + 0.001 * 57.5 / line.getDistance(), line.getLocationAtTime(11500, null).lat, 1e-6);
        // A time past the 23000 ms end stays at the last waypoint.
        assertEquals(51.501, line.getLocationAtTime(30000, null).lat, 1e-9);
    }
}
