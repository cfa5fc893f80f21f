/*
 * Undoable move of one mission waypoint to new coordinates. apply records the old latitude and
 * longitude before changing them in place, so undo depends on apply having run first.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.maps.LatLong;

public class MoveAction extends MissionAction {
    int index;
    double lat;
    double lon;
    double oldLat;
    double oldLon;

    public MoveAction(int index, double lat, double lon) {
        this.index = index;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public void apply(Mission mission) {
        // The LatLong in the list is changed in place; the list itself keeps the same elements.
        LatLong latLong = mission.getWaypoints().get(index);
        oldLat = latLong.lat;
        oldLon = latLong.lng;

        latLong.lat = lat;
        latLong.lng = lon;
    }

    @Override
    public void undo(Mission mission) {
        LatLong latLong = mission.getWaypoints().get(index);
        latLong.lat = oldLat;
        latLong.lng = oldLon;
    }
}
