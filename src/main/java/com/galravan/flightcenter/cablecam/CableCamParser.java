/*
 * Turns a list of waypoints (read from a JSON file with a "way_points" array, from a .dmw route,
 * or from a Mission) into a smoothed path of curves, and answers route queries on that path:
 * position at a time, duration, bounds, altitude range and split points. recalculate() is the
 * pipeline, and every path query depends on its order: straighten() rebuilds adjustedWaypoints
 * with extra fix points, createCurvyCurves() appends one curve per consecutive pair of
 * adjustedWaypoints, then total distance, span, centre and altitude limits follow. Time becomes
 * distance through distancePerHour in the current units. getLocationAtTime walks the curves by
 * distance and caches the last curve it hit.
 */
package com.galravan.flightcenter.cablecam;

import android.annotation.SuppressLint;
import android.util.Log;

import com.galravan.flightcenter.RouteProvider;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.maps.MercatorProjection;
import com.galravan.flightcenter.maps.PointXYZ;
import com.galravan.flightcenter.maps.Position;
import com.galravan.flightcenter.maps.Projection;
import com.galravan.flightcenter.maps.Units;
import com.galravan.flightcenter.missions.Mission;
import com.galravan.uav.data.MapUtils;
import com.galravan.uav.data.yuneec.mission.MissionUtils;
import com.galravan.uav.data.yuneec.mission.WaypointInfo;
import com.galravan.uav.data.yuneec.mission.WaypointRoute;

import org.osmdroid.tileprovider.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CableCamParser implements RouteProvider {
    public static final float DEFAULT_STRAIGHTEN_DISTANCE = 5F;
    private static final String TAG = "CableCamParser";
    /**
     * Five degrees in radians. A corner whose interior angle is within this of pi gets zero cable
     * length in createCurvyCurves.
     */
    private static final double MIN_ANGLE = (5 * Math.PI / 180);
    /**
     * Floor on the straighten distance used by addFixPoint. At this floor, two points must be more
     * than 7.6 apart before a fix point is inserted.
     */
    private static final float MIN_STRAIGHTEN_DISTANCE = 4;
    private double maxHeight;
    private double minHeight;
    /**
     * Route as loaded or supplied. Split flags, min and max altitude, span and the start point are
     * read from this list, not from adjustedWaypoints.
     */
    private final List<Waypoint> waypoints;
    /**
     * Built from adjustedWaypoints. With n adjusted points there are n - 1 curves, so curve i runs
     * from adjusted point i to i + 1, which getPosition relies on.
     */
    private final List<Curve> curves;
    /**
     * waypoints in order, with fix points (index -1) inserted around straightened corners. Rebuilt
     * by every straighten() call.
     */
    private final List<Waypoint> adjustedWaypoints;
    /**
     * Speed as distance per hour in units. It can be set from the constructor, from .dmw waypoint
     * velocities or from setVelocity.
     */
    private double distancePerHour;
    private Units units = Units.KILOMETERS;
    private LatLong span;
    private LatLong center;
    /**
     * Sum of curve lengths from the last recalculate(). Duration is derived from it on demand.
     */
    private double distance;
    private final File file;
    /**
     * Mercator projection that turns lat/long into planar x/y for building curves and measuring
     * their lengths.
     */
    private final Projection projection = new MercatorProjection();
    // accessed by get position to cache a curve which was last checked (so we don't rewind distance for every call to get position)
    private double curveStartDistance;
    // curve which was last checked
    private Curve lastCurve;
    /**
     * Position of lastCurve in curves, which is also the index of its start point in
     * adjustedWaypoints.
     */
    private int lastCurveIndex;

    /**
     * Adds a fix point at the straighten distance from a waypoint towards another waypoint,
     * when the two are far enough apart.
     *
     * @param before The before waypoint
     * @param end The end waypoint
     * @param start If true the fix point takes the yaw of the end waypoint, otherwise that of the before waypoint.
     * @return Start or end yaw
     */
    private double addFixPoint(Waypoint before, Waypoint end, boolean start) {
        // Example: a straighten distance of 2 is raised to 4, and 6 stays 6. The fix point is
        // placed only if the pair is more than 1.9 times dst apart, so dst 6 needs over 11.4.
        float dst = Math.max(before.getFeatures().getStraightenDistance(), MIN_STRAIGHTEN_DISTANCE);
        double langDist = MapUtils.getDistance(before.getLatitude(), before.getLongitude(), end.getLatitude(), end.getLongitude());
        double langBrng = MapUtils.getInitialBearingDegrees(before.getLatitude(), before.getLongitude(), end.getLatitude(), end.getLongitude());
        // With start true the fix point takes end's yaw, so the yaw held on the way in stays that
        // of the previous point until close to the corner. Otherwise it takes before's own yaw.
        double angle = start ? end.getSafeYaw() : before.getSafeYaw();
        if (langDist > dst * 1.9) {
            double[] latLng = MapUtils.getLocationFromStart(before.getLatitude(), before.getLongitude(), dst, langBrng);
            // Index -1 marks a fix point. The split and index checks elsewhere skip curves and
            // entries whose index is negative. Altitude, roll, pitch and gimbal pitch are copied
            // from before.
            Waypoint lt = new Waypoint(-1, latLng[0], latLng[1], before.getAltitude(), before.getRoll(), before.getPitch(), angle, before.getGimbalPitch(), angle);
            // Appended at the current end of adjustedWaypoints, so the caller's order of calls
            // decides where the fix point lands in the route.
            adjustedWaypoints.add(lt);
            return angle;
        } else {
            return angle;
        }
    }

    /**
     * Angle in radians at origin between a and b, using the dot product of the two unit vectors.
     * It is 0 if either vector has zero length.
     */
    private double angleBetween(PointXYZ a, PointXYZ origin, PointXYZ b) {
        PointXYZ va = vectorFor(a, origin);
        PointXYZ vb = vectorFor(b, origin);
        double maga = Math.sqrt(va.x * va.x + va.y * va.y + va.z * va.z);
        double magb = Math.sqrt(vb.x * vb.x + vb.y * vb.y + vb.z * vb.z);
        if (maga == 0 || magb == 0) return 0;
        va = new PointXYZ(va.x / maga, va.y / maga, va.z / maga);
        vb = new PointXYZ(vb.x / magb, vb.y / magb, vb.z / magb);
        return Math.acos(va.x * vb.x + va.y * vb.y + va.z * vb.z);
    }

    /**
     * Lengths come from each curve measured in the projected plane.
     */
    private double calculateDistance() {
        double total = 0;
        for (Curve curve : curves) {
            total += curve.getDistance(projection);
        }
        Log.i(TAG, "Distance is " + total);
        return total;
    }

    /**
     * The .dmw parse can overwrite distancePerHour and units, so setting the default of 18 km/h
     * before parsing lets a file velocity win. Any other extension is read as JSON.
     */
    public CableCamParser(File file) {
        this.file = file;
        distancePerHour = 18; // default speed
        this.units = Units.KILOMETERS;
        if (file.getName().endsWith(".dmw")) {
            waypoints = parseDMW(file);
        } else {
            waypoints = parseWaypoints(FileUtils.getFileContents(file));
        }
        curves = new ArrayList<>();
        adjustedWaypoints = new ArrayList<>();
        recalculate();
    }

    public CableCamParser(Mission mission) {
        this.file = null;
        waypoints = mission.getWaypoints();
        curves = new ArrayList<>();
        // Scales the mission velocity by 3600 / 1000. A velocity of 5 becomes 18.
        distancePerHour = mission.getMissionVelocity() * 60 * 60 / 1000F;
        this.units = Units.KILOMETERS;
        adjustedWaypoints = new ArrayList<>();
        recalculate();
    }

    /**
     * tl collects the minimum lat/lng and br the maximum, both seeded from the first waypoint.
     */
    private void calculateSpanAndCenter() {
        LatLong tl = null, br = null;
        if (waypoints != null && !waypoints.isEmpty()) {
            for (Waypoint waypoint : waypoints) {
                if (tl == null) {
                    tl = new LatLong(waypoint.getLatitude(), waypoint.getLongitude());
                }
                if (br == null) {
                    br = new LatLong(waypoint.getLatitude(), waypoint.getLongitude());
                }
                if (waypoint.getLatitude() < tl.lat) {
                    tl.lat = waypoint.getLatitude();
                }
                if (waypoint.getLongitude() < tl.lng) {
                    tl.lng = waypoint.getLongitude();
                }
                if (waypoint.getLatitude() > br.lat) {
                    br.lat = waypoint.getLatitude();
                }
                if (waypoint.getLongitude() > br.lng) {
                    br.lng = waypoint.getLongitude();
                }
            }
            center = new LatLong((br.lat + tl.lat) / 2.0, (br.lng + tl.lng) / 2.0);
            // Span is floored at 0.001 in each axis, so a single-point route still has an area. An
            // empty route gets centre (0,0), which hasValidGps treats as invalid.
            span = new LatLong(Math.max(br.lat - tl.lat, 0.001), Math.max(br.lng - tl.lng, 0.001));
        } else {
            span = new LatLong(0.001, 0.001);
            center = new LatLong(0, 0);
        }
    }

    /**
     * Builds the control points for each interior point b between neighbours a and c, then chains
     * curves from them. There is a quadratic from point 0 to 1, cubics for the middle pairs and a
     * quadratic for the last pair. Two points give a straight Curve, and fewer give no curves.
     */
    private void createCurvyCurves(double effectiveDistance, double grad, List<Waypoint> waypoints) {
        Log.i(TAG, "Calculating cable cam route for " + waypoints.size() + " points");
        if (waypoints.size() > 2) {
            PointXYZ[] ff = new PointXYZ[(waypoints.size() - 2) * 2];
            for (int w = 1; w < waypoints.size() - 1; w++) {
                PointXYZ a = fromWaypoint(w - 1, waypoints);
                PointXYZ b = fromWaypoint(w, waypoints);
                PointXYZ c = fromWaypoint(w + 1, waypoints);
                double ab = distance(a, b);
                double bc = distance(b, c);
                double ac = distance(a, c);
                // Law of cosines on planar distances gives the interior angle at b. It is clamped
                // to [-1, 1] so rounding cannot push acos to NaN.
                double cosAngle = (bc * bc + ab * ab - ac * ac) / (2 * bc * ab);
                if (cosAngle < -1) cosAngle = -1;
                if (cosAngle > 1) cosAngle = 1;
                double angle = Math.acos(cosAngle);
                PointXYZ ba = new PointXYZ(a.x - b.x, a.y - b.y, a.z - b.z);
                PointXYZ origin = new PointXYZ(b.x, b.y, b.z);
                PointXYZ bc2 = new PointXYZ(c.x - b.x, c.y - b.y, c.z - b.z);
                // Scales the longer arm down to the shorter one's length, so getTheta sums two
                // equal arms and its result follows the corner's bisector.
                if (ab > bc) {
                    scaleToLength(ba, bc);
                } else if (bc > ab) {
                    scaleToLength(bc2, ab);
                }
                offset(ba, b);
                offset(bc2, b);
                double[] theta = getTheta(ba, origin, bc2);
                // With recalculate's 0.75 and 0.8, the factor is 0.75 × (0.2 + 0.8 × angle / pi).
                // For a right angle with legs 100 and 60, that gives 60 × 0.75 × 0.6 = 27. A near
                // reversal drops towards 0.15 of the shorter leg.
                double cableLen = Math.min(ab, bc) * (effectiveDistance * (1 - grad + grad * (angle / Math.PI)));
                // ff[n] are the control points of the smoothed corner section
                double ft1 = theta[0] + (Math.PI / 2);
                // Half the bisector's polar angle lifts both control points by cableLen × cos(phi)
                // above b's altitude.
                double phi = theta[1] / 2;
                // turns under 5 degrees (an angle within 5 degrees of pi) we just treat as straight lines, no loop needed
                if (Math.PI - angle < MIN_ANGLE) {
                    cableLen = 0;
                }
                ff[(w - 1) * 2] = new PointXYZ(b.x + cableLen * Math.cos(ft1 + Math.PI), b.y + cableLen * Math.sin(ft1 + Math.PI),
                        b.z + cableLen * Math.cos(phi));
                ff[((w - 1) * 2) + 1] = new PointXYZ(b.x + cableLen * Math.cos(ft1),
                        b.y + cableLen * Math.sin(ft1), b.z + cableLen * Math.cos(phi));
                // check if ff order is reversed
                if ((Math.sqrt(Math.pow(ff[(w - 1) * 2 + 1].x - c.x, 2) + Math.pow(ff[(w - 1) * 2 + 1].y - c.y, 2)))
                        > (Math.sqrt(Math.pow(ff[(w - 1) * 2].x - c.x, 2) + Math.pow(ff[((w - 1) * 2)].y - c.y, 2)))) {
                    PointXYZ tmp = ff[(w - 1) * 2 + 1];
                    ff[(w - 1) * 2 + 1] = ff[(w - 1) * 2];
                    ff[(w - 1) * 2] = tmp;
                }
            }
            PointXYZ a = fromWaypoint(0, waypoints);
            PointXYZ b = fromWaypoint(1, waypoints);
            // The first curve has no corner at point 0, so it uses only the incoming control point
            // of point 1.
            QuadraticBezier start = new QuadraticBezier(a, b, ff[0], waypoints.get(0).getIndex(), waypoints.get(1).getIndex());
            curves.add(start);
            int split = 0;
            // Each curve's split number counts the split-flagged points from position 1 up to its
            // start point. The flag on point 0 is never counted, and the first curve's split is
            // never set.
            for (int w = 1; w < waypoints.size() - 2; w++) {
                PointXYZ a1 = fromWaypoint(w, waypoints);
                PointXYZ b1 = fromWaypoint(w + 1, waypoints);
                if (waypoints.get(w).isSplit()) {
                    split++;
                }
                // ff[(w-1)*2 + 2] is the incoming control point of point w + 1, so each cubic
                // joins the outgoing control of its start to the incoming control of its end.
                CubicBezier blA = new CubicBezier(a1, b1, ff[(w - 1) * 2 + 1], ff[(w - 1) * 2 + 2], waypoints.get(w).getIndex(), waypoints.get(w + 1).getIndex());
                blA.setSplit(split);
                curves.add(blA);
            }
            PointXYZ a2 = fromWaypoint(waypoints.size() - 2, waypoints);
            PointXYZ b2 = fromWaypoint(waypoints.size() - 1, waypoints);
            if (waypoints.get(waypoints.size() - 2).isSplit()) {
                split++;
            }
            QuadraticBezier end = new QuadraticBezier(a2, b2, ff[(ff.length - 1)], waypoints.get(waypoints.size() - 2).getIndex(), waypoints.get(waypoints.size() - 1).getIndex());
            end.setSplit(split);
            curves.add(end);
        } else if (waypoints.size() == 2) {
            PointXYZ a = fromWaypoint(0, waypoints);
            PointXYZ b = fromWaypoint(1, waypoints);
            curves.add(new Curve(a, b, waypoints.get(0).getIndex(), waypoints.get(1).getIndex()));
        }
    }

    /**
     * Planar x/y distance only. Altitude is ignored, so corner angles and leg lengths are judged
     * in plan view.
     */
    private double distance(PointXYZ a, PointXYZ b) {
        return (Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2)));
    }

    /**
     * The projected x/y is paired with the waypoint altitude as z, mixing projected units with
     * altitude.
     */
    private PointXYZ fromWaypoint(int i, List<Waypoint> waypoints) {
        Waypoint wp = waypoints.get(i);
        PointXYZ ll = projection.toXY(wp, null);
        ll.z = wp.getAltitude();
        return ll;
    }

    /**
     * Signed turn in degrees from bearing a→b to bearing b→c, normalised to [-180, 180). Java's %
     * keeps the dividend's sign, so 350 then 10 gives -340 and becomes +20.
     */
    private double getBearingChange(Waypoint a, Waypoint b, Waypoint c) {
        double langBrng = MapUtils.getInitialBearingDegrees(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        double langBrng2 = MapUtils.getInitialBearingDegrees(b.getLatitude(), b.getLongitude(), c.getLatitude(), c.getLongitude());
        double diff = (langBrng2 - langBrng) % 360;
        if (diff < -180) diff += 360;
        if (diff >= 180) diff -= 360;
        return diff;
    }

    /**
     * Turns distance along the curve into a 0–1 fraction of the curve's length. Yaw is
     * interpolated between adjusted points curveIndex and curveIndex + 1 the short way round. For
     * 350 to 10 the difference -340 becomes +20, so halfway gives 360. The curve itself fills in
     * the location.
     */
    private Position getPosition(Position position, double distance, int curveIndex, Curve curve, double curveDistance) {
        double distFraction = distance / curveDistance;
        Waypoint start = adjustedWaypoints.get(curveIndex);
        Waypoint end = adjustedWaypoints.get(curveIndex + 1);
        // Pan the shortest way round
        double startYaw = start.getSafeYaw();
        double endYaw = end.getSafeYaw();
        double difference = endYaw - startYaw;
        if (difference > 180) {
            difference -= 360;
        } else if (difference < -180) {
            difference += 360;
        }
        position.setYaw(startYaw + (difference * distFraction));
        position.setSplit(curve.getSplit());
        return curve.getPointAt(distFraction, position, projection);
    }

    /**
     * Sums (b - a) and (b - c) and returns that sum's heading (atan2 of y, x) and its polar angle
     * from +z. A zero sum, as on a straight line, has m replaced by 0.001, giving heading 0 and
     * polar angle pi/2.
     */
    private double[] getTheta(PointXYZ a, PointXYZ b, PointXYZ c) {
        double ba1 = b.x - a.x;
        double ba2 = b.y - a.y;
        double ba3 = b.z - a.z;
        double bc1 = b.x - c.x;
        double bc2 = b.y - c.y;
        double bc3 = b.z - c.z;
        double m = Math.sqrt((ba1 + bc1) * (ba1 + bc1) + (ba2 + bc2) * (ba2 + bc2) + (ba3 + bc3) * (ba3 + bc3));
        if (m == 0) m = 0.001;
        return new double[]{Math.atan2(ba2 + bc2, ba1 + bc1), Math.acos((ba3 + bc3) / m)};
    }

    /**
     * Translates a in place by offset, turning a relative arm into an absolute point.
     */
    private void offset(PointXYZ a, PointXYZ offset) {
        a.x = a.x + offset.x;
        a.y = a.y + offset.y;
        a.z = a.z + offset.z;
    }

    /**
     * Each route entry's position becomes its waypoint index. On an IO or class-loading error the
     * trace is printed and the points read so far are returned, which may be an empty list.
     */
    private List<Waypoint> parseDMW(File file) {
        List<Waypoint> waypoints = new ArrayList<>();
        try (FileInputStream fin = new FileInputStream(file)) {
            WaypointRoute route = MissionUtils.readWaypointRoute(fin);
            int route_i = 0;
            for (WaypointInfo waypoint : route) {
                waypoints.add(parseWaypoint(waypoint, route, route_i));
                route_i ++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return waypoints;
    }

    /**
     * Any missing key throws a JSONException, which is wrapped in a RuntimeException and escapes
     * the constructor. Gimbal yaw is read from the key "gimbalYam" as it stands.
     */
    private Waypoint parseWaypoint(JSONObject waypoint) {
        try {
            double yaw = waypoint.getDouble("yaw");
            double roll = waypoint.getDouble("roll");
            double pitch = waypoint.getDouble("pitch");
            int index = waypoint.getInt("pointerIndex");
            double lat = waypoint.getDouble("latitude");
            double lng = waypoint.getDouble("longitude");
            double altitude = waypoint.getDouble("altitude");
            double gimbalYaw = waypoint.getDouble("gimbalYam");
            double gimbalPitch = waypoint.getDouble("gimbalPitch");
            return new Waypoint(index, lat, lng, altitude, roll, pitch, yaw, gimbalPitch, gimbalYaw);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private List<Waypoint> parseWaypoints(String fileContents) {
        try {
            JSONObject root = new JSONObject(fileContents);
            JSONArray waypoints = root.getJSONArray("way_points");
            int length = waypoints.length();
            List<Waypoint> ret = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                ret.add(parseWaypoint(waypoints.getJSONObject(i)));
            }
            Log.i(TAG, "Got waypoints " + length);
            return ret;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rescales so the x/y length equals length, and scales z by the same factor. (3,4,2) to 10
     * gives (6,8,4). A zero x/y length leaves the vector unchanged.
     */
    public static void scaleToLength(PointXYZ vector, double length) {
        double v = Math.sqrt((vector.x * vector.x) + (vector.y * vector.y));
        if (v == 0) return;
        vector.x = ((vector.x * length) / v);
        vector.y = ((vector.y * length) / v);
        vector.z = ((vector.z * length) / v);
    }

    /**
     * Uses the distance field from the last recalculate(). 1000 of distance at 18000 per hour is
     * 1/18 hour, which gives 200 seconds after rounding up. A speed of zero divides to infinity,
     * which the cast turns into Integer.MAX_VALUE.
     */
    private int secondsDurationAtSpeed(double velocity, Units units) {
        double meterDistance = units.toMeters(velocity);
        double hours = distance / meterDistance;
        return (int) Math.ceil(hours * 60 * 60);
    }

    private void straighten() {
        // Build the adjusted waypoints list, adding fix points around waypoints that are straightened
        adjustedWaypoints.clear();
        for (int i = 0; i < waypoints.size(); i++) {
            Waypoint wp = waypoints.get(i);
            // The first and last waypoints never get fix points. A waypoint with null features is
            // passed through unchanged.
            if (wp.getFeatures() != null && i != 0 && i != waypoints.size() - 1 && wp.getFeatures().isStraighten()) {
                Waypoint before = waypoints.get(i - 1);
                // The list always has an entry here because i > 0 means waypoint 0 was already
                // added. The entry may be a fix point, so the turn is measured from whatever
                // precedes wp on the adjusted path.
                Waypoint lastAdded = adjustedWaypoints.get(adjustedWaypoints.size() - 1);
                Waypoint nextWp = waypoints.get(i + 1);
                double diff = getBearingChange(lastAdded, wp, nextWp);
                // Only turns sharper than 10 degrees either way get fix points. A fix point goes
                // before wp when the previous waypoint is straightened, and after wp when the next
                // one is.
                if (Math.abs(diff) > 10) {
                    if (before.isStraighten()) {
                        // attempt to make the waypoint come very close to the point, brings curve in.
                        addFixPoint(wp, lastAdded, true);
                    }
                    adjustedWaypoints.add(wp);
                    if (nextWp.isStraighten()) {
                        addFixPoint(wp, nextWp, false);
                    }
                } else {
                    adjustedWaypoints.add(wp);
                }
            } else {
                adjustedWaypoints.add(wp);
            }
        }
    }

    /**
     * Vector from b to a.
     */
    private PointXYZ vectorFor(PointXYZ a, PointXYZ b) {
        return new PointXYZ(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * Calculate points when a pause is needed because maximum time on a line
     * has been exceeded.
     *
     * @param maxFlightTime Max time for a split in milliseconds
     * @return List<Integer> The start indexes of the curves at which a split is needed
     */
    public List<Integer> calculateSplitPoints(int maxFlightTime) {
        int pos = 0;
        int lastIndex = 0;
        List<Integer> splits = new ArrayList<>();
        int lastStartIndex = 0;
        for (Curve curve : curves) {
            double distM = curve.getDistance(projection);
            // Milliseconds to fly the curve: metres × 3,600,000 / metres per hour.
            double timeMillis = distM * 1000 * 60 * 60 / units.toMeters(distancePerHour);
            int newPos = (int) Math.ceil(timeMillis) + pos;
            // Fix-point curves have start index -1, so a split can only be placed at a real
            // waypoint. lastIndex records the elapsed time at that waypoint.
            if (curve.getStartIndex() >= 0) {
                lastStartIndex = curve.getStartIndex();
                lastIndex = pos;
            }
            // On overflow the clock restarts from the last real start. Example with a limit of
            // 1000: curves of 600 ms each, starting at waypoints 0 and 1, give a split at 1, and
            // pos becomes 1200 - 600 = 600.
            if (newPos > maxFlightTime) {
                splits.add(lastStartIndex);
                pos = newPos;
                pos -= lastIndex;
            } else {
                pos = newPos;
            }
        }
        return splits;
    }

    /**
     * Only usable on a parser built from a file, since file is null for a Mission. The copy goes
     * to the home directory as UAVT_ followed by a minute-resolution timestamp, so two exports in
     * the same minute target the same name. Returns the new file name, or "- Failed -".
     */
    public String exportFile() {
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault());
        File target = new File(FileUtils.getHomeDir(), String.format("UAVT_%s.dat", df.format(new Date())));
        Log.i(TAG, "Exporting cable cam file from " + file.getAbsolutePath() + " to " + target.getAbsolutePath());
        target.getParentFile().mkdirs();
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                StreamUtils.copy(in, out);
                return target.getName();
            }
        } catch (FileNotFoundException e) {
            Log.i(TAG, "Could not read cablecam file", e);
            return "- Failed -";
        } catch (IOException e) {
            Log.i(TAG, "Could not export cablecam file", e);
            return "- Failed -";
        }
    }

    /**
     * Split points list with adjusted waypoint indexes, these make the splits line up with
     * the actual waypoints on the final curve.
     */
    public List<Integer> getAdjustedSplitPoints() {
        // Maps each split waypoint to its position in adjustedWaypoints. The cursor is never
        // reset, so waypoint indexes must ascend. Fix points (-1) are passed over: for adjusted
        // indexes [0,1,-1,2,3], a split at waypoint 2 maps to position 3.
        List<Integer> splits = new ArrayList<>();
        int index = 0;
        for (Waypoint waypoint : waypoints) {
            if (waypoint.isSplit()) {
                while (adjustedWaypoints.get(index).getIndex() < waypoint.getIndex()) {
                    index++;
                }
                Log.i(TAG, "Split waypoint index " + waypoint.getIndex() + " -> " + index);
                splits.add(index);
            }
        }
        return splits;
    }

    public List<Waypoint> getAdjustedWaypoints() {
        return adjustedWaypoints;
    }

    @Override
    public LatLong getCentreGPS() {
        return center;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public int getDurationMillis() {
        // Whole seconds, rounded up, converted to milliseconds.
        return secondsDurationAtSpeed(distancePerHour, units) * 1000;
    }

    public File getFile() {
        return file;
    }

    @Override
    public Position getLocationAtTime(long time, Position position) {
        // Converts milliseconds to distance along the path. At 18000 per hour, 60000 ms gives 300.
        double distAtTime = ((time * units.toMeters(distancePerHour)) / (1000 * 60 * 60));
        double dist = 0;
        if (position == null) {
            position = new Position(0, 0);
        }
        if (adjustedWaypoints.isEmpty()) {
            return position;
        }
        // First check our cache
        if (lastCurve != null && curveStartDistance < distAtTime && (curveStartDistance + lastCurve.getDistance(projection)) > distAtTime) {
            double curveDist = distAtTime - curveStartDistance;
            return getPosition(position, curveDist, lastCurveIndex, lastCurve, lastCurve.getDistance(projection));
        }
        // Otherwise check main list
        int curveIndex = 0;
        // Subtracts each curve's length until the remainder fits, then caches that curve, its
        // index and its start distance. Time 0 lands on the first curve at fraction 0.
        for (Curve curve : curves) {
            double curveDist = curve.getDistance(projection);
            if (curveDist >= distAtTime) {
                lastCurve = curve;
                lastCurveIndex = curveIndex;
                curveStartDistance = dist;
                return getPosition(position, distAtTime, curveIndex, curve, curveDist);
            } else {
                dist += curveDist;
                distAtTime -= curveDist;
            }
            curveIndex++;
        }
        // Beyond the path's end the position is held at the last adjusted point with its yaw. This
        // also covers a single point, which produces no curves.
        Waypoint waypoint = adjustedWaypoints.get(adjustedWaypoints.size() - 1);
        position.lat = waypoint.getLatitude();
        position.lng = waypoint.getLongitude();
        position.setAltitude(waypoint.getAltitude());
        position.setYaw(waypoint.getSafeYaw());
        return position;
    }

    @Override
    public long getStartTime() {
        // Route times are measured from zero.
        return 0;
    }

    @Override
    public double getMaxAltitude() {
        return maxHeight;
    }

    public double getMinAltitude() {
        return minHeight;
    }

    /**
     * Unlike getAdjustedSplitPoints, these are the waypoints' own indexes.
     */
    public List<Integer> getSplitPoints() {
        List<Integer> splits = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            if (waypoint.isSplit()) {
                Log.i(TAG, "Split waypoint index " + waypoint.getIndex());
                splits.add(waypoint.getIndex());
            }
        }
        return splits;
    }

    /**
     * A split opens at the first curve that starts at a real waypoint and accumulates distance. It
     * closes at a curve ending at the last waypoint or at an index in splitPoints. Curves ending
     * at fix points (-1) only add distance. Time is rounded up to whole milliseconds.
     */
    public List<Split> getSplits(List<Integer> splitPoints) {
        List<Split> splits = new ArrayList<>();
        Split current = null;
        double currentDistance = 0;
        for (Curve curve : curves) {
            if (curve.getStartIndex() >= 0 && current == null) {
                current = new Split();
                current.setStartIndex(curve.getStartIndex());
                currentDistance = 0;
            }
            currentDistance += curve.getDistance(projection);
            if (curve.getEndIndex() >= 0) {
                // Assumes each waypoint's index equals its list position, and logs when they
                // differ.
                Waypoint to = waypoints.get(curve.getEndIndex());
                if (to.getIndex() != curve.getEndIndex()) {
                    Log.e(TAG, "Get splits: corrupt index " + to.getIndex() + " != " + curve.getEndIndex());
                }
                if (curve.getEndIndex() == waypoints.size() - 1 || splitPoints.contains(to.getIndex())) {
                    // We've got a split
                    if (current != null) {
                        current.setEndIndex(curve.getEndIndex());
                        current.setDistanceMeters(currentDistance);
                        current.setTimeMillis(Math.ceil(currentDistance * 1000 * 60 * 60 / units.toMeters(distancePerHour)));
                        splits.add(current);
                        current = null;
                    } else {
                        Log.e(TAG, "No split initialised for end index");
                    }
                }
            }
        }
        return splits;
    }

    @Override
    public LatLong getStartPoint() {
        if (waypoints.isEmpty()) {
            return null;
        }
        Waypoint waypoint = waypoints.get(0);
        return new LatLong(waypoint.getLatitude(), waypoint.getLongitude());
    }

    public Waypoint getWaypoint(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index < 0 || index >= waypoints.size()) {
            return null;
        }
        return waypoints.get(index);
    }

    @Override
    public boolean hasValidGps() {
        // True only when a centre exists and is not exactly (0,0).
        return center != null && (center.getLatitude() != 0 | center.getLongitude() != 0);
    }

    public int numWaypoints() {
        return waypoints.size();
    }

    /**
     * Must be rerun after waypoints or their flags change. Clearing curves first matters because
     * createCurvyCurves appends. 0.75 and 0.8 are the effectiveDistance and grad passed to the
     * cable-length formula. Altitude limits use the original waypoints, and fix points copy their
     * altitudes.
     */
    public void recalculate() {
        curves.clear();
        straighten();
        createCurvyCurves(0.75, 0.8, adjustedWaypoints);
        distance = calculateDistance();
        calculateSpanAndCenter();
        minHeight = Double.MAX_VALUE;
        maxHeight = Double.MIN_VALUE;
        for (Waypoint waypoint : waypoints) {
            double altitude = waypoint.getAltitude();
            if (altitude < minHeight) {
                minHeight = altitude;
            }
            if (altitude > maxHeight) {
                maxHeight = altitude;
            }
        }
    }

    /**
     * Does not rebuild curves. Duration and position use the new speed on their next call.
     */
    public void setVelocity(double velocity, Units units) {
        distancePerHour = velocity;
        this.units = units;
    }

    @Override
    public double spanLat() {
        return span.lat;
    }

    @Override
    public double spanLong() {
        return span.lng;
    }

    /**
     * Returns the parser's own list. Changes to it take effect only after recalculate().
     */
    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    private Waypoint parseWaypoint(WaypointInfo waypoint, WaypointRoute route, int index) {
        double yawDegrees = waypoint.getUavYawDegrees();
        double latitude = waypoint.getLat();
        double longitude = waypoint.getLon();
        // The route's common height overrides each waypoint's own when the route says so.
        double rheight = route.isUseCommonRheight() ? route.getCommonRheight() : waypoint.getRheight();
        // Maps the stored gimbal pitch linearly: -1 → 0, 0 → 45, 1 → 90.
        double gimbalPitch = 45 + (45 * waypoint.getmGimbalPitch());
        // A positive waypoint velocity overwrites the parser's speed (× 3600 / 1000), so the last
        // positive one in the route wins. Roll, pitch and gimbal yaw are set to 0.
        if (waypoint.getmVelocity() > 0) {
            distancePerHour = (waypoint.getmVelocity() * 60 * 60) / 1000F;
            units = Units.KILOMETERS;
        }
        return new Waypoint(index, latitude, longitude, rheight, 0, 0, yawDegrees, gimbalPitch, 0);
    }
}
