package com.galravan.flightcenter.graphs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.galravan.uav.data.DisplayUnits;

public interface VerticalAxis {
  /**
   * Sets the min and max values for the axis. This needs to be set before you draw the axis.
   */
  void setMinMax(float min, float max);

  /**
   * Returns the scaled minimum.
   */
  float getScaledMin();

  /**
   * Returns the scaled maximum.
   */
  float getScaledMax();

  /**
   * Draws the vertical axis on the graph, returning the position of the X
   * axis so that we know where we are meant to draw the graph in.
   */
  float drawVerticalAxis(Canvas canvas, RectF bounds, Paint paint);


  /**
   * Sets the display units for the vertical axis.
   */
  void setDisplayUnits(DisplayUnits displayUnits);
}
