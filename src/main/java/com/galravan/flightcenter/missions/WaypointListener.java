/*
 * Callbacks for inserting a waypoint at an index and for removing one by index.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

public interface WaypointListener {
    void addWaypoint(int index, Waypoint wp);
    void removeWaypoint(int index);
}
