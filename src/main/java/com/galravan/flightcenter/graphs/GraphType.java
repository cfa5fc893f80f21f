package com.galravan.flightcenter.graphs;

/**
 * GraphType specifies whether the items drawn against the Y-axis should be drawing
 * as bars or drawn as a line.
 */
public enum GraphType {
  BAR,
  LINE,
  /**
   * INVERT draws bars from the top edge down to the value.
   */
  INVERT
}
