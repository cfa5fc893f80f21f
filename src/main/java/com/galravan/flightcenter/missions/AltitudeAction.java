/*
 * Undoable edit that sets one waypoint's altitude, recording the earlier altitude during apply so
 * undo can put it back.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

public class AltitudeAction extends MissionAction {

    private final double newAltitude;
    private double altitude;
    private final int index;

    public AltitudeAction(int index, double altitude) {
        this.newAltitude = altitude;
        this.index = index;
    }

    @Override
    public void apply(Mission mission) {
        Waypoint oldWp =  mission.getWaypoints().get(index);
        // Read at apply time, so a redo after an undo records the value that undo restored.
        altitude = oldWp.getAltitude();
        oldWp.setAltitude(newAltitude);
    }

    @Override
    public void undo(Mission mission) {
        Waypoint oldWp =  mission.getWaypoints().get(index);
        // The waypoint is found by list position, so this assumes the list order is the same as
        // when apply ran.
        oldWp.setAltitude(altitude);
    }
}
