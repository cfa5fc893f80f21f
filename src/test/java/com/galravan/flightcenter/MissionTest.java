/*
 * Exercises the mission workflow from both ends: the mission list's new-mission dialog and its
 * place search, the MissionActivity editor driven through its menu, map taps and dialogs, and the
 * Mission, CableCamParser, SurveyTools and MissionExporter classes called directly. Each test
 * starts from MapActivityTest.start() and builds missions with Mission.newMission or route(),
 * which save to disk, so open() and Mission.fromFile can read them back. Work that the app posts
 * to the main thread only takes effect after run(), so most UI steps are followed by it. Drone
 * type and folders are set per test through FileUtils' static droneType field and the external
 * storage folders.
 */
package com.galravan.flightcenter;

import static com.galravan.flightcenter.MapActivityTest.answer;
import static com.galravan.flightcenter.MapActivityTest.list;
import static com.galravan.flightcenter.MapActivityTest.next;
import static com.galravan.flightcenter.MapActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.buildware.widget.indeterm.IndeterminateCheckBox;
import com.galravan.flightcenter.cablecam.CableCamParser;
import com.galravan.flightcenter.cablecam.SplitChoice;
import com.galravan.flightcenter.cablecam.Waypoint;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.missions.Mission;
import com.galravan.flightcenter.missions.MissionExporter;
import com.galravan.flightcenter.missions.SurveyTools;
import com.galravan.flightcenter.missions.WaypointOverlay;
import com.galravan.flightcenter.telemetry.TelemetryContent;
import com.galravan.flightclient.model.DroneType;
import com.galravan.uav.data.yuneec.mission.MissionUtils;
import com.galravan.uav.data.yuneec.mission.WaypointRoute;
import com.galravan.uav.data.yuneec.plan.PlanUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * New missions, and the mission editor with its undo history, splits and export.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {
    /**
     * Application context, used for string resources and the system services whose shadows the
     * tests configure.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resets the shared app state that MapActivityTest keeps, so every test begins with no
        // missions saved.
        MapActivityTest.start();
    }

    /** The editor of the mission on the first row of the mission list. */
    private static MissionActivity open() {
        // The row is opened from a freshly built mission list, so the mission must already be
        // saved before this is called.
        return MapActivityTest.open(list(MainActivity.ListType.MISSION), 0, MissionActivity.class);
    }

    private static Mission mission(MissionActivity editor) {
        // The editor keeps its mission in a private field; reading it by reflection lets the tests
        // check the model the editor is changing rather than only its views.
        return ReflectionHelpers.getField(editor, "mission");
    }

    /** A mission of waypoints going north, each 250 m (50 s at 5 m/s) from the last. */
    private static Mission route(int waypoints) throws Exception {
        // Latitude steps of 0.00225 degrees make the legs about 250 m, so six waypoints give five
        // legs, 1250 m and 250 s at 5 m/s; altitudes run 20 + i, so route(6) holds 20 to 25 m.
        Mission mission = Mission.newMission("North", new LatLong(51.47, 0));
        for (int i = 0; i < waypoints; i++) {
            mission.addWaypoint(i, new Waypoint(i, 51.47 + 0.00225 * i, 0, 20 + i, 0, 0, 0, 45, 10 * i));
        }
        return mission;
    }

    private static void menu(MissionActivity editor, int item) {
        // The click only queues some of the menu's work on the main looper, so run() is needed
        // before the mission or dialogs show the result.
        shadowOf(editor).clickMenuItem(item);
        run();
    }

    private static Dialog dialog(MissionActivity editor, String tag) {
        // Looks up a shown DialogFragment by its tag; it throws a NullPointerException if no
        // fragment with that tag is open.
        return ((DialogFragment) editor.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void newMissionFromGpsTelemetryOrAddress() throws Exception {
        // Puts a telemetry log in place, so the "from telemetry" source has a log to take its
        // centre from.
        MapActivityTest.telemetry();
        // The home screen reads the telemetry list on each resume.
        TelemetryContent.updateTelemetryList();
        // Without the fine location permission the GPS source could not read the last known fix
        // set just below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.47);
        here.setLongitude(-0.001);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity missions = list(MainActivity.ListType.MISSION);
        // The three arrays run in parallel: source i makes a mission titled titles[i], centred on
        // centres[i].
        int[] sources = {R.id.radio_current_gps, R.id.radio_from_telemetry, R.id.radion_search_name};
        String[] titles = {"From here", "From the log", "Hyde Park"};
        double[][] centres = {{51.47, -0.001}, {51.5015, -0.12}, {51.5073, -0.1657}};
        for (int i = 0; i < sources.length; i++) {
            missions.findViewById(R.id.new_mission_button).performClick();
            run();
            Dialog start = ((DialogFragment) missions.getFragmentManager().findFragmentByTag("start_mission")).getDialog();
            ((EditText) start.findViewById(R.id.mission_title)).setText(titles[i]);
            start.findViewById(sources[i]).performClick();
            // Only the search source needs a place: "park" returns two places, and the second row
            // sets the centre to Hyde Park's coordinates.
            if (sources[i] == R.id.radion_search_name) {
                ((EditText) start.findViewById(R.id.location_name)).setText("park");
                start.findViewById(R.id.location_search_button).performClick();
                run();
                ListView places = (ListView) start.findViewById(R.id.location_list);
                assertEquals(Arrays.asList("Greenwich Park, London, United Kingdom", "Hyde Park, London, United Kingdom"),
                        Arrays.asList(places.getItemAtPosition(0), places.getItemAtPosition(1)));
                shadowOf(places).performItemClick(1);
            }
            start.findViewById(R.id.ok_button).performClick();
            run();
            // The OK button starts the editor; next() opens the activity that the list started, so
            // the mission read here is the one just made.
            Mission mission = mission(next(missions, MissionActivity.class));
            assertEquals(titles[i], mission.getTitle());
            assertEquals(centres[i][0], mission.getCentrePoint().lat, 1e-6);
            assertEquals(centres[i][1], mission.getCentrePoint().lng, 1e-6);
        }
        // The list shows the missions, newest first, with their titles as notes.
        ListView rows = (ListView) list(MainActivity.ListType.MISSION).findViewById(R.id.file_list);
        // The list is rebuilt, so it shows all three missions; the third made, Mission_0003, is on
        // top because the newest comes first.
        assertEquals(3, rows.getCount());
        assertEquals("Mission_0003", ((TextView) rows.getChildAt(0).findViewById(R.id.telemetry_name)).getText().toString());
        assertEquals("Hyde Park", ((TextView) rows.getChildAt(0).findViewById(R.id.telemetry_note)).getText().toString());

        // A place that the search doesn't know, then a title that is too short.
        missions.findViewById(R.id.new_mission_button).performClick();
        run();
        // A fresh dialog, so the title and source from the loop are not carried over.
        Dialog start = ((DialogFragment) missions.getFragmentManager().findFragmentByTag("start_mission")).getDialog();
        start.findViewById(R.id.radion_search_name).performClick();
        ((EditText) start.findViewById(R.id.location_name)).setText("Atlantis");
        start.findViewById(R.id.location_search_button).performClick();
        run();
        assertEquals(context.getString(R.string.search_no_results), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With no place found, OK stays disabled, so the search source cannot create a mission
        // without a centre.
        assertFalse(start.findViewById(R.id.ok_button).isEnabled());
        start.findViewById(R.id.radio_current_gps).performClick();
        ((EditText) start.findViewById(R.id.mission_title)).setText("Up");
        start.findViewById(R.id.ok_button).performClick();
        // "Up" is too short for a title, so the check rejects it even though the GPS source has a
        // centre.
        assertEquals(context.getString(R.string.mission_title_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither failure starts the editor.
        assertNull(shadowOf(missions).getNextStartedActivity());
    }

    @Test
    public void searchKeepsItsListUntilItsResultsAndEndsWithTheDialog() throws Exception {
        // Only the search is run here; the permission lets the dialog register its location
        // listener, which the last step checks is removed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity missions = list(MainActivity.ListType.MISSION);
        missions.findViewById(R.id.new_mission_button).performClick();
        run();
        Dialog start = ((DialogFragment) missions.getFragmentManager().findFragmentByTag("start_mission")).getDialog();
        start.findViewById(R.id.radion_search_name).performClick();
        EditText name = (EditText) start.findViewById(R.id.location_name);
        ListView places = (ListView) start.findViewById(R.id.location_list);
        name.setText("park");
        start.findViewById(R.id.location_search_button).performClick();
        run();
        // A second search leaves the list shown as it is until its results come back.
        name.setText("Atlantis");
        start.findViewById(R.id.location_search_button).performClick();
        // The background task finishes, but its results are delivered on the main looper, so until
        // run() the list still has the two rows from "park".
        MapActivityTest.BACKGROUND.runAll();
        assertEquals(2, places.getAdapter().getCount());
        run();
        // Now the empty result for "Atlantis" replaces the list.
        assertEquals(0, places.getAdapter().getCount());
        // Closed while a search runs, the dialog takes no result and no more location updates.
        start.findViewById(R.id.location_search_button).performClick();
        // Cancel comes before run(), so the search is still pending when the dialog closes.
        start.findViewById(R.id.cancel_button).performClick();
        run();
        // No GPS listener is left, so the closed dialog takes no further location updates.
        assertTrue(shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void editorEditsWaypointsAndKeepsHistory() throws Exception {
        // Saved first, so open() finds it as the first row of the list.
        Mission.newMission("Ridge", new LatLong(51.47, 0));
        MissionActivity editor = open();
        Mission mission = mission(editor);
        assertEquals("Ridge", editor.getTitle().toString());
        // Each tap on the map adds a waypoint after the selected one and selects it.
        for (double lat : new double[]{51.47, 51.471, 51.472}) {
            // Three taps add waypoints 0, 1 and 2 in turn, each after the one selected by the tap
            // before.
            editor.singleTapConfirmedHelper(new GeoPoint(lat, 0.0));
        }
        assertEquals(3, mission.getWaypoints().size());
        assertEquals(51.472, mission.getWaypoints().get(2).lat, 1e-9);
        assertEquals(Arrays.asList(2), new ArrayList<>(mission.getSelected()));
        // A tap on a waypoint adds it to the selection; raise lifts each one a step, 1 m.
        editor.onItemSingleTapUp(1, null);
        // The selection is now waypoints 1 and 2.
        menu(editor, R.id.mission_raise);
        // Tap-added waypoints start at 20 m, so raising the selected pair once gives 20, 21, 21.
        assertEquals(Arrays.asList(20.0, 21.0, 21.0), altitudes(mission));
        // Menu ids are kept as strings so that each pair fits in one String array; each prompt
        // applies its answer to the selected waypoints.
        String[][] prompts = {{"" + R.id.mission_altitude, "35"}, {"" + R.id.mission_bearing, "270"},
                {"" + R.id.mission_gimbal_pitch, "30"}, {"" + R.id.mission_gimbal_yaw, "45"}};
        for (String[] prompt : prompts) {
            menu(editor, Integer.parseInt(prompt[0]));
            answer(ShadowAlertDialog.getLatestAlertDialog(), prompt[1]);
        }
        Waypoint second = mission.getWaypoints().get(1);
        // Waypoint 1 was selected through every prompt, so it holds all four answers; the heading
        // is stored as 570, not as the 270 entered.
        assertEquals(Arrays.asList(35.0, 570.0, 30.0, 45.0),
                Arrays.asList(second.getAltitude(), second.getYaw(), second.getGimbalPitch(), second.getGimbalYaw()));
        // The heading prompt shows the heading entered (270 as -90), not the number stored.
        menu(editor, R.id.mission_bearing);
        assertEquals("-90.0", MapActivityTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // One undo reverts only the newest change, the gimbal yaw of 45 set on waypoint 2, and
        // redo restores it.
        menu(editor, R.id.mission_undo);
        assertEquals(0, mission.getWaypoints().get(2).getGimbalYaw(), 0);
        menu(editor, R.id.mission_redo);
        assertEquals(45, mission.getWaypoints().get(2).getGimbalYaw(), 0);

        // Straighten through the waypoint features, on waypoint 1 alone.
        editor.onItemSingleTapUp(2, null);
        menu(editor, R.id.mission_features);
        Dialog features = dialog(editor, "waypoint_features");
        ((IndeterminateCheckBox) features.findViewById(R.id.waypoint_straighten_check)).setState(true);
        ((AlertDialog) features).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertTrue(mission.getWaypoints().get(1).isStraighten());
        // Dialogs that change the mission leave the title as it was.
        assertEquals("Ridge", editor.getTitle().toString());

        // A long press on a waypoint, then a tap, moves it; a long press on the map sets takeoff.
        editor.onItemLongPress(0, null);
        // The tap after a long press moves waypoint 0 instead of adding a waypoint.
        editor.singleTapConfirmedHelper(new GeoPoint(51.4695, 0.001));
        assertEquals(0.001, mission.getWaypoints().get(0).lng, 1e-9);
        editor.longPressHelper(new GeoPoint(51.469, 0.002));
        assertEquals(0.002, mission.getTakeoffPoint().lng, 1e-9);
        // Delete the selected waypoint and undo it.
        menu(editor, R.id.mission_delete);
        assertEquals(2, mission.getWaypoints().size());
        // The overlay is rebuilt with the mission, so it drops and regains the marker along with
        // the waypoint.
        assertEquals(2, ((WaypointOverlay) ReflectionHelpers.getField(editor, "waypointOverlay")).size());
        menu(editor, R.id.mission_undo);
        assertEquals(3, mission.getWaypoints().size());
        assertEquals(3, ((WaypointOverlay) ReflectionHelpers.getField(editor, "waypointOverlay")).size());
        // Locked, the map takes no taps.
        menu(editor, R.id.mission_lock);
        // The helper returns false when the locked map ignores the tap.
        assertFalse(editor.singleTapConfirmedHelper(new GeoPoint(51.473, 0.0)));

        // Each change was saved: the reopened editor has the waypoints and their history.
        Mission reopened = mission(open());
        assertEquals(Arrays.asList(20.0, 35.0, 35.0), altitudes(reopened));
        assertTrue(reopened.isLocked());
        assertTrue(reopened.getWaypoints().get(1).isStraighten());
        // The deletion was already undone, so one undo clears the takeoff point while the earlier
        // move of waypoint 0 stays.
        reopened.undo();
        assertNull(reopened.getTakeoffPoint());
        assertEquals(0.001, reopened.getWaypoints().get(0).lng, 1e-9);
    }

    /**
     * Altitudes in waypoint order, compared as lists so that a wrong count fails as well as a
     * wrong value.
     */
    private static List<Double> altitudes(Mission mission) {
        List<Double> altitudes = new ArrayList<>();
        for (Waypoint waypoint : mission.getWaypoints()) {
            altitudes.add(waypoint.getAltitude());
        }
        return altitudes;
    }

    @Test
    public void editorSplitsAndExportsWithElevation() throws Exception {
        // An H Plus, whose routes go to the drone app's waypoint folder.
        new File(Environment.getExternalStorageDirectory(), FileUtils.FLIGHT_LOG_PATH).delete();
        // Removing the flight log folder and making this one, with the cached drone type cleared,
        // makes FileUtils detect the drone again from the folders, which the test comment takes as
        // the HPLUS type.
        new File(Environment.getExternalStorageDirectory(), "Flight2Log").mkdirs();
        ReflectionHelpers.setStaticField(FileUtils.class, "droneType", null);
        // Three levels above this app's external files folder is the folder that holds each
        // package's data, where another package's mapWaypoints folder receives the route files.
        File files = context.getExternalFilesDir("test").getParentFile().getParentFile().getParentFile();
        File routes = new File(files, "com.yuneec.android.h520c/files/mapWaypoints");
        routes.mkdirs();
        // Six waypoints: 250 s in all, and altitudes 20 to 25 m.
        route(6);
        MissionActivity editor = open();
        Mission mission = mission(editor);

        menu(editor, R.id.mission_split);
        Dialog split = dialog(editor, "mission_split");
        // Five legs of 50 s each give 250 s, shown as 4m 10s.
        assertEquals(" 4m 10s", ((TextView) split.findViewById(R.id.split_flight_time)).getText().toString());
        // Flights of at most four minutes.
        ((SeekBar) split.findViewById(R.id.split_time_seek)).setProgress(0);
        assertTrue(((TextView) split.findViewById(R.id.mission_split_list)).getText().toString()
                .startsWith("Mission will be split into 2 flights:"));
        ((AlertDialog) split).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        // At 240 s the flight ends at waypoint 4, reached at 200 s, since waypoint 5 comes at 250
        // s; waypoint 4 is marked as the split.
        assertTrue(mission.getWaypoints().get(4).isSplit());
        assertEquals("North", editor.getTitle().toString());

        menu(editor, R.id.mission_export);
        Dialog export = dialog(editor, "export");
        // The file name offered by default is the mission title.
        assertEquals("North", ((EditText) export.findViewById(R.id.export_filename_edit)).getText().toString());
        // The mission starts by Greenwich Park, which the elevation service has 47 m up.
        export.findViewById(R.id.elevation_fetch_btn).performClick();
        run();
        EditText elevation = (EditText) export.findViewById(R.id.export_elevation_edit);
        // The fetched elevation is written into the field formatted with the default locale.
        assertEquals("47.0", elevation.getText().toString());
        ((AlertDialog) export).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertEquals(editor.getString(R.string.mission_exported, "North"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A split mission exports one file per flight, numbered from 1.
        assertEquals(Arrays.asList("North_1.dmw", "North_2.dmw"), sorted(routes.list()));
        try (InputStream in = new FileInputStream(new File(routes, "North_2.dmw"))) {
            WaypointRoute second = MissionUtils.readWaypointRoute(in);
            assertEquals(2, second.size());
            // The second flight is waypoints 4 and 5; waypoint 4 is at 24 m, so with 47 m of
            // elevation its height is 71.
            assertEquals(24 + 47, second.get(0).getRheight(), 1e-3);
        }
        // The export stores the elevation with the mission, so it is read back from the saved
        // file.
        assertEquals(47, Mission.fromFile(mission.getFullpath()).getMissionElevation(), 0);
        // Exported again, the files are only replaced once the user agrees.
        Files.delete(new File(routes, "North_2.dmw").toPath());
        menu(editor, R.id.mission_export);
        ((AlertDialog) dialog(editor, "export")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertEquals(editor.getString(R.string.mission_export_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Until the user agrees nothing is written, so the deleted file is still missing.
        assertEquals(Arrays.asList("North_1.dmw"), sorted(routes.list()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertEquals(Arrays.asList("North_1.dmw", "North_2.dmw"), sorted(routes.list()));

        // Turned with the split and feature dialogs open, the editor comes back without them.
        ActivityController<MissionActivity> turned = Robolectric.buildActivity(MissionActivity.class, editor.getIntent()).setup();
        menu(turned.get(), R.id.mission_split);
        turned.get().onItemSingleTapUp(1, null);
        menu(turned.get(), R.id.mission_features);
        // Recreation rebuilds the activity; the assertions below show the split and features
        // dialogs are not restored.
        turned.recreate();
        run();
        assertNull(turned.get().getFragmentManager().findFragmentByTag("mission_split"));
        assertNull(turned.get().getFragmentManager().findFragmentByTag("waypoint_features"));
    }

    @Test
    public void elevationIsFetchedUnderADecimalComma() throws Exception {
        // An H Plus, whose export offers the elevation.
        ReflectionHelpers.setStaticField(FileUtils.class, "droneType", DroneType.HPLUS);
        route(2);
        Locale locale = Locale.getDefault();
        // The German locale uses a decimal comma, which the elevation field must show.
        Locale.setDefault(Locale.GERMANY);
        try {
            MissionActivity editor = open();
            menu(editor, R.id.mission_export);
            Dialog export = dialog(editor, "export");
            export.findViewById(R.id.elevation_fetch_btn).performClick();
            run();
            assertEquals("47,0", ((EditText) export.findViewById(R.id.export_elevation_edit)).getText().toString());
        } finally {
            // Restored in finally so that a failed assertion does not leave the German locale for
            // later tests.
            Locale.setDefault(locale);
        }
    }

    /**
     * Directory listings come in no set order, so names are sorted before they are compared.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    @Test
    public void planImportedBehindMappingCheck() throws Exception {
        Mission.newMission("Survey", new LatLong(51.5, -0.12));
        MissionActivity editor = open();
        Mission mission = mission(editor);
        // With no feature, as the licence refresh leaves it, Import plan offers the trial; the editor keeps its title.
        Settings.storeFeatures(new ArrayList<>(), editor);
        menu(editor, R.id.mission_import_plan);
        assertEquals("Survey", editor.getTitle().toString());
        // The import is gated by the mapping feature, which the licence stand-in never grants:
        // this begins behind that check, with the import that MissionActivity runs after it.
        try (InputStream in = getClass().getResourceAsStream("/survey.plan")) {
            // Calls the same import that the editor runs once the feature check passes, using the
            // plan resource on the test classpath.
            SurveyTools.importPlan(PlanUtils.readPlan(in), mission, 2, true, CableCamParser.DEFAULT_STRAIGHTEN_DISTANCE);
        }
        WaypointOverlay overlay = ReflectionHelpers.getField(editor, "waypointOverlay");
        // The survey's two transect waypoints, facing along its grid, straightened.
        assertEquals(2, mission.getWaypoints().size());
        assertEquals(2, overlay.size());
        assertEquals(51.5008, mission.getWaypoints().get(1).lat, 1e-5);
        assertEquals(45, mission.getWaypoints().get(1).getYaw(), 0);
        assertTrue(mission.getWaypoints().get(1).isStraighten());
        // An import leaves no waypoint selected.
        assertFalse(mission.hasSelection());
        // Undoing every step removes the imported waypoints, and the overlay follows the mission
        // down to no markers.
        while (mission.canUndo()) {
            mission.undo();
        }
        assertEquals(0, overlay.size());
        // A waypoint before a survey faces the survey's first waypoint (east), not its second (north).
        String plan = "{\"mission\": {\"items\": [{\"type\": \"SimpleItem\", \"command\": 16, \"params\": [0, 0, 0, null, 51.5, -0.12, 30]},"
                + " {\"type\": \"ComplexItem\", \"complexItemType\": \"survey\", \"TransectStyleComplexItem\": {\"Items\": ["
                + "{\"type\": \"SimpleItem\", \"command\": 16, \"params\": [0, 0, 0, null, 51.5, -0.119, 40]},"
                + " {\"type\": \"SimpleItem\", \"command\": 16, \"params\": [0, 0, 0, null, 51.501, -0.119, 40]}]}}]}}";
        // The survey's first waypoint is east of the plain waypoint and its second is north of
        // that, so a heading of 90 shows the plain waypoint faces the first one.
        SurveyTools.importPlan(PlanUtils.readPlan(new ByteArrayInputStream(plan.getBytes())), mission, 2, false, 0);
        assertEquals(90, mission.getWaypoints().get(0).getYaw(), 0.1);
    }

    @Test
    public void undoAndRedo() throws Exception {
        // Three waypoints at 20, 21 and 22 m.
        Mission mission = route(3);
        // A compound step is undone and redone whole.
        mission.startCompoundAction();
        mission.setAltitude(0, 50);
        mission.setAltitude(2, 60);
        mission.endCompoundAction();
        // The two altitude changes form one step, so a single undo and redo move both together.
        mission.undo();
        assertEquals(Arrays.asList(20.0, 21.0, 22.0), altitudes(mission));
        mission.redo();
        assertEquals(Arrays.asList(50.0, 21.0, 60.0), altitudes(mission));
        // An empty compound step leaves no entry.
        int steps = mission.getActions().size();
        mission.startCompoundAction();
        mission.endCompoundAction();
        assertEquals(steps, mission.getActions().size());
        // A change after an undo drops what could have been redone.
        mission.undo();
        // The undo took the altitudes back to 20, 21, 22; the deletion then clears the redo
        // history and leaves 20 and 22.
        mission.deleteWaypoint(1);
        assertFalse(mission.canRedo());
        assertEquals(Arrays.asList(20.0, 22.0), altitudes(mission));
        // The history is saved with the mission, back to the first waypoint added.
        Mission saved = Mission.fromFile(mission.getFullpath());
        // The history is saved with the mission, so undoing the reloaded copy restores the deleted
        // waypoint.
        saved.undo();
        assertEquals(Arrays.asList(20.0, 21.0, 22.0), altitudes(saved));
        while (saved.canUndo()) {
            saved.undo();
        }
        // Undoing every step goes back past each waypoint added by route(), to no waypoints at
        // all.
        assertFalse(saved.hasWaypoints());
        saved.redo();
        assertEquals(Arrays.asList(20.0), altitudes(saved));
    }

    @Test
    public void routeSplitting() throws Exception {
        Mission mission = route(6);
        CableCamParser parser = new CableCamParser(mission);
        // Five legs of 50 s: 250000 ms.
        assertEquals(250000, parser.getDurationMillis());
        // A flight ends at the last waypoint reached in time, before the limit is passed.
        assertEquals(Arrays.asList(4), parser.calculateSplitPoints(240000));
        assertEquals(Arrays.asList(1, 2, 3, 4), parser.calculateSplitPoints(60000));
        // A limit equal to the whole duration needs no split.
        assertTrue(parser.calculateSplitPoints(250000).isEmpty());
        mission.setFeatures(3, false, SplitChoice.SPLIT_HERE);
        parser = new CableCamParser(mission);
        // A split set by hand on waypoint 3 replaces any computed from time.
        assertEquals(Arrays.asList(3), parser.getSplitPoints());
        List<com.galravan.flightcenter.cablecam.Split> splits = parser.getSplits(parser.getSplitPoints());
        assertEquals(2, splits.size());
        // The split waypoint ends the first flight and starts the second, so index 3 appears in
        // both.
        assertEquals(Arrays.asList(0, 3, 3, 5), Arrays.asList(splits.get(0).getStartIndex(), splits.get(0).getEndIndex(),
                splits.get(1).getStartIndex(), splits.get(1).getEndIndex()));
        // Three legs of about 250 m and 50 s each make up the first flight.
        assertEquals(749.5, splits.get(0).getDistanceMeters(), 0.5);
        assertEquals(149.9, splits.get(0).getTimeMillis() / 1000, 0.1);
        // Straightened corners add fix points to the flown route, which move the split along.
        mission.moveWaypoint(2, 51.4745, 0.002);
        mission.setFeatures(1, true, SplitChoice.NONE);
        mission.setFeatures(2, true, SplitChoice.NONE);
        parser = new CableCamParser(mission);
        // Six waypoints plus two fix points make eight in the flown route.
        assertEquals(8, parser.getAdjustedWaypoints().size());
        // Both fix points come before waypoint 3, so the split moves from index 3 to index 5 in
        // the adjusted route.
        assertEquals(Arrays.asList(5), parser.getAdjustedSplitPoints());
    }

    @Test
    public void exportFiles() throws Exception {
        List<Waypoint> waypoints = route(6).getWaypoints();
        File dir = new File(FileUtils.getHomeDir(), "routes");
        dir.mkdirs();
        // An H Plus route file for each flight; the split waypoint ends one and starts the next.
        MissionExporter.exportMission("Hill", dir, DroneType.HPLUS, waypoints, Arrays.asList(3), 4, 100f);
        assertTrue(MissionExporter.doFilesExist("Hill.dmw", dir, Arrays.asList(3)));
        // A name with no split points is checked as one file, and none is named Hill yet; this
        // must run before the single-file export below creates it.
        assertFalse(MissionExporter.doFilesExist("Hill", dir, new ArrayList<>()));
        try (InputStream in = new FileInputStream(new File(dir, "Hill_1.dmw"))) {
            WaypointRoute first = MissionUtils.readWaypointRoute(in);
            assertEquals(4, first.size());
            // Waypoint 3 is at 23 m, so adding 100 m of elevation gives 123.
            assertEquals(123, first.get(3).getRheight(), 1e-3);
            // 51.47 plus three steps of 0.00225 is 51.47675.
            assertEquals(51.47675, first.get(3).getLat(), 1e-9);
            assertEquals(4, first.get(3).getmCount());
            assertEquals(30, first.get(3).getUavYawDegrees(), 1e-3);
            assertEquals(0, first.get(3).getmGimbalPitch(), 1e-6);
            // The velocity is the speed passed to the export.
            assertEquals(4, first.get(3).getmVelocity(), 1e-6);
        }
        // An H480 cable cam is one JSON file, whose waypoints face the gimbal's way.
        MissionExporter.exportMission("Hill", dir, DroneType.H480, waypoints, null, 4, null);
        CableCamParser back = new CableCamParser(new File(dir, "Hill"));
        // The JSON reads back with all six waypoints.
        assertEquals(6, back.numWaypoints());
        assertEquals(10, back.getWaypoint(1).getYaw(), 0);
        assertEquals(51.4745, back.getWaypoint(2).lat, 1e-9);
    }
}
