/*
 * Undoable edit that empties the mission's selected-index set, first copying the indexes into an
 * array so undo can restore them.
 */
package com.galravan.flightcenter.missions;

public class ClearSelectionAction extends MissionAction {

    private int[] oldSelection;

    @Override
    void apply(Mission mission) {
        // The array is sized from the set, which holds no duplicates, so each slot is filled
        // exactly once, in the set's descending order.
        oldSelection = new int[mission.getSelected().size()];
        int i = 0;
        for (int j : mission.getSelected()) {
            oldSelection[i] = j;
            i++;
        }
        mission.getSelected().clear();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("Clear selection, was ");
        for (int i : oldSelection) {
            s.append(i).append(" ");
        }
        return s.toString();
    }

    @Override
    void undo(Mission mission) {
        // Clears first, so undo yields exactly the saved selection even if other indexes were
        // selected since.
        mission.getSelected().clear();
        for (int i : oldSelection) {
            mission.getSelected().add(i);
        }
    }


}
