package com.galravan.flightcenter.graphs;

/**
 * A GraphSampler is used to drive the data that is rendered onto the graph.
 */
public interface GraphSampler {
  /**
   * GraphSampler::valueAtPoint returns the Y-axis value for the given point along the X-Axis.
   * @param point Which point along the X axis we want.
   * @param hint Takes an in/out hint which specifies information about the sample currently
   *             being calculated such as colour and changing colour.
   * @return The Y-axis value for the given point.
   */
  float valueAtPoint(int point, GraphHint hint);
}
