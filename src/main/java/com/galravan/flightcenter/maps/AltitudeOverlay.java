/*
 * Draws a route's altitude over time as a translucent inset box in the lower right of an osmdroid
 * map. A GraphSource samples altitude from the route provider, and a GraphRenderer draws it into
 * an offscreen bitmap. On each non-shadow pass, draw copies that bitmap into the box. updateGraph
 * refreshes the range from the route, redraws the bitmap, then posts a message to the main looper
 * so the map repaints the box.
 */
package com.galravan.flightcenter.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galravan.flightcenter.AltitudeAxis;
import com.galravan.flightcenter.RouteProvider;
import com.galravan.flightcenter.graphs.GraphHint;
import com.galravan.flightcenter.graphs.GraphRenderer;
import com.galravan.flightcenter.graphs.GraphSampleType;
import com.galravan.flightcenter.graphs.GraphSampler;
import com.galravan.flightcenter.graphs.GraphSource;
import com.galravan.uav.data.DisplayUnits;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay with the altitude graph on it.
 *
 */
public class AltitudeOverlay extends Overlay {
  private static final String TAG = "AltitudeOverlay";
  private static final int HEIGHT = 80;
  private static final int WIDTH = 300;
  private static final int DEFAULT_LEFT = 750;
  private static final int DEFAULT_TOP = 478;

  private Rect displayRect;

  private GraphRenderer renderer;
  private int margin = 5;
  private AltitudeAxis altitudeAxis;
  private RouteProvider routeProvider;
  private GraphSource altSource;

  private final Handler handler;

  private Paint rectPaint = new Paint();
  private Paint graphPaint;

  public AltitudeOverlay(final MapView mapView, RouteProvider routeProvider, DisplayUnits displayUnits) {

    rectPaint.setColor(0xffffffff);
    rectPaint.setAlpha(60);

    graphPaint = new Paint();
    graphPaint.setAlpha(120);

    // The default box is used only until the map reports a nonzero size in draw.
    displayRect = new Rect(DEFAULT_LEFT, DEFAULT_TOP, DEFAULT_LEFT + WIDTH, DEFAULT_TOP + HEIGHT);

    renderer = new GraphRenderer();
    setRendererSource(routeProvider, displayUnits);

    // Invalidation is posted to the main looper, so it runs on the UI thread whichever thread
    // calls updateGraph.
    handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        mapView.invalidateMapCoordinates(getDisplayRect());
      }
    };

  }
  private Rect getDisplayRect() {
    return displayRect;
  }
  private void setRendererSource(final RouteProvider routeProvider, DisplayUnits units) {

    this.routeProvider = routeProvider;

    // One Position is shared by every sample, and the sampler reads its altitude right after each
    // getLocationAtTime call.
    final Position position = new Position(0, 0);

    // The sample count is the route duration in milliseconds, so each sample point is a time in
    // milliseconds and ticks fall every 60000 samples, one per minute, 5 pixels high. SINGLE makes
    // the renderer read one sample per pixel column.
    altSource = new GraphSource()
        .withRange(0.0f, (float)routeProvider.getMaxAltitude(), routeProvider.getDurationMillis())
        .withBackgroundColour(0xffffffff)
        .withDefaultLineColour(0xff000000)
        .withXAxisAt(1.0f)
        .withVerticalAxis(altitudeAxis = new AltitudeAxis(units))
        .withTicks(1 * 60 * 1000, 5)
        .withSampleType(GraphSampleType.SINGLE)
        .asLineGraph()
        .withSampler(new GraphSampler() {
          @Override
          public float valueAtPoint(int point, GraphHint hint) {
            routeProvider.getLocationAtTime(point, position);
            return (float) position.getAltitude();
          }
        });
    renderer.setGraphSource(altSource);
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    if (shadow) {
      return;
    }

    int width = mapView.getWidth();
    int height = mapView.getHeight();
    // If the screen is there, we will ensure that we draw it 60% into the screen.
    if (width != 0 && height != 0) {
      // For a 1000x600 map the box spans 600..933 across and 480..580 down, giving a 323x90 graph
      // inside the 5-pixel margin.
      displayRect.left = 3 * width / 5;
      displayRect.top = 4 * height / 5;
      displayRect.right = displayRect.left + width / 3;
      displayRect.bottom = displayRect.top + height / 6;
    }

    canvas.drawRect(displayRect, rectPaint);

    // The bitmap is rebuilt only when this inner size changes, and nothing is drawn when either
    // size is zero or less.
    if (renderer.prepareGraph(displayRect.width() - 2 * margin, displayRect.height() - 2 * margin)) {
      Bitmap bitmap = renderer.getBitmap();
      canvas.drawBitmap(bitmap, displayRect.left + margin, displayRect.top + margin, graphPaint);
    }
  }

  /**
   * Specifies the units to use when displaying data.
   */
  public void setDisplayUnits(DisplayUnits units) {
    // The units are applied to the same axis object attached to altSource.
    altitudeAxis.setDisplayUnits(units);
    updateGraph();
  }

  public void updateGraph() {
    Log.i(TAG, "Update graph, time is " + routeProvider.getDurationMillis());
    // This updates the source the renderer already holds, so redrawGraph sees the new maximum and
    // duration without another setGraphSource.
    altSource.withRange(0.0f, (float)routeProvider.getMaxAltitude(), routeProvider.getDurationMillis());
    renderer.redrawGraph();

    handler.obtainMessage().sendToTarget();

  }
}
