/*
 * Serializable route that is itself the waypoint list, by extending ArrayList, plus route
 * settings: marking mode, a common relative height with its flag, an optional POI and a nested
 * route. The elements are written through ArrayList's own serialization, which is why
 * MissionReader permits java.util.ArrayList, and the route's own fields are written under its
 * mapped name.
 */
package com.galravan.uav.data.yuneec.mission;

import java.util.ArrayList;

public class WaypointRoute extends ArrayList<WaypointInfo> {
    public static final int MODE_DRONE_MARK = 1;
    public static final int MODE_MAP_MARK = 0;
    static final long serialVersionUID = 8656559148738927436L;
    private float common_rheight;
    /**
     * Set independently of poi; setPoi does not change it, and toString reports only this flag.
     */
    private boolean hasPOI;
    public int mark_mode;
    private POIInfo poi;
    /**
     * Holds another route of the same type, which is serialized recursively with this one when
     * set.
     */
    private WaypointRoute tempSaveWaypointRoute;
    private boolean useCommonRheight;

    /**
     * Deserialization skips this constructor, so these defaults apply only to routes built in
     * code.
     */
    public WaypointRoute() {
        this.useCommonRheight = false;
        this.hasPOI = false;
        this.mark_mode = MODE_DRONE_MARK;
    }

    public float getCommonRheight() {
        return this.common_rheight;
    }

    public int getMark_mode() {
        return this.mark_mode;
    }

    public POIInfo getPoi() {
        return this.poi;
    }

    public WaypointRoute getTempSaveWaypointRoute() {
        return this.tempSaveWaypointRoute;
    }

    public boolean isHasPOI() {
        return this.hasPOI;
    }

    public boolean isUseCommonRheight() {
        return this.useCommonRheight;
    }

    public void setCommonRheight(float common_rheight) {
        this.common_rheight = common_rheight;
    }

    public void setHasPOI(boolean hasPOI) {
        this.hasPOI = hasPOI;
    }

    public void setMark_mode(int mark_mode) {
        this.mark_mode = mark_mode;
    }

    public void setPoi(POIInfo poiInfo) {
        this.poi = poiInfo;
    }

    public void setTempSaveWaypointRoute(WaypointRoute waypointRoute) {
        this.tempSaveWaypointRoute = waypointRoute;
    }

    public void setUseCommonRheight(boolean useCommonRheight) {
        this.useCommonRheight = useCommonRheight;
    }

    @Override
    public String toString() {
        // Writes a header line, then one indented line per waypoint; an empty route prints only
        // the header.
        StringBuilder str = new StringBuilder("Route Mode " + mark_mode + ", has POI " + hasPOI + ", common height " + useCommonRheight + " @ " + common_rheight);

        for (int i = 0; i < size(); i++) {
            str.append("\n ");
            str.append(get(i));
        }

        return str.toString();
    }
}
