/*
 * Builds a WaypointRoute of two waypoints and a point of interest, writes it with MissionUtils and
 * reads it back, comparing position, height, yaw, speed and the point of interest. The written
 * bytes must name the flight app's WaypointInfo class, so its app can load the file. A second case
 * serializes a Date and expects reading to fail with InvalidClassException naming that class.
 */
package com.galravan.uav.data.yuneec.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/**
 * A waypoint mission (.dmw) written under the flight app's class names and read back.
 */
public class MissionUtilsTest {
    private static WaypointInfo waypoint(double lat, float height, float yawDegrees) {
        WaypointInfo info = new WaypointInfo();
        info.setLat(lat);
        info.setLon(-0.12);
        info.setRheight(height);
        info.setmUavYawDegrees(yawDegrees);
        info.setmVelocity(5);
        return info;
    }

    @Test
    public void dmwWrittenAndReadBack() throws Exception {
        WaypointRoute route = new WaypointRoute();
        route.add(waypoint(51.5, 30, 90));
        route.add(waypoint(51.5001, 40, 270));
        POIInfo poi = new POIInfo();
        poi.setLat(51.50005);
        route.setPoi(poi);
        route.setHasPOI(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MissionUtils.writeWaypointRoute(out, route);

        // ISO-8859-1 maps each byte to one char, so a class name inside the Java serialization
        // bytes can be found by plain text search.
        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("com.yuneec.android.h520c.ccc.WaypointInfo"));
        WaypointRoute back = MissionUtils.readWaypointRoute(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, back.size());
        assertEquals(51.5001, back.get(1).getLat(), 1e-9);
        assertEquals(40, back.get(1).getRheight(), 1e-6);
        // The yaw was set through setmUavYawDegrees and is read back through getUavYawDegrees.
        assertEquals(270, back.get(1).getUavYawDegrees(), 1e-3);
        assertEquals(5, back.get(0).getmVelocity(), 1e-6);
        assertTrue(back.isHasPOI());
        assertEquals(51.50005, back.getPoi().getLat(), 1e-9);
    }

    @Test
    public void otherClassesRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            // Date is an ordinary serializable class outside those the mission reader accepts.
            objects.writeObject(new Date());
        }
        try {
            MissionUtils.readWaypointRoute(new ByteArrayInputStream(out.toByteArray()));
            fail();
        } catch (InvalidClassException e) {
            // The exception's classname field names the class that was turned away.
            assertEquals("java.util.Date", e.classname);
        }
    }
}
