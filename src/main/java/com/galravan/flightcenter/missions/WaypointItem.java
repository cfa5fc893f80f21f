/*
 * Map overlay item that can be linked to a mission Waypoint. getPoint returns the item's own
 * GeoPoint, and whenever a linked waypoint's lat or lng has changed, it first copies those values
 * in, so the marker follows waypoint edits made in place.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.OverlayItem;

import org.osmdroid.api.IGeoPoint;

public class WaypointItem extends OverlayItem {

    private GeoPoint mPoint;

    private Waypoint waypoint;

    public WaypointItem(String aTitle, String aDescription, IGeoPoint mapPoint) {
        super(aTitle, aDescription, mapPoint);
        // Latitude and longitude are copied into a GeoPoint owned by this item, so later updates
        // do not write to the passed mapPoint.
        mPoint = new GeoPoint(mapPoint.getLatitude(), mapPoint.getLongitude());
    }

    @Override
    public IGeoPoint getPoint() {
        // Use the underlying waypoint position if we have it
        if (waypoint != null && (waypoint.lat != mPoint.getLatitude() || waypoint.lng != mPoint.getLongitude())) {
            mPoint.setLatitude(waypoint.lat);
            mPoint.setLongitude(waypoint.lng);
        }

        return mPoint;
    }

    public Waypoint getWaypoint() {
        return waypoint;
    }

    public boolean hasWaypoint() {
        return waypoint != null;
    }

    public void setWaypoint(Waypoint waypoint) {
        this.waypoint = waypoint;
    }
}
