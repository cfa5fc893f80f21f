package com.galravan.flightcenter.graphs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

/**
 * A GraphRenderer with a {@link GraphSource} will draw a bitmap with an arbitrary size
 * based on the {@link GraphSource} specified.
 */
public class GraphRenderer {
  private static final String TAG = "GraphRenderer";
  public static final int MAX_SAMPLES_PER_PIXEL = 100;

  private GraphSource source;
  private Paint backgroundPaint;
  private Paint linePaint;
  private RectF bounds = new RectF();
  private Bitmap bitmap;


  /**
   * Draws the axis using the given number of samples.
   */
  private void drawAxis(Canvas canvas, float min, float max, int samples, int width) {

    if (!source.hasXAxis() || samples <= 0) {
      return; // We just don't draw an axis.
    }

    linePaint.setColor(source.getAxisColour());
    // Maps the axis value into pixels; top and bottom are swapped in bounds, so a value at min
    // lands on the bottom edge and one at max on the top.
    float y = bounds.top - (bounds.top - bounds.bottom) * (source.getxAxis() - min) / (max - min);
    canvas.drawLine(bounds.left, y, bounds.right, y, linePaint);

    // If we have no ticks we'll return at this point.
    if (source.getSamplesPerTick() == 0) {
      return;
    }

    // The division is done in float, so a remainder is kept: 100 px, 100 samples per tick and
    // 700 samples give 14.29 px, and the ticks stay on their true sample positions.
    float tickSpacing = (float) width * source.getSamplesPerTick() / samples;

    Log.i(TAG, "Tick spacing is " + tickSpacing + " for width " + width);
    // Ticks closer than 10 px apart would merge into a solid band, so none are drawn.
    if (tickSpacing > 10) {
      // Okay, we really do have ticks to draw.
      for (float x = bounds.left + tickSpacing; x < bounds.right; x += tickSpacing) {
        canvas.drawLine(x, y, x, y - source.getTickHeight(), linePaint);
      }
    }
  }
  /**
   * Returns the bitmap of the graph.
   */
  public Bitmap getBitmap() {
    return bitmap;
  }
  /**
   * Prepares the graph so that it can be drawn.
   */
  public boolean prepareGraph(int width, int height) {
    if (source == null || width <= 0 || height <= 0) {
      return false;
    }
    // Rebuilds only when the size changes; otherwise the cached bitmap is reused without a redraw.
    if (bitmap == null || bitmap.getHeight() != height || bitmap.getWidth() != width) {

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      redrawGraph();
    }

    return true;
  }

  /**
   * Redraws the graph.
   */
  public void redrawGraph() {

    if (source == null || bitmap == null) {
      return;
    }

    Canvas canvas = new Canvas(bitmap);

    // Top is set to the canvas height and bottom to 0, so screen Y is computed as top minus the
    // scaled value.
    bounds.set(0, canvas.getHeight(), canvas.getWidth(), 0);
    canvas.drawRect(bounds, backgroundPaint);
    // Sentinel meaning no previous point, so the first LINE column draws nothing.
    float prevY = Float.MAX_VALUE;

    float min = source.getMinimum();
    float max = source.getMaximum();

    VerticalAxis verticalAxis = source.getVerticalAxis();
    if (verticalAxis != null) {
      verticalAxis.setMinMax(min, max);
      min = verticalAxis.getScaledMin();
      max = verticalAxis.getScaledMax();

      linePaint.setColor(source.getAxisColour());
      // The vertical axis takes space on the left; the graph then starts at the returned X.
      bounds.left = verticalAxis.drawVerticalAxis(canvas, bounds, linePaint);
    }

    int samples = source.getSamples();

    GraphSampler sampler = source.getSampler();
    GraphHint hint = new GraphHint();
    hint.setColour(source.getDefaultLineColour());


    Log.i(TAG, "Min is " + min + " max is " + max + " samples " + samples);
    GraphType graphType = source.getGraphType();

    int width = (int) bounds.width();

    // Now we sample depending on the ratio of samples to width.
    float samplesPerPixel = (float) samples / width;
    int samplesPerRun = 1;
    if (source.getSampleType() != GraphSampleType.SINGLE) {
      // Only multi-sample types read a run of samples per pixel; SINGLE reads one.
      samplesPerRun = (int) Math.max(samplesPerPixel, 1);
    }
    int step = 1;

    // With 200 samples per pixel the run is 200, which is over 100, so step becomes 2 and 100
    // samples are read per column.
    if (samplesPerRun > MAX_SAMPLES_PER_PIXEL) {
      // We calculate a skip which will ensure that we don't take more than MAX_SAMPLES_PER_PIXEL
      step = (int)(samplesPerPixel / MAX_SAMPLES_PER_PIXEL);
    }


    for (int x = 0; x < width; x++) {
      float peek = -Float.MAX_VALUE;
      float trough = Float.MAX_VALUE;


      int peekHint = 0;
      int troughHint = 0;

      for (int sampleoffset = 0; sampleoffset < samplesPerRun; sampleoffset+=step) {
        // The sampler may change the hint's colour, which is then captured for whichever sample
        // becomes the trough or peak.
        float sample = sampler.valueAtPoint((int) (x * samplesPerPixel + sampleoffset), hint);

        // Anything outside the range will be pushed to the end of the range.
        if (sample < min) {
          // Clamping keeps every column inside the bitmap.
          sample = min;
        }
        if (sample > max) {
          sample = max;
        }
        if (sample < trough) {
          trough = sample;
          troughHint = hint.getColour();
        }
        if (sample > peek) {
          peek = sample;
          peekHint = hint.getColour();
        }
      }

      // What we draw is going to be dependent on the type of graph we
      // are going to output.
      switch (source.getSampleType()) {
        case SINGLE:
        case MIN:
          // MIN and SINGLE both plot the trough; for SINGLE the trough is the only sample read.
          peek = trough;
          linePaint.setColor(troughHint);
          break;
        case MAX:
          linePaint.setColor(peekHint);
          break;
        case AVERAGE:
          peek = (peek + trough) / 2;
          linePaint.setColor(hint.getColour());
          break;
        default:
          peek = 0f;
          break;
      }

      // Gives 0 at min and 1 at max; equal min and max divide by zero.
      float processedY = (peek - min) / (max - min);
      float canvasX = x + bounds.left;
      float canvasY = bounds.top - ((bounds.top - bounds.bottom) * processedY);

      switch (graphType) {
        case BAR:
          canvas.drawLine(canvasX, bounds.top, canvasX, canvasY, linePaint);
          break;
        case INVERT:
          // The bar hangs from the top edge, which is Y 0 on the canvas, down to the value.
          canvas.drawLine(canvasX, 0f, canvasX, canvasY, linePaint);
          break;
        case LINE:
          if (prevY != Float.MAX_VALUE) {
            // Joins the previous column one pixel to the left to this one.
            canvas.drawLine(canvasX - 1, prevY, canvasX, canvasY, linePaint);
          }
          prevY = canvasY;
          break;
        default:
          break;
      }
    }

    // Draw the timing axis.
    drawAxis(canvas, min, max, samples, width);

  }

  /**
   * Specifies what graph source we are using to build the graph. This
   * actually triggers a redraw.
   */
  public void setGraphSource(GraphSource source) {

    this.source = source;
    backgroundPaint = new Paint();
    backgroundPaint.setColor(source.getBackgroundColour());

    linePaint = new Paint();
    linePaint.setStrokeWidth(2f);
    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    linePaint.setAntiAlias(true);
    linePaint.setColor(source.getDefaultLineColour());


    redrawGraph();
  }
}
