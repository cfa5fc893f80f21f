/*
 * Draws mission waypoints on an osmdroid map as markers turned to each waypoint's heading. At
 * close zoom it also draws the camera's view lines and a gray ground footprint. draw stores the
 * meters-to-pixels scale of the current projection before the superclass draws each item through
 * onDrawItem, and drawCameraView reads that stored scale. Marker state bits come from the
 * mission's selection and the waypoint's split and straighten flags, while isEventOnItem tests
 * taps against an enlarged, map-rotated marker box. setCamera and updateViewMode change the
 * geometry and footprint visibility used from the next draw on.
 */
package com.galravan.flightcenter.missions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.galravan.flightcenter.Camera;
import com.galravan.flightcenter.cablecam.Waypoint;

import org.osmdroid.util.RectL;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayItem;

public class WaypointOverlay extends org.osmdroid.views.overlay.ItemizedIconOverlay<WaypointItem>
{
    /**
     * Zoom level from which the camera view is drawn; below it markers are inset by a quarter on
     * each side, so a 40 px marker is drawn 20 px wide.
     */
    public static final int ZOOM_CUTOFF = 17;

    // This is the max distance from the center of the view that we display the gray viewing area
    private final static double MAX_HORIZONTAL_DISTANCE_OF_VIEW_METERS = 500;
    private final static int CAMERA_DIRECTION_LENGTH = 32;
    /**
     * A stroke width of zero makes Android draw one-pixel hairlines whatever the canvas scale.
     */
    private final static float VIEW_LINE_WIDTH = 0;
    /**
     * Works out to 48 px for each blue view line.
     */
    private final static double DEFAULT_VIEW_LINE_PIXEL_LENGTH = CAMERA_DIRECTION_LENGTH *1.5;
    private final Mission mission;
    private final Paint cameraPaint;
    private final Paint viewLinePaint;
    private final Rect boundsRect;
    private final Path viewPath;
    private final Paint viewPortPaint;
    private double viewLinePixelLength = DEFAULT_VIEW_LINE_PIXEL_LENGTH;
    private Camera camera;
    /**
     * Pixels per meter, set in draw and read by drawCameraView during the same pass.
     */
    private float metersToPixels;
    private ViewMode viewMode;
    /**
     * Scratch rectangles and point reused on every draw and hit test; their contents only last for
     * one call.
     */
    private Rect mOrientedMarkerRect = new Rect();
    private final Point mCurScreenCoords = new Point();
    private final Rect mRect = new Rect();

    public WaypointOverlay(Mission mission, ViewMode viewMode, Camera camera, List<WaypointItem> aList, org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<WaypointItem> aOnItemGestureListener, Context context)
    {
        super(aList, aOnItemGestureListener, context);
        this.mission = mission;
        this.viewMode = viewMode;
        this.camera = camera;

        boundsRect = new Rect();
        cameraPaint = new Paint();
        cameraPaint.setColor(Color.GREEN);
        cameraPaint.setStrokeWidth(3);

        viewLinePaint = new Paint();
        viewLinePaint.setColor(Color.BLUE);
        viewLinePaint.setStrokeWidth(VIEW_LINE_WIDTH);

        viewPath = new Path();
        viewPath.setFillType(Path.FillType.EVEN_ODD);

        viewPortPaint = new Paint();
        viewPortPaint.setColor (Color.GRAY);
        viewPortPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        viewPortPaint.setAlpha(80);
    }

    /**
     * Works in a frame where screen-up is the camera heading: the canvas is turned by gimbal yaw
     * minus map orientation around the marker and restored at the end. Negative Y is ahead of the
     * camera.
     */
    private void drawCameraView(Canvas canvas, float orientation, int x, int y, Waypoint waypoint, boolean selected)
    {
        // Upper limit for the upper beam's angle: with altitude 100 m this is atan(5), about 78.7
        // degrees, so beams that meet the ground beyond about 500 m give no footprint.
        final double maxAngle = Math.atan(MAX_HORIZONTAL_DISTANCE_OF_VIEW_METERS / waypoint.getAltitude());

        // Traced example: gimbal pitch 60 gives 30 degrees; with a vertical half-angle of 10
        // degrees the two beams below are 40 and 20 degrees.
        final double pitchCameraAngle = Math.toRadians(90 - waypoint.getGimbalPitch());

        final double beamUpPitchAngle = pitchCameraAngle + camera.verticalAngleRad;
        final double beamDownPitchAngle = pitchCameraAngle - camera.verticalAngleRad;

        // The view-line ends scale the fixed pixel length by the sine of each beam angle, so they
        // show direction only and do not follow the map scale.
        final float viewLineY1 = (float)(-viewLinePixelLength * Math.sin(beamUpPitchAngle));
        final float viewLineY2 = (float)(-viewLinePixelLength * Math.sin(beamDownPitchAngle));
        final float viewLineXPoint = (float)(viewLinePixelLength * Math.sin(camera.cornerPlaneAngleRad));

        canvas.save();
        canvas.rotate((float)waypoint.getSafeGimbalYaw() - orientation, x, y);

        // Draw the view lines of the camera
        canvas.drawLine(x, y, x + viewLineXPoint, y + viewLineY1, viewLinePaint);
        canvas.drawLine(x, y, x - viewLineXPoint, y + viewLineY1, viewLinePaint);
        canvas.drawLine(x, y, x + viewLineXPoint, y + viewLineY2, viewLinePaint);
        canvas.drawLine(x, y, x - viewLineXPoint, y + viewLineY2, viewLinePaint);

        // Draw the direction the camera is facing
        canvas.drawLine(x, y, x, y - CAMERA_DIRECTION_LENGTH, cameraPaint);

        // Only draw the viewport when it falls within the maximum view distance
        if (beamUpPitchAngle < maxAngle && (viewMode == ViewMode.ALL || (viewMode == ViewMode.SELECTED && selected)))
        {
            final double altitude = waypoint.getAltitude();
            // Ground distance ahead is altitude times the tangent of the beam angle: for 100 m and
            // 40/20 degrees, about 83.9 m and 36.4 m, negated so they lie ahead.
            final float cornerDisY = (float)(-altitude * Math.tan(beamUpPitchAngle));
            final float beamDisY   = (float)(-altitude * Math.tan(beamDownPitchAngle));

            // Half-width at each edge scales the slant distance sqrt(altitude² + distance²) by the
            // corner-plane tangent, which makes the footprint a trapezoid wider at the far edge.
            final float cornerDisX = (float)(camera.cornerPlaneTangent * Math.sqrt(altitude * altitude + cornerDisY * cornerDisY));
            final float beamDisX = (float)(camera.cornerPlaneTangent * Math.sqrt(altitude * altitude + beamDisY * beamDisY));

            final float viewFrameUpX = cornerDisX *metersToPixels;
            final float viewFrameDownX = beamDisX *metersToPixels;
            final float viewFrameUpY = cornerDisY *metersToPixels;
            final float viewFrameDownY = beamDisY *metersToPixels;

            // The shared path is cleared and rebuilt as a four-corner quad, from far edge to near
            // edge, before the translucent gray fill.
            viewPath.rewind();
            viewPath.moveTo(x + viewFrameUpX, y + viewFrameUpY);
            viewPath.lineTo(x - viewFrameUpX, y + viewFrameUpY);
            viewPath.lineTo(x - viewFrameDownX, y + viewFrameDownY);
            viewPath.lineTo(x + viewFrameDownX, y + viewFrameDownY);
            canvas.drawPath(viewPath, viewPortPaint);
        }
        canvas.restore();
    }

    /** Caches the meters-to-pixels scale for the current projection, then draws.
     **/
    @Override
    public void draw(Canvas canvas, final MapView mapView, boolean shadow)
    {
        // This must happen before super.draw, because the item callbacks that super.draw makes use
        // this value.
        metersToPixels = mapView.getProjection().metersToPixels(1);

        super.draw(canvas, mapView, shadow);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void updateViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    protected boolean isEventOnItem(WaypointItem item, int x, int y, MapView mapView) {

        // A null item is never hit.
        if (item == null)
        {
            return false;
        }
        mapView.getProjection().toPixels(item.getPoint(), mCurScreenCoords);

        // Only the focus bit is applied here, so the hit box may use a different drawable than the
        // one drawn with the selected, split or straighten bits.
        int markerState = 0;

        // Focused item state
        if (mDrawFocusedItem && (getFocus() == item)) {
            markerState |= OverlayItem.ITEM_STATE_FOCUSED_MASK;
        }

        Drawable marker = item.getMarker(markerState);
        if (marker == null) {

            marker = getDefaultMarker(markerState);
        }
        boundToHotspot(marker, item.getMarkerHotspot());
        marker.copyBounds(mRect);
        mRect.offset(mCurScreenCoords.x, mCurScreenCoords.y);
        // Negative insets double the box in each dimension, so a 40×40 marker gives an 80×80 tap
        // area around its spot.
        mRect.inset(-mRect.width()/2, -mRect.height()/2);
        // The bounding box of the rectangle rotated by the negated map orientation around the
        // marker point is what the tap is tested against.
        RectL.getBounds(mRect, mCurScreenCoords.x, mCurScreenCoords.y, -mapView.getMapOrientation(), mOrientedMarkerRect);
        return mOrientedMarkerRect.contains(x, y);
    }

    /* Draw a waypoint on the map
     */
    @Override
    protected boolean onDrawItem(Canvas canvas, WaypointItem item, Point curScreenCoords, Projection projection)
    {
        final int x = curScreenCoords.x;
        final int y = curScreenCoords.y;
        float orientation = projection.getOrientation();

        boolean selected = false;
        boolean straighten = false;
        boolean split = false;

        Waypoint waypoint;

        // Items without a waypoint keep every flag false and are drawn in the default state,
        // turned only by the map orientation.
        if (item.hasWaypoint())
        {
            waypoint = item.getWaypoint();
            selected = mission.getSelected().contains(waypoint.getIndex());
            straighten = waypoint.isStraighten();
            split = waypoint.isSplit();

            // Draw the view of the camera at current zoom level
            if (projection.getZoomLevel() >= ZOOM_CUTOFF) {
                drawCameraView(canvas, orientation, x, y, waypoint, selected);
            }

            // Display marker in the heading of the waypoint
            orientation = (float) (orientation - waypoint.getSafeYaw());
        }

        int markerState = 0;

        // Selected state
        if (selected) {
            markerState = OverlayItem.ITEM_STATE_SELECTED_MASK;
        }

        // Split takes priority, so bit 4 and bit 1 are never set together.
        if (split) {
            // If split is on, the icon will totally indicate this, no need to draw straight line too
            markerState |= 4;
        } else if (straighten) {
            // Straighten state
            markerState |= 1;
        }

        Drawable marker = item.getMarker(markerState);
        if (marker == null) {
            marker = getDefaultMarker(markerState);
        }
        boundToHotspot(marker, item.getMarkerHotspot());
        marker.copyBounds(boundsRect);

        // Shrink the marker size if we're zoomed out beyond the camera drawing cutoff
        if (projection.getZoomLevel() < ZOOM_CUTOFF)
            boundsRect.inset(boundsRect.width() / 4, boundsRect.height() / 4);

        // The inset, if any, is applied before moving to screen coordinates so that it shrinks the
        // marker around its hotspot.
        boundsRect.offset(x, y);
        // The clip test uses the marker box rotated by the map orientation only, not by the
        // waypoint yaw.
        RectL.getBounds(boundsRect, x, y, projection.getOrientation(), mOrientedMarkerRect);

        final boolean intersects = Rect.intersects(mOrientedMarkerRect, canvas.getClipBounds());
        if (intersects) {
            if (orientation != 0) {

                // The rotation is wrapped in save and restore so it does not carry into later
                // items.
                canvas.save();
                canvas.rotate(-orientation, x, y);
            }
            marker.setBounds(boundsRect);
            marker.draw(canvas);


            if (orientation != 0) {

                canvas.restore();
            }
        }

        // Returns whether the marker touched the clip area and was drawn.
        return intersects;
    }
}
