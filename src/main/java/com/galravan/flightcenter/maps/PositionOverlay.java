/*
 * Draws a translucent status box near the bottom of an osmdroid map with the latest position's
 * altitude, yaw, latitude and longitude, plus an optional speed box with a two-colour flight mode
 * flag and number. setPosition stores the position and posts a message to a main-looper handler,
 * which invalidates the box area so the map calls draw again. draw recomputes the shared myHeight
 * from the map height each time, and the handler uses it for the invalidated area.
 */
package com.galravan.flightcenter.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;

import com.galravan.flightcenter.Settings;
import com.galravan.uav.data.DisplayUnits;
import com.galravan.uav.data.Formatter;
import com.galravan.uav.data.yuneec.FlightMode;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class PositionOverlay extends Overlay {

  public static final int BOX_LEFT = 75;
  public static final int BOX_RIGHT = 450;
  public static final int BOX_HEIGHT = 50;
  /**
   * Only seeds myHeight before the first draw: 583 - 40 = 543.
   */
  private static final int HEIGHT = 583;

  private static final int SPEED_BOX_WIDTH = 100;
  private final MapView mapView;
  private Position position;
  private boolean showSpeed = true;
  private TextPaint textPaint;
  private Paint rectPaint;
  private Path modePath;
  private Path modePath2;
  private Paint modePaint;
  private final boolean isHPlus;
  private final Handler handler;
  private int myHeight;
  private DisplayUnits units;

  public PositionOverlay(MapView mapView, boolean isHPlus, Context context) {
    super();
    this.mapView = mapView;
    this.isHPlus = isHPlus;

    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTextSize(20);
    textPaint.setTypeface(Typeface.MONOSPACE);
    textPaint.setColor(Color.BLUE);

    rectPaint = new Paint();
    rectPaint.setColor(Color.WHITE);
    rectPaint.setAlpha(120);

    modePaint = new Paint();

    myHeight = HEIGHT-40;

    // Bound to the main looper, so the invalidation runs on the UI thread whichever thread calls
    // setPosition.
    handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message message) {
        // Only the position box area, and the speed box when shown, is passed, using the myHeight
        // set by the latest draw.
        PositionOverlay.this.mapView.invalidateMapCoordinates(BOX_LEFT, myHeight-BOX_HEIGHT, BOX_RIGHT + (showSpeed ? SPEED_BOX_WIDTH : 0), myHeight);
      }
    };
    
    units = Settings.getDisplayUnits(context);
  }
  
  /**
   * Builds two triangles that split a 27 by 17 px rectangle, from BOX_RIGHT+25 to BOX_RIGHT+52 and
   * ending 5 px above myHeight, along its diagonal: the first is the upper-left half, the second
   * the lower-right half.
   */
  private void createPaths() {
    modePath = new Path();
    modePath.setFillType(Path.FillType.EVEN_ODD);
    modePath.moveTo(BOX_RIGHT + 25, myHeight - 5);
    modePath.lineTo(BOX_RIGHT + 25, myHeight - 5 - 17);
    modePath.lineTo(BOX_RIGHT + 52, myHeight - 5 - 17);
    modePath.lineTo(BOX_RIGHT + 25, myHeight - 5);

    modePath2 = new Path();
    modePath2.setFillType(Path.FillType.EVEN_ODD);
    modePath2.moveTo(BOX_RIGHT + 25, myHeight - 5);
    modePath2.lineTo(BOX_RIGHT + 52, myHeight - 5 - 17);
    modePath2.lineTo(BOX_RIGHT + 52, myHeight - 5);
    modePath2.lineTo(BOX_RIGHT + 25, myHeight - 5);
  }

  /**
   * Uses 3.28084 feet per metre, so an altitude of 100 m shows as "Alt: 328ft".
   */
  private double metersToFeet(double d) {
    return d * 3.28084;
  }

  /**
   * Metric shows two decimals in metres, imperial whole feet; any other unit value yields a
   * placeholder string.
   */
  private String formatAltitude() {
    switch (units) {
    case METRIC:
      return String.format("Alt: %1$.2fm", position.getAltitude());
    case IMPERIAL:
      return String.format("Alt: %1$.0fft", metersToFeet(position.getAltitude()));
    default:
      return "????";
    }
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    if (shadow)
      return;

    // The box bottom follows the map view, 55 px above its lower edge, and is recomputed on every
    // draw.
    myHeight = mapView.getHeight()-55;
    // Nothing is drawn until setPosition has supplied a position.
    if (position != null) {

      canvas.drawRect(BOX_LEFT, myHeight-BOX_HEIGHT, BOX_RIGHT, myHeight, rectPaint);
      canvas.drawText(formatAltitude(), BOX_LEFT+5, myHeight - 27, textPaint);
      canvas.drawText(String.format("Yaw: %1$.1f°", position.getYaw()), BOX_LEFT+5, myHeight-5, textPaint);
      canvas.drawText(String.format("Lat: %1$ 3.7f", position.lat), BOX_LEFT+165, myHeight - 27, textPaint);
      canvas.drawText(String.format("Lng: %1$ 3.7f", position.lng), BOX_LEFT+165, myHeight-5, textPaint);

      if (showSpeed) {

        // Show the speed.
        canvas.drawRect(BOX_RIGHT, myHeight-BOX_HEIGHT, BOX_RIGHT + SPEED_BOX_WIDTH, myHeight, rectPaint);

        canvas.drawText(Formatter.SPEED.format(position.getSpeed()),BOX_RIGHT+5, myHeight - 27, textPaint);

        // Paths are built once, from the myHeight of this draw, and never rebuilt, so the flag
        // keeps that vertical position if the map height later changes.
        if (modePath == null)
          createPaths();

        // Now show the flight mode color flag.
        FlightMode mode = position.getMode();
        // With no mode, only the speed is shown; the number is the H-Plus mode when isHPlus is
        // set.
        if (mode != null) {

          modePaint.setColor(mode.getColour1());
          canvas.drawPath(modePath, modePaint);
          modePaint.setColor(mode.getColour2());
          canvas.drawPath(modePath2, modePaint);

          // And the flight mode number.
          canvas.drawText(Integer.toString(isHPlus ? mode.getHPlusMode() : mode.getMode()), 
              BOX_RIGHT+57, 
              myHeight-5, textPaint);
        }
      }
    }
  }
  public void setPosition(Position position) {

    this.position = position;

    // The empty message only triggers the handler's invalidation; no position data travels with
    // it.
    handler.obtainMessage().sendToTarget();

  }

  /**
   * Takes effect on the next draw; no redraw is requested here.
   */
  public void setUnits(DisplayUnits units) {
    this.units = units;
  }

  /**
   * Also widens or narrows the area the next message invalidates, since the handler reads
   * showSpeed.
   */
  public void showSpeed(boolean showSpeed) {
    this.showSpeed = showSpeed;
  }

}
