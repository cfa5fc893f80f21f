package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.cablecam.Waypoint;

import g1.f_2;

import org.osmdroid.views.overlay.OverlayItem;

import app.shapes.a_2;

/**
 * This map marker can follow a linked waypoint's position.
 */
public class WaypointItem extends OverlayItem {

    private f_2 mPoint;

    private Waypoint waypoint;

    public WaypointItem(String aTitle, String aDescription, a_2 mapPoint) {
        super(aTitle, aDescription, mapPoint);
        mPoint = new f_2(mapPoint.a(), mapPoint.b());
    }

    @Override
    public a_2 getPoint() {
        // Use the underlying waypoint position if we have it
        if (waypoint != null && (waypoint.lat != mPoint.a() || waypoint.lng != mPoint.b())) {
            mPoint.f(waypoint.lat);
            mPoint.g(waypoint.lng);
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
