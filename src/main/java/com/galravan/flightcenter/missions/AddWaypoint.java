/*
 * Undoable edit that inserts one waypoint at a fixed list position, tells listeners, and shifts
 * the selection. Undo removes whatever sits at that same position, so later actions must be undone
 * first.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

public class AddWaypoint extends MissionAction {

    private final int index;
    private final Waypoint waypoint;

    public AddWaypoint(int index, Waypoint waypoint) {
        this.index = index;
        this.waypoint = waypoint;
    }


    @Override
    public void apply(Mission mission) {
        mission.getWaypoints().add(index, waypoint);
        mission.notifyAdd(index, waypoint);
        // Runs after the insert: selected indexes at or past the position move up by one, and
        // waypoint indexes are renumbered.
        mission.adjustAfterInsert(index);
    }

    @Override
    public void undo(Mission mission) {
        mission.getWaypoints().remove(index);
        mission.notifyRemove(index);
        mission.adjustAfterDelete(index);
    }

    @Override
    public String toString() {
        return "Add waypoint " + index;
    }


}
