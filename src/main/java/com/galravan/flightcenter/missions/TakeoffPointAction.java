/*
 * Undoable change of the mission's takeoff point. apply keeps the reference that getTakeoffPoint
 * returned, and undo sets that reference back.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.maps.LatLong;

public class TakeoffPointAction extends MissionAction {
    private final LatLong takeoffPoint;
    private LatLong oldTakeoffPoint;

    public TakeoffPointAction(LatLong takeoffPoint) {
        this.takeoffPoint = takeoffPoint;
    }

    @Override
    void apply(Mission mission) {
        oldTakeoffPoint = mission.getTakeoffPoint();
        mission.setTakeoffPoint(takeoffPoint);
    }

    @Override
    void undo(Mission mission) {
        mission.setTakeoffPoint(oldTakeoffPoint);
    }
}
