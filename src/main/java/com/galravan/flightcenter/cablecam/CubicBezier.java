/*
 * Evaluates a cubic Bezier segment from start through control points c0, inherited, and c1 to end,
 * projecting each point back to a position with z as altitude.
 */
package com.galravan.flightcenter.cablecam;

import com.galravan.flightcenter.maps.PointXYZ;
import com.galravan.flightcenter.maps.Position;
import com.galravan.flightcenter.maps.Projection;

public class CubicBezier extends QuadraticBezier {

    private final PointXYZ c1;

    public CubicBezier(PointXYZ start, PointXYZ end, PointXYZ c0, PointXYZ c1, int startIndex, int endIndex) {
        super(start, end, c0, startIndex, endIndex);
        this.c1 = c1;
    }

    /**
     * Weights are (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3; at t = 0.5 they are 0.125, 0.375, 0.375
     * and 0.125, summing to 1. The inherited getDistance samples this method, so the length
     * follows the cubic shape.
     */
    @Override
    public Position getPointAt(double t, Position answer, Projection p) {
        double c3 = 1 - t;

        double c0_3 = c3 * c3 * c3;
        double c3_3 = t * t * t;

        double c0_3t = 3 * c3 * c3 * t;
        double c1_3t = 3 * c3 * t * t;

        PointXYZ pb = new PointXYZ(
                start.x * c0_3 + c0.x * c0_3t + c1.x * c1_3t + end.x * c3_3,
                start.y * c0_3 + c0.y * c0_3t + c1.y * c1_3t + end.y * c3_3,
                start.z * c0_3 + c0.z * c0_3t + c1.z * c1_3t + end.z * c3_3
        );

        if (answer == null) {
            answer = new Position(0, 0);
        }

        p.toLatLong(pb, answer);

        answer.setAltitude(pb.z);

        return answer;
    }
}
