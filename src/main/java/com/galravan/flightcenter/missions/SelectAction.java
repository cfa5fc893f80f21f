/*
 * Undoable change to whether one waypoint index is in the mission's selection. apply records the
 * earlier membership, so undo restores the exact earlier state rather than just flipping it.
 */
package com.galravan.flightcenter.missions;

public class SelectAction extends MissionAction {

    private final int index;
    private final boolean newState;
    private boolean oldState;

    public SelectAction(int waypoint, boolean state) {
        this.index = waypoint;
        this.newState = state;
    }

    @Override
    void apply(Mission mission) {
        // Recorded so that undoing a select of an index that was already selected leaves it
        // selected.
        oldState = mission.getSelected().contains(index);

        if (newState)
            mission.getSelected().add(index);
        else
            mission.getSelected().remove(index);
    }

    @Override
    public String toString() {
        return "Select " + index + " -> " + newState;
    }

    @Override
    void undo(Mission mission) {
        if (oldState)
            mission.getSelected().add(index);
        else
            mission.getSelected().remove(index);
    }
}
