/*
 * Undoable edit of one waypoint's feature flags. It sets the straighten flag and, depending on the
 * split choice, marks or clears that waypoint's split flag, and may clear the split flag on other
 * waypoints. Feature objects are cloned before any change. The originals are kept in oldState
 * under the waypoint index, so undo restores the exact earlier objects on every waypoint that
 * apply touched.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.SplitChoice;
import com.galravan.flightcenter.cablecam.Waypoint;
import com.galravan.flightcenter.cablecam.WaypointFeature;

import java.util.HashMap;
import java.util.Map;

public class FeatureAction extends MissionAction {

    private final boolean newStraighten;

    /**
     * Keyed by each waypoint's stored index, which Mission.renumberWaypoints keeps equal to its
     * list position after inserts and deletes.
     */
    private Map<Integer, WaypointFeature> oldState = new HashMap<>();

    private final int index;
    private final SplitChoice splitChoice;

    FeatureAction(int index, boolean straighten, SplitChoice splitChoice) {
        this.index = index;
        this.newStraighten = straighten;
        this.splitChoice = splitChoice;
    }

    /**
     * Scans from this action's own index toward the end when fwd is true, or toward the start
     * otherwise. It clears the split flag on the first split waypoint found, and the target
     * position itself is included. Example: index 3, fwd, with splits at 5 and 7 and none at 3:
     * only 5 is cleared.
     */
    private void clearNearest(Mission mission, boolean fwd) throws CloneNotSupportedException {
        int i = index;
        while (i >= 0 && i < mission.getWaypoints().size()) {
            Waypoint wp = mission.getWaypoints().get(i);
            if (wp.isSplit()) {
                oldState.put(wp.getIndex(), wp.getFeatures());
                WaypointFeature wf = (WaypointFeature) wp.getFeatures().clone();
                wf.setSplitFlight(false);
                wp.setFeatures(wf);
                break;
            }
            i += fwd ? 1 : -1;
        }
    }

    /**
     * Clears the split flag on every waypoint that is split now, recording each original. For
     * ONLY_HERE, apply then sets the target's flag afterwards.
     */
    private void clearOthers(Mission mission) throws CloneNotSupportedException {
        for (Waypoint wp : mission.getWaypoints()) {
            if (wp.isSplit()) {
                oldState.put(wp.getIndex(), wp.getFeatures());
                WaypointFeature wf = (WaypointFeature) wp.getFeatures().clone();
                wf.setSplitFlight(false);
                wp.setFeatures(wf);
            }
        }
    }

    @Override
    void apply(Mission mission) {
        Waypoint wp = mission.getWaypoints().get(index);

        WaypointFeature wf = wp.getFeatures();
        // Stored before any change, even when null, so undo can also return a waypoint to having
        // no features.
        oldState.put(index, wf);

        try {
            // Cloning keeps the stored original untouched; editing it in place would also change
            // the object kept for undo.
            if (wf != null) {
                wf = (WaypointFeature) wf.clone();
            } else {
                wf = new WaypointFeature();
            }
            wf.setStraighten(newStraighten);
            // NONE matches no case and leaves the split flag as it was.
            switch (splitChoice) {
                case SPLIT_HERE:
                    wf.setSplitFlight(true);
                    break;
                case CLEAR_SPLIT:
                    wf.setSplitFlight(false);
                    break;
                case ONLY_HERE:
                    clearOthers(mission);
                    wf.setSplitFlight(true);
                    break;
                case MOVE_NEXT:
                    wf.setSplitFlight(true);
                    clearNearest(mission, true);
                    break;
                case MOVE_PREVIOUS:
                    wf.setSplitFlight(true);
                    clearNearest(mission, false);
                    break;
            }
            // Written last, so it overrides anything clearNearest or clearOthers set on the target
            // waypoint.
            wp.setFeatures(wf);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    void undo(Mission mission) {
        // Each recorded waypoint is found by its index in the current list, which assumes the list
        // has the same order as when apply ran.
        for (Map.Entry<Integer, WaypointFeature> e : oldState.entrySet()) {
            WaypointFeature wf = oldState.get(e.getKey());
            mission.getWaypoints().get(e.getKey()).setFeatures(wf);
        }
    }
}
