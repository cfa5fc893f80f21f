/*
 * Holds one segment of a split flight: the waypoint indexes it spans and its time and distance,
 * which WaypointFragment shows and compares with the current waypoint. All fields are zero until
 * set.
 */
package com.galravan.flightcenter.cablecam;

public class Split {
    private double timeMillis;
    private double distanceMeters;
    private int startIndex;
    private int endIndex;

    public double getDistanceMeters() {
        return distanceMeters;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public double getTimeMillis() {
        return timeMillis;
    }

    public void setDistanceMeters(double distanceMeters) {
        this.distanceMeters = distanceMeters;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setTimeMillis(double timeMillis) {
        this.timeMillis = timeMillis;
    }
}
