/*
 * Undoable edit that sets one waypoint's gimbal yaw, recording the earlier value during apply so
 * undo can restore it. The waypoint is found by list position both times, so history order must be
 * kept.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

public class GimbalYawAction extends MissionAction {

    private final double bearing;
    private double oldBearing;
    private final int index;

    public GimbalYawAction(int index, double bearing) {
        this.index = index;
        this.bearing = bearing;
    }

    @Override
    public void apply(Mission mission) {
        Waypoint oldWp =  mission.getWaypoints().get(index);
        oldBearing = oldWp.getGimbalYaw();
        oldWp.setGimbalYaw(bearing);
    }

    @Override
    public void undo(Mission mission) {
        Waypoint oldWp =  mission.getWaypoints().get(index);
        oldWp.setGimbalYaw(oldBearing);
    }
}
