/*
 * Undoable edit that removes the waypoint at one position and keeps the removed object so undo can
 * reinsert it there. Both directions notify listeners and renumber waypoint indexes.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

import java.util.List;

public class DeleteWaypoint extends MissionAction {

    private final int index;
    private Waypoint waypoint;


    public DeleteWaypoint(int index) {
        this.index = index;
    }

    @Override
    public void apply(Mission mission) {
        List<Waypoint> wpList = mission.getWaypoints();
        // Read before removal, because undo must reinsert this same instance.
        waypoint = wpList.get(index);
        wpList.remove(index);
        mission.notifyRemove(index);
        mission.renumberWaypoints();
    }

    @Override
    public void undo(Mission mission) {
        mission.getWaypoints().add(index, waypoint);
        mission.notifyAdd(index, waypoint);
        mission.renumberWaypoints();
    }

    @Override
    public String toString() {
        return "Delete waypoint " + index;
    }
}
