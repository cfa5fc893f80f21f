/*
 * Undoable action that replaces the selection with every waypoint index, or with none. apply
 * snapshots the earlier selection so that undo can restore it.
 */
package com.galravan.flightcenter.missions;

import java.util.ArrayList;
import java.util.List;

public class SelectAllAction extends MissionAction {

    private final boolean select;
    private List<Integer> oldState;

    public SelectAllAction(boolean select) {
        this.select = select;
    }

    @Override
    void apply(Mission mission) {
        // The snapshot is copied because the live selection is cleared on the next line.
        oldState = new ArrayList<>(mission.getSelected());
        mission.getSelected().clear();
        if (select) {
            // Adds indexes from size-1 down to 0; for example, 3 waypoints add 2, 1 and 0. An
            // empty mission adds nothing.
            for (int i = mission.getWaypoints().size(); i > 0; )
                mission.getSelected().add(--i);
        }
    }

    @Override
    void undo(Mission mission) {
        mission.getSelected().clear();
        mission.getSelected().addAll(oldState);
    }
}
