package com.galravan.flightcenter.maps;

/**
 * Spherical Mercator projection between latitude/longitude and plane coordinates.
 */
public class MercatorProjection implements Projection {

    /**
     * 360 degrees span 360 × 308.333 = 111000 points. The radian constant is the degree constant ×
     * 180/π (≈ 308.333 × 57.2958 ≈ 17666.2), so x and y share one scale.
     */
    private double POINTS_PER_LON_DEGREE = 308.3333333333333;
    private double POINTS_PER_LON_RADIAN = 17666.198683200382;

    /**
     * Restricts the given value to the range [minValue, maxValue].
     *
     * @param value    the value.
     * @param minValue min value.
     * @param maxValue max value.
     * @return the bounded value.
     */
    double bound(double value, double minValue, double maxValue) {
        return Math.min(Math.max(value, minValue), maxValue);
    }

    /**
     * Converts a projected point to a latitude/longitude.
     *
     * @param p  the point to convert.
     * @param ll the latLong that will receive the result.
     */
    @Override
    public void toLatLong(PointXYZ p, LatLong ll) {
        ll.lng = p.x / POINTS_PER_LON_DEGREE;
        // Inverse of toXY. Latitudes clamped there come back as about ±89.19°.
        ll.lat = radiansToDegrees(2 * Math.atan(Math.exp(p.y / -POINTS_PER_LON_RADIAN)) - Math.PI / 2d);
    }

    /**
     * Converts a latitude/longitude to a projected point.
     *
     * @param ll the latitude/longitude to convert
     * @param p  reusable PointXYZ, or null to create a new one.
     * @return the projected point.
     */
    @Override
    public PointXYZ toXY(LatLong ll, PointXYZ p) {
        if (p == null)
            p = new PointXYZ(0, 0, 0);
        p.x = ll.lng * POINTS_PER_LON_DEGREE;
        // Clamping to ±0.9999 keeps the log finite at the poles. It limits latitude to about
        // ±89.19°.
        double siny = bound(
                Math.sin(degreesToRadians(ll.lat)), -0.9999, 0.9999);
        // The negative factor puts northern latitudes at negative y. Latitude 0 gives y 0, and
        // longitude 180 gives x 55500.
        p.y = 0.5d * Math.log((1 + siny) / (1 - siny)) * -POINTS_PER_LON_RADIAN;
        return p;
    }

    /**
     * Converts from degrees to radians.
     *
     * @param degrees coordinate in degrees.
     * @return the coordinate in radians.
     */
    double degreesToRadians(double degrees) {
        return degrees * (Math.PI / 180);
    }

    /**
     * Converts from radians to degrees.
     *
     * @param radians radians value to convert.
     * @return the coordinate in degrees.
     */
    double radiansToDegrees(double radians) {
        return radians / (Math.PI / 180);
    }
}
