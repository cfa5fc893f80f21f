package com.galravan.flightcenter.maps;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.Log;

import com.galravan.flightcenter.RouteProvider;
import com.galravan.uav.data.MapUtils;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PolyOverlayWithIW;
import org.osmdroid.views.overlay.Polyline;

public class PolylineCache {

  /**
   * Distance from the first point of the current line beyond which a new line is started, in the
   * units returned by MapUtils.getDistance.
   */
  private static final double MAX_LINE_LENGTH = 200.0;

  private static final PathEffect splitPathEffect = new DashPathEffect(new float[] {5, 5}, 0);

  /**
   * A point is only added to the current line if it is further than this distance from the last
   * point added to the line.
   */
  public static final double MIN_SEGMENT_LENGTH = 2.0;

  /**
   * One run of points drawn as a single overlay, with the split value shared by every point in it.
   */
  private static class LineSet {
    private final List<GeoPoint> points;
    private final int split;

    public LineSet(List<GeoPoint> points, int split) {
      this.points = points;
      this.split = split;
    }

  }

  /**
   * Samples the route every 500 ms and breaks it into LineSets, starting a new one when the split
   * changes or the line's first point is too far away. Overlays come back in draw order: the
   * takeoff line first, if any, then one per LineSet.
   */
  public static List<Overlay> getPolyline(RouteProvider routeProvider, boolean useColours, LatLong takeoff,
      MapView mapView) {

    List<LineSet> lines = new ArrayList<LineSet>();
    List<GeoPoint> currentLine = null;

    // With a duration of zero or less the loop never runs, currentLine stays null and no route
    // lines are produced.
    int duration = routeProvider.getDurationMillis();

    LatLong lastSegmentPos = null;
    LatLong lastPos = null;
    Position current = new Position(0, 0);
    // The split of the current line; a new line is started whenever the position's split changes.
    int split = 0;

    Log.i(TAG, "Adding polyline for route, duration " + duration);

    List<Overlay> overlays = new ArrayList<Overlay>();

    // Draw a line from the takeoff point to the start point
    LatLong startPoint = routeProvider.getStartPoint();
    if (startPoint != null && takeoff != null) {
      drawTakeoff(useColours, takeoff, startPoint, overlays);
    }

    // Precalculate all the line segments.
    for (int i = 0; i < duration; i += 500) {

      // Get the position at the current time in the route.
      routeProvider.getLocationAtTime(i, current);

      // The first sample opens the first line, and lastSegmentPos becomes non-null for the rest of
      // the loop.
      if (lastSegmentPos == null) {

        lastSegmentPos = new Position(current.lat, current.lng);
        currentLine = new ArrayList<GeoPoint>();
        split = current.getSplit();
        lines.add(new LineSet(currentLine, split));

      } else

        // If the starting point of the current multi-segment is over MAX_LINE_LENGTH from this position, or
        // the split has changed, then split the current line.
        if ((MapUtils.getDistance(lastSegmentPos.lat, lastSegmentPos.lng, current.lat, current.lng) > MAX_LINE_LENGTH)
            || (current.getSplit() != split)) {

          // Add this point to the current line so that it joins up with the start of the next line.
          currentLine.add(new GeoPoint(current.lat, current.lng));

          // The new line's reference point is this sample, which is also the last point of the
          // line just closed.
          lastSegmentPos.lat = current.lat;
          lastSegmentPos.lng = current.lng;

          // start a new line.
          currentLine = new ArrayList<GeoPoint>();
          split = current.getSplit();
          lines.add(new LineSet(currentLine, split));
          // Clearing lastPos makes the check below add the same sample as the first point of the
          // new line, so adjacent lines share an endpoint.
          lastPos = null;
        }

      // Drops samples within MIN_SEGMENT_LENGTH of the last point kept, so a hovering aircraft
      // adds no duplicate points.
      if (lastPos == null || MapUtils.getDistance(lastPos.lat, lastPos.lng, current.lat, current.lng) > MIN_SEGMENT_LENGTH) {

        if (lastPos == null) lastPos = new Position(0, 0);
        lastPos.lat = current.lat;
        lastPos.lng = current.lng;

        // Add these points to the current line.
        currentLine.add(new GeoPoint(current.lat, current.lng));
      }

    }

    // get the final point.
    if (currentLine != null) {
      // The loop stops before reaching duration, so the exact end position is appended here.
      routeProvider.getLocationAtTime(duration, current);
      currentLine.add(new GeoPoint(current.lat, current.lng));
    }

    for (LineSet line : lines) {

      PolyOverlayWithIW poly = new Polyline(mapView, true);
      overlays.add(poly);
      poly.setPoints(line.points);
      Paint paint = poly.getOutlinePaint();
      paint.setColor(useColours ? 0xFFFF8060 : 0xFF6080FF);
      paint.setStrokeWidth(3.0F);
      paint.setStyle(Paint.Style.STROKE);
      // Odd splits are drawn dashed, so consecutive splits alternate between solid and dashed.
      if (line.split % 2 == 1)
          paint.setPathEffect(splitPathEffect);
    }
    return overlays;

  }
  
  /**
   * Adds a dashed two-point line from the takeoff point to the route start, in the same colour as
   * the route.
   */
  private static void drawTakeoff(boolean useColours, LatLong takeoff, LatLong startPoint, List<Overlay> overlays) {
    Polyline tline = new Polyline();
    overlays.add(tline);

    List<GeoPoint> gplist = new ArrayList<GeoPoint>();
    gplist.add(new GeoPoint(takeoff.lat, takeoff.lng));
    gplist.add(new GeoPoint(startPoint.lat, startPoint.lng));
    tline.setPoints(gplist);
    tline.getPaint().setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
    tline.setColor(useColours ? 0xFFFF8060 : 0xFF6080FF);
    tline.setWidth(2.0F);

  }
  
  private static final String TAG = "PolylineCache";
}
