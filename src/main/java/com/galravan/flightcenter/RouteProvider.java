/*
 * Read-only view of a flight route: altitude, duration, start time and point, GPS validity,
 * geographic span and centre, and the position at a given flight time.
 */
package com.galravan.flightcenter;

import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.maps.Position;

public interface RouteProvider {

    double getMaxAltitude();

    int getDurationMillis();

    long getStartTime();

    LatLong getStartPoint();

    boolean hasValidGps();

    double spanLat();

    double spanLong();

    LatLong getCentreGPS();

    Position getLocationAtTime(long flightTime, Position position);
}
