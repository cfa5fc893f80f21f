package com.galravan.flightcenter.cablecam;

import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.maps.PointXYZ;
import com.galravan.flightcenter.maps.Position;
import com.galravan.flightcenter.maps.Projection;
import com.galravan.uav.data.MapUtils;

/**
 * Quadratic Bezier curve with a single control point, c0. Its length is measured by sampling
 * points along it.
 */
public class QuadraticBezier extends Curve {
    private static final String TAG = "QuadBezier";

    private static final double STEP_LENGTH = 1.0;

    /**
     * Cached length. It is valid only for the projection class named in projectionName.
     */
    private Double distance;
    protected PointXYZ c0;
    private String projectionName;

    public QuadraticBezier(PointXYZ start, PointXYZ end, PointXYZ c0, int startIndex, int endIndex) {
        super(start, end, startIndex, endIndex);

        this.c0 = c0;
    }

    /**
     * This method returns the length of the Bezier Curve, summed over steps of about STEP_LENGTH.
     * The return value represents the distance in meter and is cached per projection.
     *
     * @return distance
     */
    @Override
    public double getDistance(Projection p) {
        // The cache is keyed on the projection's simple class name, so two instances of the same
        // class share the cached value.
        if ((distance != null) && p.getClass().getSimpleName().equals(projectionName)) {
            return distance;
        } else {
            double distance = 0.0;
            LatLong startLL = new LatLong(0, 0), endLL = new LatLong(0, 0);

            p.toLatLong(start, startLL);

            p.toLatLong(end, endLL);

            double distmeters = MapUtils.getDistance(startLL.lat, startLL.lng, endLL.lat, endLL.lng);

            // One sample per STEP_LENGTH of straight distance, rounded up. A 12.3 m chord gives 13
            // samples. Coincident endpoints give 0 samples and a length of 0.
            int totalSteps = (int) Math.ceil(distmeters / STEP_LENGTH);

            Position posi = new Position(0, 0);

            for (int step = 1; step <= totalSteps; step++) {
                getPointAt(step / (double) totalSteps, posi, p);
                // Adds the ground distance from the previous sample to this one. The polyline
                // therefore follows the curve, and altitude is ignored.
                distance += MapUtils.getDistance(startLL.lat, startLL.lng, posi.lat, posi.lng);
                startLL.lat = posi.lat;
                startLL.lng = posi.lng;
            }

            projectionName = p.getClass().getSimpleName();

            return (this.distance = distance);
        }
    }

    /**
     * Returns the point in relation to the parameter step (t).
     * param t Parameter step double (0 to 1.0).
     * return Point at "t" point relative to the Bezier.
     */
    @Override
    public Position getPointAt(double t, Position answer, Projection p) {
        double k = 1 - t;

        // Quadratic weights (1-t)^2, 2(1-t)t and t^2 always add up to 1. At t = 0.5 these are
        // 0.25, 0.5 and 0.25.
        double c0_2 = k * k;
        double c2_2 = t * t;
        double c0t_2 = 2 * k * t;

        PointXYZ pb = new PointXYZ(
                start.x * c0_2 + c0.x * c0t_2 + end.x * c2_2,
                start.y * c0_2 + c0.y * c0t_2 + end.y * c2_2,
                start.z * c0_2 + c0.z * c0t_2 + end.z * c2_2
        );

        if (answer == null) {
            answer = new Position(0, 0);
        }

        p.toLatLong(pb, answer);

        answer.setAltitude(pb.z);

        return answer;
    }

    @Override
    public String toString() {
        return start.x + "," + start.y + " -> " + end.x + "," + end.y + " : " + c0.x + "," + c0.y;
    }
}
