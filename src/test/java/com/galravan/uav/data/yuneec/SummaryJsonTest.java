/*
 * Builds a Summary from three telemetry records and one status event, writes it with toJson and
 * reads it back with fromJson. It then compares the file name, profile, status text and voltages,
 * and the first flight's times, distance, error event and second path point. Last, the flight
 * alone goes through its own JSON form, and its path and maximum altitude must come back equal.
 */
package com.galravan.uav.data.yuneec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.summary.StatusEvent;
import com.galravan.uav.data.summary.TelemetryProfile;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

/**
 * A summary and its flight written as the .dat JSON and read back.
 */
public class SummaryJsonTest {
    @Test
    public void summaryAndFlightJsonReadBack() {
        Set<ErrorFlag> none = EnumSet.noneOf(ErrorFlag.class);
        Summary.Builder builder = Summary.builder().forTelemetryFile("Telemetry_00003.csv").withProfile(TelemetryProfile.H480);
        builder.includeTelemetry(1000, 1, 12.6f, -60, 51.5, -0.12, true, 1.5f, 10, 90, none, FlightMode.PURPLE_SOLID);
        builder.includeStatus(new StatusEvent(2000, 4, "Low battery"));
        // The voltage warning is raised at 3000 ms; the next record lacks it, which closes the
        // event at 4000.
        builder.includeTelemetry(3000, 2, 12.4f, -62, 51.5001, -0.12, true, 1.5f, 20, 45, EnumSet.of(ErrorFlag.VOLTAGE_WARNING1), FlightMode.PURPLE_SOLID);
        // Mode READY at 4000 ms ends the flight, giving both the flight's end time and the error
        // event's end time.
        builder.includeTelemetry(4000, 3, 12.2f, -61, 51.5001, -0.12, true, 1.5f, 0, 45, none, FlightMode.READY);
        Summary summary = builder.getSummary();

        StringWriter out = new StringWriter();
        summary.toJson(out);
        Summary back = Summary.fromJson(new StringReader(out.toString()));

        assertEquals("Telemetry_00003.csv", back.getTelemetryFileName());
        assertEquals(TelemetryProfile.H480, back.getProfile());
        assertEquals("Low battery", back.getStatusList().get(0).getText());
        // The voltages written must come back element for element.
        assertArrayEquals(summary.getVoltages(), back.getVoltages());
        Flight flight = back.getFlightList().get(0);
        assertEquals(1000, flight.getStartTime());
        assertEquals(4000, flight.getEndTime());
        // The path moves 0.0001° of latitude, about 11.1 m.
        assertEquals(11.1, flight.getDistance(), 0.1);
        assertEquals(ErrorFlag.VOLTAGE_WARNING1, flight.getErrorEventList().get(0).getErrorFlag());
        assertEquals(4000, flight.getErrorEventList().get(0).getEndTime());
        // Index 1 is the 3000 ms record, after the 1000 ms one; its altitude 20 and bearing 45
        // come from the ninth and tenth arguments.
        UavPosition position = flight.getPath().get(1);
        assertEquals(3000, position.getTime());
        assertEquals(51.5001, position.getLatitude(), 1e-9);
        assertEquals(20, position.getAltitude(), 1e-6);
        assertEquals(45, position.getBearing(), 1e-6);

        Flight again = Flight.fromJson(flight.toJson());
        // Comparing paths relies on UavPosition's equals.
        assertEquals(flight.getPath(), again.getPath());
        assertEquals(flight.getMaxAltitude(), again.getMaxAltitude(), 0);
    }
}
