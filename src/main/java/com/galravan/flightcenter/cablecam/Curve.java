/*
 * Represents a straight path segment between two projected points, tagged with the indexes of its
 * first and last waypoint. Points along it come from linear interpolation in projected space,
 * turned back into positions through a Projection; QuadraticBezier overrides both methods and
 * CubicBezier the point method.
 */
package com.galravan.flightcenter.cablecam;

import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.maps.PointXYZ;
import com.galravan.flightcenter.maps.Position;
import com.galravan.flightcenter.maps.Projection;
import com.galravan.uav.data.MapUtils;

public class Curve {
    protected final PointXYZ start;
    protected final PointXYZ end;

    private final int startIndex;
    private final int endIndex;
    private int split;

    public Curve(PointXYZ start, PointXYZ end, int startIndex, int endIndex) {
        this.start = start;
        this.end = end;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * Distance between the endpoints only, after converting both to latitude and longitude.
     */
    public double getDistance(Projection p) {
        LatLong startLL = new LatLong(0, 0), endLL = new LatLong(0, 0);

        p.toLatLong(start, startLL);

        p.toLatLong(end, endLL);

        return MapUtils.getDistance(startLL.lat, startLL.lng, endLL.lat, endLL.lng);
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * A step of 0 gives start, 1 gives end and 0.5 the midpoint; answer is filled in and returned,
     * or a new Position is made when it is null.
     */
    public Position getPointAt(double step, Position answer, Projection p) {
        PointXYZ pb = new PointXYZ(
                start.x + (end.x - start.x) * step,
                start.y + (end.y - start.y) * step,
                start.z + (end.z - start.z) * step
        );

        if (answer == null) {
            answer = new Position(0, 0);
        }

        p.toLatLong(pb, answer);

        answer.setAltitude(pb.z);

        return answer;
    }

    public int getSplit() {
        return split;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setSplit(int split) {
        this.split = split;
    }
}
