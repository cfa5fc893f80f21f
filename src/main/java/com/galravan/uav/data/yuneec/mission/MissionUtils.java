/*
 * Converts a waypoint route to and from a serialized form whose class names differ from the local
 * ones. Reading maps stored simple names onto the local classes, and writing maps the local
 * classes onto fixed foreign names.
 */
package com.galravan.uav.data.yuneec.mission;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MissionUtils {

    public static WaypointRoute readWaypointRoute(InputStream missionInput) throws IOException, ClassNotFoundException {
        MissionReader missionReader = new MissionReader(missionInput);

        // Without these three mappings resolveClass rejects the route, waypoint and POI
        // descriptors.
        missionReader.mapClass("WaypointRoute", WaypointRoute.class.getName());
        missionReader.mapClass("WaypointInfo", WaypointInfo.class.getName());
        missionReader.mapClass("POIInfo", POIInfo.class.getName());

        // A stream whose root object is not a route, such as a plain ArrayList, fails this cast
        // with ClassCastException.
        return (WaypointRoute) missionReader.readObject();
    }

    public static void writeWaypointRoute(OutputStream out, WaypointRoute route) throws IOException {
        MissionWriter missionWriter = new MissionWriter(out);
        missionWriter.addMapping(WaypointRoute.class, "com.yuneec.android.h520c.ccc.WaypointRoute");
        missionWriter.addMapping(WaypointInfo.class, "com.yuneec.android.h520c.ccc.WaypointInfo");
        missionWriter.addMapping(POIInfo.class, "com.yuneec.android.h520c.ccc.POIInfo");

        missionWriter.writeObject(route);

        missionWriter.flush();
        // ObjectOutputStream.close also closes out, so the caller's stream is closed on return.
        missionWriter.close();
    }
}
