package com.galravan.flightcenter.graphs;

/**
 * Specifies whether we want the minimum, maximum or average values.
 *
 * When more data points than pixels are present, we use this information
 * to improve the quality and readability of the resulting graph.
 */
public enum GraphSampleType {
  /**
   * MIN plots the lowest sample in each pixel.
   */
  MIN,
  MAX,
  AVERAGE,
  /**
   * SINGLE reads one sample per pixel and skips the rest.
   */
  SINGLE
}
