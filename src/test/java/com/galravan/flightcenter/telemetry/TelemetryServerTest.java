package com.galravan.flightcenter.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.galravan.flightcenter.FileItem;
import com.galravan.flightcenter.components.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The telemetry web server, started as LaunchActivity starts it once features are enabled,
 * serving the logs, screenshots and media in the folders that FileUtils names to a browser on
 * this machine's loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryServerTest {
    /**
     * Three records reusing the CSV layout of TelemetryFactoryTest.row. Java's double printing
     * makes the first record read 0.0 for altitude and 51.5 for latitude.
     */
    private static final String LOG = "datetime,fsk_rssi,voltage\n"
            + TelemetryFactoryTest.row("20230115 14:05:00:000", 16, 16.4, 0, 51.5000, 0) + "\n"
            + TelemetryFactoryTest.row("20230115 14:05:01:000", 3, 16.3, 12.5, 51.5001, 0) + "\n"
            + TelemetryFactoryTest.row("20230115 14:05:02:000", 16, 15.8, 0, 51.5002, 0) + "\n";
    private final Context context = RuntimeEnvironment.getApplication();
    private TelemetryServer server;
    private File log;
    private File video;

    @Before
    public void startServer() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        log = write(new File(storage, "FlightLog/Telemetry/Telemetry_00001.csv"), LOG);
        video = write(new File(storage, "flightmode/media_data/YUN00001.mp4"), "0123456789");
        // Called after both files are written and before the server starts, so the listing
        // includes the new log.
        TelemetryContent.updateTelemetryList();
        server = new TelemetryServer(new ServerResourceManager(context), context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static HttpURLConnection get(String path, String... header) throws IOException {
        // Paths resolve against the loopback base URL, so each starts with a slash.
        // HttpURLConnection sends nothing until a response is asked for, which is why headers can
        // still be set below.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL("http://127.0.0.1:" + TelemetryServer.PORT), path).openConnection();
        connection.setReadTimeout(5000);
        // Headers come as name, value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < header.length; i += 2) {
            connection.setRequestProperty(header[i], header[i + 1]);
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws from getInputStream for status 400 and above, so those bodies
        // are read from the error stream instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String id(File file) {
        return new FileItem(file, file.getName(), new Date()).getId();
    }

    @Test
    public void browserListsLogsAndDownloadsOneParsed() throws Exception {
        String page = body(get("/"));
        assertTrue(page.contains("Showing 1 to 1 of 1 telemetry files"));
        Matcher link = Pattern.compile("href=\"([^\"]*)\">Telemetry_00001.csv</a>").matcher(page);
        assertTrue(link.find());
        HttpURLConnection download = get(link.group(1));
        assertEquals(200, download.getResponseCode());
        assertEquals("attachment;filename=Telemetry_00001.csv", download.getHeaderField("Content-Disposition"));
        // Parsed, not the raw file: the times come back in the app's own format.
        String parsed = body(download);
        // A header line plus the three records. The checked prefix differs from the raw row only
        // in its rewritten timestamp.
        assertEquals(4, parsed.split("\n").length);
        assertTrue(parsed.startsWith("datetime,fsk_rssi,voltage\n2023-01-15 14:05:00.000,-60,16.4,0,0.0,51.5,-0.12,"));
    }

    @Test
    public void listsPageBy25WithLinksToTheirOwnList() throws Exception {
        for (int i = 1; i <= 26; i++) {
            write(new File(FileUtils.getScreenshotDir(), String.format("Screenshot_%04d.png", i)), "png");
        }
        String first = body(get("/screens.html"));
        assertTrue(first.contains("Showing 1 to 25 of 26 screens files"));
        // Twenty-six screenshots at 25 per page: page 0 lists 25 and links to p=1, which holds the
        // 26th. p=2 lies past the end, and the first page comes back.
        assertEquals(25, first.split("<li>").length - 1);
        assertTrue(first.contains("<a href=\"/screens.html?p=1\">Next"));
        String second = body(get("/screens.html?p=1"));
        assertTrue(second.contains("Showing 26 to 26 of 26"));
        assertTrue(second.contains("<a href=\"/screens.html?p=0\">&lt;- Previous"));
        assertTrue(body(get("/screens.html?p=2")).contains("Showing 1 to 25 of 26"));
    }

    @Test
    public void mediaDownloadsHonourRangeAndETag() throws Exception {
        String url = "/download.mp4?item=" + id(video) + "&source=media";
        HttpURLConnection whole = get(url + "&dl");
        assertEquals("0123456789", body(whole));
        assertEquals("video/mp4", whole.getContentType());
        assertEquals("attachment;filename=YUN00001.mp4", whole.getHeaderField("Content-Disposition"));
        // Sending back the ETag from the full download gets 304 Not Modified.
        assertEquals(304, get(url, "If-None-Match", whole.getHeaderField("ETag")).getResponseCode());
        // Ranges are inclusive and checked against the 10-byte file. 2-5 gives four bytes, an open
        // end runs to the last byte, an end of 99 is cut to 9, and a start of 10 lies past the end
        // and gets 416.
        HttpURLConnection part = get(url, "Range", "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
        assertEquals("2345", body(part));
        assertEquals("56789", body(get(url, "Range", "bytes=5-")));
        assertEquals("89", body(get(url, "Range", "bytes=8-99")));
        assertEquals(416, get(url, "Range", "bytes=10-").getResponseCode());
        // An unknown item id gives 404, and a missing item parameter gives 400.
        assertEquals(404, get("/download?item=0&source=media").getResponseCode());
        assertEquals(400, get("/download?source=media").getResponseCode());
        // A video deleted from the folder is gone once the media page is shown again.
        video.delete();
        // Loading the media page refreshes the list downloads are looked up in, after which the
        // deleted file's id gets 404.
        body(get("/media.html"));
        assertEquals(404, get(url).getResponseCode());
    }

    @Test
    public void telemetryDownloadsRawFileAndGpx() throws Exception {
        String url = "/download.csv?item=" + id(log) + "&source=telemetry";
        HttpURLConnection raw = get(url + "&dl");
        // With dl the file comes back unchanged under a _raw name; with gpx a track is built
        // instead. All three records are more than a metre apart, so each becomes a point.
        assertEquals("attachment;filename=Telemetry_00001_raw.csv", raw.getHeaderField("Content-Disposition"));
        assertEquals(LOG, body(raw));
        HttpURLConnection gpx = get(url + "&gpx");
        assertEquals("attachment;filename=Telemetry_00001.gpx", gpx.getHeaderField("Content-Disposition"));
        String track = body(gpx);
        assertEquals(3, track.split("<trkpt ").length - 1);
        assertTrue(track.contains("<trkpt lat=\"51.500100\" lon=\"-0.120000\">\n<ele>12.50</ele>"));
    }

    @Test
    public void rawCsvServesOnlyPlainNamesFromTheLogFolders() throws Exception {
        assertEquals(LOG, body(get("/raw.csv?file=Telemetry_00001.csv")));
        write(new File(FileUtils.getCableCamDir(context), "route.dmw"), "waypoints");
        assertEquals("waypoints", body(get("/raw.csv?file=route.dmw")));
        // The encoded ../ path, a name with a leading underscore and an empty name all get the
        // same plain-text refusal.
        for (String name : new String[] {"..%2FTelemetry%2FTelemetry_00001.csv", "_Telemetry_00001.csv", ""}) {
            assertEquals("Bad request: Bad filename", body(get("/raw.csv?file=" + name)));
        }
    }

    @Test
    public void fixedPagesAndUnknownRoutes() throws Exception {
        HttpURLConnection discovery = get("/st16.html");
        assertEquals("*", discovery.getHeaderField("Access-Control-Allow-Origin"));
        assertTrue(body(discovery).endsWith("</body>\n</html>\n"));
        assertTrue(body(get("/tools.html")).contains("<a href=\"/dashware.xml\">"));
        HttpURLConnection dashware = get("/dashware.xml");
        assertEquals("attachment;filename=YuneecTyphoonH.xml", dashware.getHeaderField("Content-Disposition"));
        assertTrue(body(dashware).contains("<DataProfile>"));
        String launcher = body(get("/launcher.html"));
        // The (?s) flag lets .* cross line breaks, so the pattern finds the base assignment
        // anywhere in the page.
        assertTrue(launcher.matches("(?s).*var base = \"\\d+\\.\\d+\\.\\d+\\.\";.*"));
        HttpURLConnection missing = get("/nothing.html");
        assertEquals(404, missing.getResponseCode());
        // An unknown path gets 404 with a plain message that names the path.
        assertEquals("No file for /nothing.html", body(missing));
    }
}
