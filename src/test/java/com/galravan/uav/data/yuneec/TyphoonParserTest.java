/*
 * Feeds CSV text to TyphoonParser and checks how many rows it keeps, how many it reports
 * unreadable, how it repairs a header joined to data, which rows it drops as glitches and which
 * runs of rows it keeps as flights. The listener adds each ParserEvent to the shared list for
 * later counting. Error events and altitude lookup are checked on a Summary.Builder directly.
 * Expected times are parsed with the same date pattern in the default time zone.
 */
package com.galravan.uav.data.yuneec;

import static org.junit.Assert.assertEquals;

import com.galravan.uav.data.ParserEvent;
import com.galravan.uav.data.summary.TelemetryProfile;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

/**
 * The rules telemetry CSV parsing rests on: header repair, unreadable and initialising lines,
 * glitch lines and short flights; error events and the altitude at a time.
 */
public class TyphoonParserTest {
    private final List<ParserEvent> events = new ArrayList<>();

    /** A CSV row; H Plus rows carry mode, vehicle type and errors at 19, 21 and 22. */
    private static String row(String time, double volts, double lat, int mode, boolean hplus, int vehicle) {
        // The shared part fills columns 0 to 16 and ends with a comma, so the next value is column
        // 17.
        String common = "20230115 " + time + ",-60," + volts + ",0,10," + lat + ",-0.12,0,0,0,12,0.1,90,0.2,0,0,0,";
        // An H480 row has mode at 17 and 22 columns; an H Plus row has mode at 19, vehicle type at
        // 21 and 24 columns.
        return hplus ? common + "0,0," + mode + ",0," + vehicle + ",0,1.5" : common + mode + ",0,0,0,1.5";
    }

    private TyphoonParser parse(boolean hplus, String... lines) {
        String csv = String.join("\n", lines) + "\n";
        return new TyphoonParser(date -> 0, "Telemetry_00002.csv", new ByteArrayInputStream(csv.getBytes()), hplus,
                (event, position) -> events.add(event));
    }

    private static long time(String time) throws Exception {
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS").parse("20230115 " + time).getTime();
    }

    @Test
    public void h480HeaderShortLinesInitialisingVoltageAndShortFlights() throws Exception {
        // The header has run into the first data row at gps_accH; that row and the next are still
        // initialising (5.0 V), one line is unreadable, and the first flight lasts half a second.
        String header = "datetime,fsk_rssi,c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,c12,c13,c14,c15,c16,c17,c18,c19,gps_accH";
        TyphoonParser parser = parse(false,
                header + row("14:05:00:000", 5.0, 51.5, 16, false, 0),
                row("14:05:01:000", 5.0, 51.5, 3, false, 0),
                row("14:05:02:000", 16.0, 51.5, 3, false, 0),
                row("14:05:02:500", 16.0, 51.5, 16, false, 0),
                "20230115 14:05:02:800,-60,16.0",
                row("14:05:03:000", 16.0, 51.5, 3, false, 0),
                row("14:05:05:000", 16.0, 51.5001, 16, false, 0));

        assertEquals(21, parser.getLine(0).getParts().length);
        // Seven data lines: the split row plus six more; the three-field line is the one reported
        // as a parse error.
        assertEquals(6, parser.getDataPoints());
        assertEquals(1, events.stream().filter(e -> e == ParserEvent.PARSE_ERROR).count());
        Summary summary = parser.getSummary();
        // The summary starts at the first row with a real voltage, since the two 5.0 V rows are
        // still initialising.
        assertEquals(time("14:05:02:000"), summary.getStartTime());
        assertEquals(1, summary.getFlightList().size());
        // Mode 3 from 02.000 to 02.500 lasts 500 ms and is not kept; the next mode 3 run lasts
        // from 03.000 to 05.000.
        assertEquals(time("14:05:03:000"), summary.getFlightList().get(0).getStartTime());
        assertEquals(2000, summary.getFlightList().get(0).getDuration());
    }

    @Test
    public void hPlusGlitchLinesDropped() throws Exception {
        // The line before each change of mode, and a line from another vehicle type, are glitches.
        TyphoonParser parser = parse(true, "header",
                row("14:05:00:000", 16.0, 51.5, 10, true, 5),
                row("14:05:01:000", 16.0, 51.5, 10, true, 5),
                row("14:05:02:000", 16.0, 51.5, 5, true, 5),
                row("14:05:03:000", 16.0, 51.5, 5, true, 4),
                row("14:05:04:000", 16.0, 51.5, 5, true, 5),
                row("14:05:05:000", 16.0, 51.5001, 5, true, 5),
                row("14:05:06:000", 16.0, 51.5001, 10, true, 5),
                row("14:05:07:000", 16.0, 51.5001, 10, true, 5));

        // Eight rows minus three glitches: 01 and 05 precede mode changes, and 03 has vehicle type
        // 4.
        assertEquals(5, parser.getDataPoints());
        assertEquals(time("14:05:04:000"), parser.getLine(3).getTime());
        Flight flight = parser.getSummary().getFlightList().get(0);
        assertEquals(time("14:05:02:000"), flight.getStartTime());
        // The flight runs in mode 5 from 02 and ends at 06, the first kept row in mode 10.
        assertEquals(time("14:05:06:000"), flight.getEndTime());
    }

    private static Summary.Builder summary() {
        return Summary.builder().forTelemetryFile("Telemetry_00004.csv").withProfile(TelemetryProfile.H480);
    }

    @Test
    public void errorFlagReplacedOnOneLine() {
        // The first voltage warning clears on the line that raises the second.
        Summary.Builder builder = summary();
        builder.includeTelemetry(1000, 1, 16f, -60, 51.5, -0.12, true, 1.5f, 10, 0, EnumSet.of(ErrorFlag.VOLTAGE_WARNING1), FlightMode.PURPLE_SOLID);
        builder.includeTelemetry(2000, 2, 16f, -60, 51.5, -0.12, true, 1.5f, 10, 0, EnumSet.of(ErrorFlag.VOLTAGE_WARNING2), FlightMode.PURPLE_SOLID);
        builder.includeTelemetry(3000, 3, 16f, -60, 51.5, -0.12, true, 1.5f, 10, 0, EnumSet.noneOf(ErrorFlag.class), FlightMode.READY);
        List<ErrorEvent> errors = builder.getSummary().getErrorEventList();

        // Each warning is its own event; the first ends at 2000 ms, where the second begins.
        assertEquals(2, errors.size());
        assertEquals(2000, errors.get(0).getEndTime());
        assertEquals(ErrorFlag.VOLTAGE_WARNING2, errors.get(1).getErrorFlag());
        assertEquals(2000, errors.get(1).getStartTime());
        assertEquals(3000, errors.get(1).getEndTime());
        // getAllErrors counts each flag's occurrences; VOLTAGE_WARNING2 occurs once.
        assertEquals(1, builder.getSummary().getAllErrors().get(ErrorFlag.VOLTAGE_WARNING2).get());
    }

    @Test
    public void altitudeAtTimeInALogSpanningAMonth() {
        // Thirty days is about 2.59e9 ms, beyond the int range, hence the long literal.
        long day = 24 * 3600_000L;
        Summary.Builder builder = summary();
        builder.includeTelemetry(0, 1, 16f, -60, 51.5, -0.12, true, 1.5f, 10, 0, EnumSet.noneOf(ErrorFlag.class), FlightMode.READY);
        builder.includeTelemetry(30 * day, 2, 16f, -60, 51.5, -0.12, true, 1.5f, 310, 0, EnumSet.noneOf(ErrorFlag.class), FlightMode.READY);

        // getAltitudeAt takes seconds; altitude runs from 10 at 0 to 310 at 30 days, so at 29 days
        // it is 10 + 300 × 29 / 30 = 300.
        assertEquals(300, builder.getSummary().getAltitudeAt(29 * day / 1000), 0.01);
    }
}
