/*
 * Undoable edit that sets one waypoint's yaw, recording the earlier yaw during apply so undo can
 * restore it. The waypoint is looked up by list position each time.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

public class BearingAction extends MissionAction {

    private final double bearing;
    private double oldBearing;
    private final int index;

    public BearingAction(int index, double bearing) {
        this.index = index;
        this.bearing = bearing;
    }

    @Override
    public void apply(Mission mission) {
        Waypoint oldWp =  mission.getWaypoints().get(index);
        oldBearing = oldWp.getYaw();
        oldWp.setYaw(bearing);
    }

    @Override
    public void undo(Mission mission) {
        Waypoint oldWp =  mission.getWaypoints().get(index);
        oldWp.setYaw(oldBearing);
    }
}
