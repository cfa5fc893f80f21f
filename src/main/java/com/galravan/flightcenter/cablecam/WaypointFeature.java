/*
 * Holds per-waypoint options: whether to straighten, a straighten distance that starts at 5, and
 * whether the flight splits here.
 */
package com.galravan.flightcenter.cablecam;

import lombok.SneakyThrows;

public class WaypointFeature implements Cloneable {
    private boolean straighten;
    private float straightenDistance = 5.0F;
    private boolean splitFlight;

    /**
     * Because the class is Cloneable, Object.clone copies all three fields; SneakyThrows only
     * spares declaring its checked exception.
     */
    @SneakyThrows
    @Override
    public Object clone() {
        return super.clone();
    }

    public float getStraightenDistance() {
        return straightenDistance;
    }

    public boolean isSplitFlight() {
        return splitFlight;
    }

    public boolean isStraighten() {
        return straighten;
    }

    public void setSplitFlight(boolean splitFlight) {
        this.splitFlight = splitFlight;
    }

    public void setStraighten(boolean straighten) {
        this.straighten = straighten;
    }

    public void setStraightenDistance(float straightenDistance) {
        this.straightenDistance = straightenDistance;
    }
}
