/*
 * Checks the summary screen against telemetry logs written by putLog: open() builds the summary
 * list, runs SummaryTask on its first entry to write the summary file, then starts SummaryActivity
 * on that file. The tests read what the screen shows, drive the note, location, weather, equipment
 * and media controls, and read the summary file back to see what was saved. Handler singletons and
 * the cached drone type hold state across tests in one process, so putLog resets them before each
 * log is written. putLog, equipment and logIn are public so other tests can prepare logs and
 * accounts the same way.
 */
package com.galravan.flightcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.graphs.GraphHint;
import com.galravan.flightcenter.graphs.GraphRenderer;
import com.galravan.flightcenter.graphs.GraphSource;
import com.galravan.flightcenter.sync.MediaHandler;
import com.galravan.flightcenter.sync.SummaryHandler;
import com.galravan.flightcenter.sync.SummaryTask;
import com.galravan.flightcenter.telemetry.TelemetryFactoryTest;
import com.galravan.flightcenter.ui.HeaderGridView;
import com.galravan.stubs.ServiceStandIn;
import com.galravan.uav.data.UserEquipmentDto;
import com.galravan.uav.data.yuneec.Summary;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * One summary as the user sees it, and the values it shows for a known log.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    /** A flight from 14:05:01 to 14:05:04 with a voltage warning at its third second. */
    public static final String[] FLIGHT = TelemetryFactoryTest.H480_ROWS;

    /** Builds the log's summary as the summary list does, and opens it. */
    private static SummaryActivity open(String... rows) throws Exception {
        // The log takes the first number, so its summary is written as Summary_00001.dat, the name
        // opened below.
        putLog("Telemetry_00001.csv", rows);
        Context context = RuntimeEnvironment.getApplication();
        // An empty list of known items lets the refresh list every log found as new.
        SummaryHandler.INSTANCE.refreshList(new ArrayList<>(), context);
        // Summarizes only the first listed log, which is the one just written since putLog cleared
        // the others.
        new SummaryTask(Settings.getUserEmail(context), null).execute(SummaryHandler.INSTANCE.getItems().get(0));
        // The task posts its work, so the summary file exists only once the loopers are drained.
        MapActivityTest.run();
        Intent intent = new Intent(context, SummaryActivity.class).putExtra(SummaryActivity.SUMMARY_FILE_EXTRA, "Summary_00001.dat");
        // setup() runs the activity through create, start and resume, so its views are filled when
        // it is returned.
        return Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The app's prompt (UiUtils.promptUser). */
    private static AlertDialog prompt() {
        // The newest dialog of any kind; the cast fails if the newest is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void summaryShowsFlightsAndTakesNoteLocationWeatherEquipmentMedia() throws Exception {
        // Logging in stores the equipment catalogue that the equipment editor lists.
        logIn();
        // A photo taken during the flight, named by its time as the camera names it.
        File photo = new File(FileUtils.getFlightModeDir(), FileUtils.MEDIA_DATA_DIRECTORY + "/"
                + new GregorianCalendar(2023, 0, 15, 14, 5, 2).getTimeInMillis() + ".jpg");
        photo.getParentFile().mkdirs();
        // One byte is enough, since the file only needs to exist with a name inside the flight's
        // time.
        Files.write(photo.toPath(), new byte[] {1});
        SummaryActivity activity = open(FLIGHT);
        File log = new File(FileUtils.getTelemetryDir(), "Telemetry_00001.csv");
        View screen = activity.getWindow().getDecorView();
        assertEquals("1", text(screen, R.id.valTotalFlights));
        // The voltage warning in the log is listed as the first error.
        assertEquals("Voltage warning 1", text(screen, R.id.valErrorText));

        activity.findViewById(R.id.btnSummaryNote).performClick();
        MapActivityTest.answer(prompt(), "First flight");
        assertEquals("First flight", text(screen, R.id.valNotes));

        // The location is looked up by the point where the log starts.
        activity.findViewById(R.id.btnSummaryLocation).performClick();
        // The neutral button looks the place up from the log's starting point and fills the
        // prompt's field.
        prompt().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        MapActivityTest.run();
        assertEquals("Hyde Park, London", MapActivityTest.find(prompt().getWindow().getDecorView(), EditText.class).getText().toString());
        // Accepting the filled-in field stores the name as the location.
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Hyde Park, London", text(screen, R.id.valLocation));

        // So is the weather: Hyde Park's report.
        activity.findViewById(R.id.btnSummaryWeather).performClick();
        MapActivityTest.run();
        assertEquals("Wind 20.5kmh 250° WSW  Temp 13.0°C  Cloud 90%  Humidity 81%  - Light rain", text(screen, R.id.valWeather));

        // The controller is added from the available equipment.
        assertEquals("", text(screen, R.id.valEquipment));
        activity.findViewById(R.id.btnEquipmentEdit).performClick();
        // The equipment fragment is added through a transaction that runs only when the main
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        View choose = activity.getSupportFragmentManager().findFragmentByTag("edit.equip").getView();
        ListView available = (ListView) choose.findViewById(R.id.equip_avail_list);
        // The first available item is the controller that putLog stored with id -1.
        shadowOf(available).performItemClick(0);
        choose.findViewById(R.id.btnEquipmentAdd).performClick();
        choose.findViewById(R.id.ok_button).performClick();
        assertEquals("ST16", text(screen, R.id.valEquipment));

        // The photo is in the grid; it opens, and is left out of the upload.
        assertEquals("1 of 1", text(screen, R.id.valSyncImages));
        ListAdapter grid = ((HeaderGridView) activity.findViewById(R.id.mediaViewGroup)).getAdapter();
        // The photo is the grid's last item, after any header cells.
        grid.getView(grid.getCount() - 1, null, null).findViewById(R.id.media_item_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View media = activity.getSupportFragmentManager().findFragmentByTag("show.media").getView();
        // Toggling sync here is what turns the count from 1 of 1 to 0 of 1.
        media.findViewById(R.id.media_sync).performClick();
        media.findViewById(R.id.ok_button).performClick();
        assertEquals("0 of 1", text(screen, R.id.valSyncImages));

        // Reading the file shows that each change was saved to it.
        Summary summary = Summary.fromJson(new FileReader(new File(FileUtils.getSummaryDir(), "Summary_00001.dat")));
        assertEquals("First flight", summary.getTitle());
        assertEquals("Hyde Park, London", summary.getLocation());
        assertEquals("Light rain", summary.getWeather().getWeatherNote());
        // The summary keeps equipment by its id, -1 for the controller.
        assertEquals(Arrays.asList(-1L), summary.getEquipment());
        assertTrue(summary.getMedia().get(0).isSyncOff());

        activity.findViewById(R.id.btnTelemetry).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The telemetry button opens the map on the summary's own log.
        assertEquals(log.getAbsolutePath(), map.getStringExtra("telemetry-file"));
    }

    @Test
    public void summaryValuesFromKnownLog() throws Exception {
        MapActivityTest.start();
        // Rows 0 to 4 are the first flight; rows 5 to 9 below make a second flight.
        String[] log = Arrays.copyOf(FLIGHT, 10);
        // Rows 5 and 9 are on the ground and rows 6 to 8 climb to 10, 20 and 10 m, which the
        // summary counts as a separate flight.
        log[5] = TelemetryFactoryTest.row("20230115 14:05:05:000", 16, 15.8, 0, 51.5002, 0);
        log[6] = TelemetryFactoryTest.row("20230115 14:05:06:000", 3, 15.7, 10, 51.5002, 0);
        log[7] = TelemetryFactoryTest.row("20230115 14:05:07:500", 3, 15.5, 20, 51.5003, 0);
        log[8] = TelemetryFactoryTest.row("20230115 14:05:08:000", 3, 15.4, 10, 51.5003, 0);
        log[9] = TelemetryFactoryTest.row("20230115 14:05:09:000", 16, 15.3, 0, 51.5003, 0);
        SummaryActivity activity = open(log);
        View screen = activity.getWindow().getDecorView();
        // Two flights over 9.0 s.
        assertEquals(Arrays.asList("Sun 15 Jan 14:05:00", "Sun 15 Jan 14:05:09", "9.0s", "2"), texts(screen,
                R.id.valStartDate, R.id.valEndDate, R.id.valDuration, R.id.valTotalFlights));

        // One fragment per flight, in flight order.
        List<Fragment> flights = activity.getFragmentManager().getFragments();
        View first = flights.get(0).getView();
        // The first flight keeps the values of the unchanged rows, with a top altitude of 12.50 m.
        assertEquals(Arrays.asList("1", "14:05:01", "14:05:04", "3.0s", "16.3V", "15.8V", "(15.8V)", "0.00m", "12.50m",
                "22m", "22m", "-60", "-60", "-60", "1.5", "1.5", "1.5", "1"), texts(first, R.id.valTelemetryFile,
                R.id.valStartDate, R.id.valEndDate, R.id.valDuration, R.id.valStartVoltage, R.id.valEndVoltage,
                R.id.valLowVoltage, R.id.valMinAltitude, R.id.valMaxAltitude, R.id.valDistance, R.id.valFurthest,
                R.id.valMinFsk, R.id.valMaxFsk, R.id.valAvFsk, R.id.valMinGPS, R.id.valMaxGPS, R.id.valAvGPS, R.id.valErrorList));
        // The error list's first row is the voltage warning, one second long.
        View error = ((ListView) first.findViewById(R.id.errorListView)).getAdapter().getView(0, null, null);
        assertEquals(Arrays.asList("Voltage warning 1", "14:05:03", "14:05:04", "(1.0s)"), texts(error,
                R.id.valErrorText, R.id.valErrorStartTime, R.id.valErrorEndTime, R.id.valErrorDuration));
        // The graphs sample the flight second by second.
        assertEquals(12.5f, sample(first, R.id.graphAltitude, 1), 0.001f);
        assertEquals(15.9f, sample(first, R.id.graphVoltage, 2), 0.001f);
        assertEquals(-60f, sample(first, R.id.graphFsk, 0), 0.001f);
        // The sampler is called directly, so these values do not depend on how the graph is drawn.
        assertEquals(1.5f, sample(first, R.id.graphGps, 0), 0.001f);

        View second = flights.get(1).getView();
        assertEquals(Arrays.asList("2", "14:05:06", "14:05:09", "20.00m", "No errors"), texts(second, R.id.valTelemetryFile,
                R.id.valStartDate, R.id.valEndDate, R.id.valMaxAltitude, R.id.valErrorList));
        // A flight without errors says so and hides the empty list.
        assertEquals(View.GONE, second.findViewById(R.id.errorListView).getVisibility());
        // A second between 10 m at 14:05:06 and 20 m at 14:05:07.5 is blended by time.
        assertEquals(16.67f, sample(second, R.id.graphAltitude, 1), 0.01f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphTicksStayOnTheirSamples() {
        // A tick every 100 of 650 samples on 100 px: every 15.38 px, the sixth at 92.3 px.
        GraphRenderer renderer = new GraphRenderer();
        // Samples 0 to 650 across the width give one tick every 100 samples, 100 / 6.5 = 15.38 px
        // apart, the sixth at 6 × 15.38 = 92.3 px.
        renderer.setGraphSource(new GraphSource().withRange(0, 10, 650).withXAxisAt(5).withTicks(100, 10)
                .withSampler((point, hint) -> 0));
        renderer.prepareGraph(100, 40);
        Bitmap graph = renderer.getBitmap();
        // Pixel 97 lies between the sixth tick and the edge, so it shows the background.
        int background = graph.getPixel(97, 15);
        // The sixth tick covers pixel 92, while pixel 89 lies between ticks and stays background.
        assertNotEquals(background, graph.getPixel(92, 15));
        assertEquals(background, graph.getPixel(89, 15));
    }

    @Test
    public void summaryShowsItsItemsEquipmentAndOpensWithoutItem() throws Exception {
        MapActivityTest.start();
        // Makes the summary list and the summary file that the activities below open.
        open(FLIGHT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra(SummaryActivity.SUMMARY_FILE_EXTRA, "Summary_00001.dat");
        // The controller, ticked for the log in the summary list after its summary was made.
        SummaryHandler.INSTANCE.setEquipment(SummaryHandler.INSTANCE.getItems().get(0), Arrays.asList(-1L), false);
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        assertEquals("ST16", text(activity.getWindow().getDecorView(), R.id.valEquipment));

        // A summary whose log and summary list are gone still opens and takes a note.
        new File(FileUtils.getTelemetryDir(), "Telemetry_00001.csv").delete();
        FileUtils.getSummaryItemFile().delete();
        SummaryHandler.INSTANCE.getItems().clear();
        activity = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnSummaryNote).performClick();
        MapActivityTest.answer(prompt(), "Old flight");
        assertEquals("Old flight", text(activity.getWindow().getDecorView(), R.id.valNotes));
    }

    /**
     * Texts of the given views, in the order of the ids, so one list comparison checks many
     * fields.
     */
    private static List<String> texts(View view, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(view, id));
        }
        return texts;
    }

    private static float sample(View flight, int graph, int second) {
        // The graph view and its renderer keep their source in private fields, read here by
        // reflection.
        GraphSource source = ReflectionHelpers.getField(ReflectionHelpers.getField(flight.findViewById(graph), "renderer"), "source");
        return source.getSampler().valueAtPoint(second, new GraphHint());
    }

    /**
     * Signs in as the app stores it, puts a log in the telemetry folder that FileUtils names for an
     * H480, and stores a controller and two batteries.
     */
    public static File putLog(String name, String... rows) throws IOException {
        // The log is written under the signed-in user, since open() passes the stored email to
        // SummaryTask.
        Context context = RuntimeEnvironment.getApplication();
        Settings.setUserEmail("pilot@example.com", context);
        // The folder is FileUtils' flight log path with its telemetry folder added, the layout
        // that FileUtils reads as an H480.
        File dir = new File(Environment.getExternalStorageDirectory(), FileUtils.FLIGHT_LOG_PATH + FileUtils.TELEMETRY_DIRECTORY);
        dir.mkdirs();
        // The app finds the drone type and its summary and media lists once a process: each test starts afresh.
        ReflectionHelpers.setStaticField(FileUtils.class, "droneType", null);
        SummaryHandler.INSTANCE.getItems().clear();
        // The handlers cached their folders and media list when first used; setting them again
        // points them at this test's files.
        ReflectionHelpers.setField(SummaryHandler.INSTANCE, "summaryDir", FileUtils.getSummaryDir());
        ReflectionHelpers.setField(MediaHandler.INSTANCE, "mediaFiles", FileUtils.getMediaFileList());
        ReflectionHelpers.<List<?>>getField(MediaHandler.INSTANCE, "mediaItems").clear();
        File log = new File(dir, name);
        // Only the three named columns are written, so rows must follow that column order.
        Files.write(log.toPath(), ("datetime,fsk_rssi,voltage\n" + String.join("\n", rows) + "\n").getBytes());
        // The file time is set just after the flight's rows.
        log.setLastModified(new GregorianCalendar(2023, 0, 15, 14, 6).getTimeInMillis());
        // Three items: a controller with id -1 and two batteries, the first selected.
        equipment("[{id:-1,equipmentId:1,name:ST16,shortName:S1,status:CURRENT,added:'2023-01-01'},"
                + "{id:-2,equipmentId:2,name:'Battery 1',shortName:B1,status:CURRENT,selected:true,added:'2023-01-01'},"
                + "{id:-3,equipmentId:2,name:'Battery 2',shortName:B2,status:CURRENT,added:'2023-01-01'}]");
        return log;
    }

    /** The user's equipment, made on the device and not yet sent, stored as the app stores it. */
    public static void equipment(String userEquipment) {
        // Gson reads the lenient JSON, with unquoted names and single-quoted values, into the
        // objects stored as the user's equipment.
        Settings.storeEquipment(Arrays.asList(new Gson().fromJson(userEquipment, UserEquipmentDto[].class)),
                RuntimeEnvironment.getApplication());
    }

    /**
     * Logs in from the home screen as pilot@example.com, with the stand-ins running: the update stores
     * the service's equipment catalogue (a controller, id 1, and a battery, id 2, among others) and packs.
     */
    public static void logIn() throws Exception {
        MapActivityTest.start();
        // Registers the account the login below uses.
        ServiceStandIn.forApp().accounts.put("pilot@example.com", "secret");
        // The connectivity broadcast lets the app see a network, so the login and the update after
        // it reach the service.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HomeTest.logIn(Robolectric.buildActivity(LaunchActivity.class).setup().get(), "pilot@example.com", "secret");
    }
}
