/*
 * Turns the items of a Plan into mission waypoints, inserting them one after another from the
 * position that mission.getSelected(true) returns. Each SimpleItem adds at most one waypoint,
 * while Survey and CorridorScan items expand their transect sub-items between startCompoundAction
 * and endCompoundAction and set the mission velocity from their camera settings. The insert index
 * passes through each add method, and each returns the position after its last insert. Headings
 * come from the bearing to the next waypoint item, looking into later surveys and corridors. At
 * the end the selection is cleared and the waypoints are renumbered.
 */
package com.galravan.flightcenter.missions;

import android.util.Log;

import com.galravan.flightcenter.cablecam.Waypoint;
import com.galravan.flightcenter.cablecam.WaypointFeature;
import com.galravan.uav.data.MapUtils;
import com.galravan.uav.data.yuneec.plan.CameraCalc;
import com.galravan.uav.data.yuneec.plan.CorridorScan;
import com.galravan.uav.data.yuneec.plan.Item;
import com.galravan.uav.data.yuneec.plan.Plan;
import com.galravan.uav.data.yuneec.plan.SimpleItem;
import com.galravan.uav.data.yuneec.plan.Survey;

import java.util.List;

public class SurveyTools {
    private static final String TAG = "SurveyTools";

    // Import a Plan into the mission
    public static void importPlan(Plan plan, Mission mission, float missionSpeed,
                                  boolean add_straighten, float straighten_distance) {
        int start = mission.getSelected(true);
        if (plan.getMission() != null) {
            List<Item> items = plan.getMission().getItems();
            // Declared outside the loop so that the last waypoint, which has no next one, keeps
            // the bearing of the one before it.
            float bearing = 0;
            int index = start;
            for (int i = 0; i < items.size(); i++) {
                Item mi = items.get(i);
                if (mi instanceof SimpleItem) {
                    SimpleItem simpleItem = (SimpleItem) mi;
                    // The search covers all later items, including the sub-items of a survey or
                    // corridor, so a plain waypoint can face the first point of a scan that
                    // follows it.
                    SimpleItem next = getNextWaypoint(items, i);
                    if (next != null) {
                        LatLon locCurrent = fromSimpleItem(simpleItem);
                        LatLon locNext = fromSimpleItem(next);
                        bearing = (float) MapUtils.getInitialBearingDegrees(
                                locCurrent.lat, locCurrent.lon, locNext.lat, locNext.lon);
                    }
                    index = addWaypoint(mission, index, bearing, simpleItem, add_straighten, straighten_distance);
                } else if (mi instanceof Survey) {
                    // Surveys ignore the bearing computed here and use the survey's own angle.
                    index = addSurvey(mission, index, (Survey) mi, missionSpeed, add_straighten, straighten_distance);
                } else if (mi instanceof CorridorScan) {
                    index = addCorridor(mission, index, (CorridorScan) mi, missionSpeed, add_straighten, straighten_distance);
                }
            }
            // Because each add returns the next insert position, index - start equals the number
            // of waypoints inserted.
            Log.i(TAG, "Added " + (index-start) + " items");
        } else {
            Log.e(TAG, "No Mission!");
        }
        // Clears the selections that addWaypoint made during the import.
        mission.clearSelection();

        // All of our waypoints may not be in the correct order, renumber in order of entry
        mission.renumberWaypoints();
    }

    private static int addSurvey(Mission mission, int index, Survey mi, float missionSpeed,
                                 boolean add_straighten, float straighten_distance) {
        // clearSelection is called after the start, so it falls inside the same compound action as
        // the inserts.
        mission.startCompoundAction();
        mission.clearSelection();

        // Every survey waypoint uses this single fixed angle as its bearing, widened from int to
        // float.
        int angle = mi.getAngle();
        // Work out how fast to capture images
        getVelocity(mission, mi.getTransectStyleComplexItem().getCameraCalc(), missionSpeed);
        for (Item sub_item : mi.getTransectStyleComplexItem().getItems()) {
            if (sub_item instanceof SimpleItem) {
                index = addWaypoint(mission, index, angle, (SimpleItem) sub_item, add_straighten, straighten_distance);
            }
        }

        mission.endCompoundAction();
        return index;
    }

    private static int addCorridor(Mission mission, int index, CorridorScan mi, float missionSpeed,
                                   boolean add_straighten, float straighten_distance) {
        mission.startCompoundAction();
        mission.clearSelection();

        // Work out how fast to capture images
        getVelocity(mission, mi.getTransectStyleComplexItem().getCameraCalc(), missionSpeed);
        List<Item> items = mi.getTransectStyleComplexItem().getItems();
        // Carried over between sub-items in the same way as in importPlan. The search below only
        // covers this corridor's own items, so the corridor's last point keeps the previous
        // bearing instead of facing items after the corridor.
        float bearing = 0;
        for (int i=0; i<items.size(); i++) {
            Item sub_item = items.get(i);
            if (sub_item instanceof SimpleItem) {
                SimpleItem simpleItem = (SimpleItem) sub_item;
                SimpleItem next = getNextWaypoint(items, i);
                if (next != null) {
                    LatLon locCurrent = fromSimpleItem(simpleItem);
                    LatLon locNext = fromSimpleItem(next);
                    bearing = (float) MapUtils.getInitialBearingDegrees(
                            locCurrent.lat, locCurrent.lon, locNext.lat, locNext.lon);
                }
                index = addWaypoint(mission, index, bearing, simpleItem, add_straighten, straighten_distance);
            }
        }

        mission.endCompoundAction();
        return index;
    }

    private static int addWaypoint(Mission mission, int index, float bearing, SimpleItem item,
                                   boolean add_straighten, float straighten_distance) {
        // If this is a WAYPOINT item
        if (item.getCommand() == 16) {
            LatLon locCurrent = fromSimpleItem(item);

            // The same bearing value is passed in two argument positions.
            Waypoint wp = new Waypoint(index,
                    locCurrent.lat, locCurrent.lon, locCurrent.alt,
                    0, 0, bearing,
                    90, bearing);

            // The straighten feature and its distance are set only on request; otherwise the
            // waypoint has no features.
            if (add_straighten) {
                WaypointFeature features = new WaypointFeature();
                features.setStraighten(true);
                features.setStraightenDistance(straighten_distance);
                wp.setFeatures(features);
            }
            // The waypoint is inserted at index and then selected. The index is increased
            // afterwards so that the next insert follows it.
            mission.addWaypoint(index, wp);

            mission.select(index, true);
            index++;
        }
        // Items with any other command add nothing and return the index unchanged.
        return index;
    }

    public static LatLon fromSimpleItem(SimpleItem item) {
        // Uses params 4, 5 and 6 of the plan item's parameter list as latitude, longitude and
        // altitude. A null entry becomes 0.
        List<Float> params = item.getParams();
        float flatitude = getSafeFloat(params.get(4));
        float flongitude = getSafeFloat(params.get(5));
        float faltitude = getSafeFloat(params.get(6));
        return new LatLon(flatitude, flongitude, faltitude);
    }

    // Find next waypoint in list
    private static SimpleItem getNextWaypoint(List<Item> items, int i) {
        // Starts just after i. Recursive calls pass -1 so that a nested list is scanned from its
        // first element. If a survey or corridor holds no waypoint item, the scan goes on with the
        // items after it.
        for (i = i + 1; i < items.size(); i++) {
            Item next_item = items.get(i);
            if (next_item instanceof SimpleItem) {
                SimpleItem simpleNext = (SimpleItem) next_item;
                if (simpleNext.getCommand() == 16) {
                    return simpleNext;
                }
            } else if (next_item instanceof Survey) {
                // Look in survey items
                SimpleItem simpleNext = getNextWaypoint(((Survey) next_item).getTransectStyleComplexItem().getItems(), -1);
                if (simpleNext != null)
                    return simpleNext;
            } else if (next_item instanceof CorridorScan) {
                // Look in corridor scan items
                SimpleItem simpleNext = getNextWaypoint(((CorridorScan) next_item).getTransectStyleComplexItem().getItems(), -1);
                if (simpleNext != null)
                    return simpleNext;
            }
        }
        return null;
    }

    private static float getSafeFloat(Float fval) {
        return fval != null ? fval : 0;
    }

    private static void getVelocity(Mission mission, CameraCalc cameras, float missionSpeed) {
        if (cameras != null) {
            // Divides the frontal footprint by missionSpeed and clamps the result to 1..10. For
            // example, 30 / 5 gives 6 m/s and 100 / 5 gives 20, which is clamped to 10. A
            // missionSpeed of 0 with a positive footprint gives Infinity, which is also clamped to
            // 10.
            float speed = cameras.getAdjustedFootprintFrontal() / missionSpeed;
            if (speed < 1)
                speed = 1;
            if (speed > 10)
                speed = 10;
            mission.setMissionVelocity(speed);
            Log.i(TAG, "Mission speed is " + speed + "m/s");
        } else {
            Log.i(TAG, "No camera settings for mission");
        }
    }

    /**
     * Holds a plan position as floats, as read by fromSimpleItem.
     */
    private static class LatLon {
        private float lat, lon, alt;

        public LatLon(float lat, float lon, float alt) {
            this.lat = lat;
            this.lon = lon;
            this.alt = alt;
        }
    }
}
