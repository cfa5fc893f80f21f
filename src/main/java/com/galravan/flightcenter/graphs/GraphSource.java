package com.galravan.flightcenter.graphs;

/**
 * The GraphSource controls the graph being rendered and tells the
 * GraphRenderer where to get the values and how to draw the graph.
 *
 * A GraphSource is used to specify where the values come from, whether this
 * switches between samples and how to draw the graph.
 */
public class GraphSource {
  private GraphSampler sampler;
  /**
   * Colours are ARGB ints with full alpha.
   */
  private int backgroundColour = 0xff303030;
  private int defaultLineColour = 0xffd0d0d0;
  private int axisColour = 0xff909090;
  private float minimum;
  private float maximum;
  private int samples;
  private GraphType graphType = GraphType.BAR;
  private GraphSampleType sampleType = GraphSampleType.AVERAGE;
  /**
   * Float.MAX_VALUE is the sentinel for no horizontal axis; see hasXAxis.
   */
  private float xAxis = Float.MAX_VALUE;
  /**
   * Zero means the axis is drawn without ticks.
   */
  private long samplesPerTick = 0;
  private int tickHeight;
  private VerticalAxis verticalAxis;

  public GraphSource asInvertedBar() {
    graphType = GraphType.INVERT;
    return this;
  }
  public GraphSource asLineGraph() {
    graphType = GraphType.LINE;
    return this;
  }

  public int getAxisColour() {
    return axisColour;
  }

  public int getBackgroundColour() {
    return backgroundColour;
  }

  public int getDefaultLineColour() {
    return defaultLineColour;
  }

  public GraphType getGraphType() {
    return graphType;
  }

  public float getMaximum() {
    return maximum;
  }

  public float getMinimum() {
    return minimum;
  }

  public GraphSampleType getSampleType() {
    return sampleType;
  }

  public GraphSampler getSampler() {
    return sampler;
  }

  public int getSamples() {
    return samples;
  }

  public long getSamplesPerTick() {
    return samplesPerTick;
  }

  public int getTickHeight() {
    return tickHeight;
  }

  public VerticalAxis getVerticalAxis() {
    return verticalAxis;
  }

  public float getxAxis() {
    return xAxis;
  }

  public boolean hasXAxis() {
    return xAxis != Float.MAX_VALUE;
  }

  public GraphSource withBackgroundColour(int backgroundColour) {
    this.backgroundColour = backgroundColour;
    return this;
  }

  public GraphSource withDefaultLineColour(int lineColour) {
    this.defaultLineColour = lineColour;
    return this;
  }


  /**
   * samples is the total count along X; the renderer spreads it across the width and uses min and
   * max for scaling and clamping.
   */
  public GraphSource withRange(float minimum, float maximum, int samples) {
    this.minimum = minimum;
    this.maximum = maximum;
    this.samples = samples;
    return this;
  }

  public GraphSource withSampleType(GraphSampleType sampleType) {
    this.sampleType = sampleType;
    return this;
  }

  public GraphSource withSampler(GraphSampler sampler) {
    this.sampler = sampler;
    return this;
  }

  /**
   * Adds ticks on the X axis.
   */
  public GraphSource withTicks(long samplesPerTick, int pixels) {
    this.samplesPerTick = samplesPerTick;
    this.tickHeight = pixels;

    return this;
  }

  public GraphSource withVerticalAxis(VerticalAxis verticalAxis) {
    this.verticalAxis = verticalAxis;
    return this;
  }

  /**
   * Draws the horizontal axis in the graph at the level specified. Note that this
   * is in the Y-axis direction so you need to figure out the units according to
   * the graph axis.
   */
  public GraphSource withXAxisAt(float y) {
    this.xAxis = y;

    return this;
  }
}
