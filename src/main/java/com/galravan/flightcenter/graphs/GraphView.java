package com.galravan.flightcenter.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View which takes a GraphSource and displays it.
 */
public class GraphView extends View {
  private GraphRenderer renderer;

  // Called when a graph is inflated from XML layout.
  public GraphView(Context context, AttributeSet attrs) {
    super(context, attrs);

    renderer = new GraphRenderer();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Renders into an offscreen bitmap the size of the view, so it is rebuilt only when the size
    // changes.
    if (renderer.prepareGraph(getWidth(), getHeight())) {
      canvas.drawBitmap(renderer.getBitmap(), 0, 0, null);
    }
  }

  public void setGraphSource(GraphSource source) {
    renderer.setGraphSource(source);
    // Safe to call from any thread because it posts the invalidate rather than redrawing
    // immediately.
    postInvalidate();
  }
}
