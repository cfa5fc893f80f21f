/*
 * Undoable edit that sets one waypoint's gimbal pitch, recording the earlier pitch during apply so
 * undo can restore it. The waypoint is found by list position both times, so history order must be
 * kept.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

public class GimbalPitchAction extends MissionAction {

    private final double pitch;
    private double oldPitch;
    private final int index;

    public GimbalPitchAction(int index, double pitch) {
        this.index = index;
        this.pitch = pitch;
    }

    @Override
    public void apply(Mission mission) {
        Waypoint waypoint = mission.getWaypoints().get(index);
        oldPitch = waypoint.getGimbalPitch();
        waypoint.setGimbalPitch(pitch);
    }

    @Override
    public void undo(Mission mission) {
        Waypoint waypoint = mission.getWaypoints().get(index);
        waypoint.setGimbalPitch(oldPitch);
    }
}
