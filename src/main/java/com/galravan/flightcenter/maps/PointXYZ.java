package com.galravan.flightcenter.maps;

/**
 * A point on the projected plane: x and y from a Projection, z the altitude in meters.
 */
public class PointXYZ {
    /**
     * Public and mutable, so a caller holding a point can change it in place.
     */
    public double x;
    public double y;
    /**
     * Altitude in meters, not in the projected plane's units.
     */
    public double z;

    public PointXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
