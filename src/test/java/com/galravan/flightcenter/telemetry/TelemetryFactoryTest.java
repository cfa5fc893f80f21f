/*
 * Drives TelemetryFactory.forFile over two kinds of log and checks what comes out. An H480 CSV
 * written to a temporary folder yields a CSVParser whose Summary holds one flight with its times,
 * distance, altitude, voltages and error span; the same records also feed GPXWriter and
 * TelemetryParser, including under a decimal-comma locale. An H520 tlog assembled from MAVLink
 * frames yields a summary with position, battery, signal, accuracy and status text.
 * MavlinkStreamParser is also fed directly through a one-byte-per-read stream, and a broken tlog
 * is checked to surface as IOException wrapping StreamException. row, time, frame and payload
 * build the inputs, and the expected values are worked out from them.
 */
package com.galravan.flightcenter.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightclient.model.DroneType;
import com.galravan.uav.data.ParserEvent;
import com.galravan.uav.data.StreamException;
import com.galravan.uav.data.mavlink.MavlinkDefinitionParser;
import com.galravan.uav.data.mavlink.MavlinkStreamParser;
import com.galravan.uav.data.stream.LoggingValueListener;
import com.galravan.uav.data.stream.TimestampedValue;
import com.galravan.uav.data.summary.StatusEvent;
import com.galravan.uav.data.yuneec.ErrorEvent;
import com.galravan.uav.data.yuneec.ErrorFlag;
import com.galravan.uav.data.yuneec.Flight;
import com.galravan.uav.data.yuneec.Summary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The telemetry jobs as the app runs them: a log file through TelemetryFactory into a summary,
 * and a GPX track from it. The parsers log through android.util.Log, hence Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Five records one second apart, with mode 16 at both ends and 3 in between, so the flight
     * spans the second to the fifth record. Latitude climbs 0.0002 degrees, about 22.2 m, and only
     * the fourth record sets error bit 1.
     */
    public static final String[] H480_ROWS = {
            // time, mode, volts, altitude, latitude, error bits
            row("20230115 14:05:00:000", 16, 16.4, 0, 51.5000, 0),
            row("20230115 14:05:01:000", 3, 16.3, 5, 51.5000, 0),
            row("20230115 14:05:02:000", 3, 16.1, 12.5, 51.5001, 0),
            row("20230115 14:05:03:000", 3, 15.9, 8, 51.5002, 1),
            row("20230115 14:05:04:000", 16, 15.8, 0, 51.5002, 0)};

    /**
     * Builds a 22-column record with the mode in column 18 and the error bits in column 21, while
     * the header written beside it names only three columns. Doubles go through Java's string
     * conversion, so 51.5000 prints as 51.5 and an altitude of 0 as 0.0.
     */
    public static String row(String time, int mode, double volts, double alt, double lat, int errors) {
        return time + ",-60," + volts + ",0," + alt + "," + lat + ",-0.12,0,0,0,12,0.1,90,0.2,0,0,0," + mode + ",0,0," + errors + ",1.5";
    }

    static long time(String row) throws Exception {
        // Takes the first 21 characters, the timestamp, and parses them in the JVM's default time
        // zone.
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS").parse(row.substring(0, 21)).getTime();
    }

    private CSVParser h480(List<ParserEvent> events) throws Exception {
        File csv = folder.newFile("Telemetry_00001.csv");
        Files.write(csv.toPath(), ("datetime,fsk_rssi,voltage\n" + String.join("\n", H480_ROWS) + "\n").getBytes());
        // The file was written two hours after its last record, in local time.
        csv.setLastModified(time(H480_ROWS[4]) + 2 * 3600_000);
        // The listener records every ParserEvent, so the test can check that READ_FILE occurred
        // and COMPLETE came last. The cast relies on forFile returning a CSVParser for
        // DroneType.H480.
        return (CSVParser) TelemetryFactory.forFile(csv, DroneType.H480, (event, position) -> events.add(event));
    }

    @Test
    public void h480CsvGivesSummaryAndFlights() throws Exception {
        List<ParserEvent> events = new ArrayList<>();
        CSVParser parser = h480(events);
        Summary summary = parser.getSummary();

        assertTrue(events.contains(ParserEvent.READ_FILE));
        assertEquals(ParserEvent.COMPLETE, events.get(events.size() - 1));
        assertEquals(120, summary.getOffsetMinutes());
        assertEquals(1, summary.getFlightList().size());
        Flight flight = summary.getFlightList().get(0);
        assertEquals(time(H480_ROWS[1]), flight.getStartTime());
        assertEquals(time(H480_ROWS[4]), flight.getEndTime());
        // Worked from the rows: 14:05:04 minus 14:05:01 is 3000 ms, and the start and end voltages
        // are those two records' 16.3 and 15.8.
        assertEquals(3000, flight.getDuration());
        assertEquals(22.2, flight.getDistance(), 0.1);
        assertEquals(12.5, flight.getMaxAltitude(), 0.001);
        assertEquals(16.3, flight.getStartVoltage(), 0.001);
        assertEquals(15.8, flight.getEndVoltage(), 0.001);
        assertEquals(1, flight.getErrorEventList().size());
        ErrorEvent error = flight.getErrorEventList().get(0);
        // Error bit 1 in the fourth record maps to VOLTAGE_WARNING1, and the event closes at the
        // fifth record, where the bits are 0 again.
        assertEquals(ErrorFlag.VOLTAGE_WARNING1, error.getErrorFlag());
        assertEquals(time(H480_ROWS[3]), error.getStartTime());
        assertEquals(time(H480_ROWS[4]), error.getEndTime());
        // Replay at the third record: speed averaged from the lines around it, 11.1 m each second.
        assertEquals(5.56, parser.getLocationAtTime(2000, null).getSpeed(), 0.01);
    }

    @Test
    public void gpxTrackFromTelemetry() throws Exception {
        GPXWriter writer = new GPXWriter();
        writer.addTrack(h480(new ArrayList<>()));
        String gpx = writer.complete();

        // Points under a metre from the last written one are left out.
        assertEquals(3, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("<trkpt lat=\"51.500100\" lon=\"-0.120000\">\n<ele>12.50</ele>"));
        assertTrue(gpx.endsWith("</trkseg>\n</trk>\n</gpx>\n"));
    }

    @Test
    public void commaDecimalLocaleKeepsDecimalPoints() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting uses a decimal comma. Restoring the saved default in finally stops
        // that locale leaking into other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            CSVParser csv = h480(new ArrayList<>());
            GPXWriter writer = new GPXWriter();
            writer.addTrack(csv);
            assertTrue(writer.complete().contains("<trkpt lat=\"51.500100\" lon=\"-0.120000\">\n<ele>12.50</ele>"));
            // A record's 22 columns, then its distance and speed.
            String[] content = new TelemetryParser(csv.getFile(), null).getContent().split("\n");
            // Index 2 is the second record after the header. A decimal comma in any value would
            // split the line into more than 24 fields.
            assertEquals(24, content[2].split(",").length);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void telemetryParserOffsetAndStartPoint() throws Exception {
        TelemetryParser parser = new TelemetryParser(h480(new ArrayList<>()).getFile(), null);
        // The file was written two hours after its last record.
        assertEquals(120, parser.getTimeOffsetMinutes());
        LatLong start = parser.getStartPoint();
        assertEquals(51.5, start.lat, 1e-9);
        assertEquals(-0.12, start.lng, 1e-9);
    }

    /** One tlog record: big-endian microseconds, then a MAVLink frame (v2 signed when asked). */
    private static void frame(ByteArrayOutputStream out, long micros, int id, boolean v2, ByteBuffer payload) {
        // Writes the timestamp as eight bytes in ByteBuffer's default big-endian order. Then come
        // a header of 10 bytes for version 2 or 6 for version 1 carrying the payload length and
        // message id, the payload, two checksum bytes and, for version 2, 13 more signature bytes,
        // all zero.
        byte[] data = payload.array();
        out.writeBytes(ByteBuffer.allocate(8).putLong(micros).array());
        if (v2) {
            out.writeBytes(new byte[] {(byte) 0xFD, (byte) data.length, 1, 0, 0, 1, 1, (byte) id, 0, 0});
        } else {
            out.writeBytes(new byte[] {(byte) 0xFE, (byte) data.length, 0, 1, 1, (byte) id});
        }
        out.writeBytes(data);
        out.writeBytes(new byte[v2 ? 2 + 13 : 2]);
    }

    private static ByteBuffer payload(int length) {
        // Payload fields are little-endian and are placed with absolute puts at fixed offsets.
        // Bytes never written stay zero.
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private TelemetrySource h520(String name, byte[] tlog) throws Exception {
        FileUtils.setEmail("pilot@example.com");
        new File(Environment.getExternalStorageDirectory(), "DataPilot").mkdirs();
        File file = folder.newFile(name);
        Files.write(file.toPath(), tlog);
        return TelemetryFactory.forFile(file, DroneType.H520, null);
    }

    @Test
    public void h520TlogGivesSummary() throws Exception {
        // The file name is an hour after the records, in UTC.
        long t0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").parse("2023-01-15 14:05:00+0000").getTime() * 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame(out, t0 + 500_000, 0, false, payload(9));
        // The value 12600 at offset 14 is the field read as SYS_STATUS.voltage_battery in the
        // one-byte test below, here giving the 12.6 start voltage.
        frame(out, t0 + 1_000_000, 1, false, payload(31).putShort(14, (short) 12600));
        // Position records at 1.5 s and 4 s. Latitudes 515000000 and 515001000 in 1e-7 degrees are
        // 51.5 and 51.5001, about 11.1 m apart. Altitudes 10000 and 20000 give the 20.0 maximum.
        frame(out, t0 + 1_500_000, 33, true, payload(28).putInt(4, 515000000).putInt(8, -1200000).putInt(16, 10000).putShort(26, (short) 9000));
        frame(out, t0 + 2_000_000, 65, false, payload(42).put(41, (byte) 80));
        frame(out, t0 + 2_500_000, 230, false, payload(42).putFloat(32, 1.5f));
        // A version 2 record whose payload holds level 4 followed by the text, read back as the
        // first StatusEvent.
        frame(out, t0 + 3_000_000, 253, true, payload(54).put(0, (byte) 4).put(1, "Low battery".getBytes()));
        frame(out, t0 + 4_000_000, 33, false, payload(28).putInt(4, 515001000).putInt(8, -1200000).putInt(16, 20000).putShort(26, (short) 9000));

        TelemetrySource source = h520("2023-01-15 15-05-00.tlog", out.toByteArray());
        Summary summary = source.getSummary();

        assertEquals(60, summary.getOffsetMinutes());
        assertEquals(1, summary.getFlightList().size());
        Flight flight = summary.getFlightList().get(0);
        // The flight starts at the record at 1 s and ends at the one at 4 s, 3000 ms later.
        assertEquals(t0 / 1000 + 1000, flight.getStartTime());
        assertEquals(t0 / 1000 + 4000, flight.getEndTime());
        assertEquals(3000, source.getDurationMillis());
        assertEquals(11.1, flight.getDistance(), 0.1);
        assertEquals(20.0, flight.getMaxAltitude(), 0.001);
        assertEquals(12.6, flight.getStartVoltage(), 0.001);
        assertEquals(1.5, flight.getAverageGpsAcc(), 0.001);
        assertEquals(80, flight.getMaxFsk());
        StatusEvent status = summary.getStatusList().get(0);
        assertEquals(Integer.valueOf(4), status.getLevel());
        assertEquals("Low battery", status.getText());
    }

    @Test
    public void h520TlogReadOneByteAtATime() {
        // A signed version 2 frame from a stream that hands over one byte per read, as a
        // decompressing or network stream may.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two signed version 2 frames. Reading back the second frame's 12500 shows the parser kept
        // its place across reads of one byte each.
        frame(out, 1_000_000, 1, true, payload(31).putShort(14, (short) 12600));
        frame(out, 2_000_000, 1, true, payload(31).putShort(14, (short) 12500));
        MavlinkDefinitionParser definitions = new MavlinkDefinitionParser();
        definitions.loadCommonDefault();
        MavlinkStreamParser parser = new MavlinkStreamParser(definitions);
        LoggingValueListener values = new LoggingValueListener((time, log) -> { });
        TimestampedValue battery = values.listenForValue("SYS_STATUS.voltage_battery");
        parser.setValueListener(values);
        parser.readStream(new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every bulk read at one byte; the single-byte read() is inherited unchanged.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals(12500L, battery.getValue());
    }

    @Test
    public void h520StreamErrorBecomesIOException() throws Exception {
        try {
            // Fourteen zero bytes: an eight-byte timestamp followed by six bytes that begin with
            // neither 0xFE nor 0xFD. forFile surfaces the failure as an IOException whose cause is
            // a StreamException.
            h520("2023-01-15 16-05-00.tlog", new byte[14]);
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof StreamException);
        }
    }
}
