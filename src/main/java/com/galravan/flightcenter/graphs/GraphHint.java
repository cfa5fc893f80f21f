package com.galravan.flightcenter.graphs;

/**
 * A GraphHint is pushed along with each sample.
 *
 * Specifying a colour will mean that the entire line segment will be drawn with that
 * colour unless a different colour is specified for a subsequent sample.
 *
 */
public class GraphHint {
  private int colour;
  /**
   * Starts true so the first sample counts as a colour change even before any colour is set.
   */
  private boolean changed = true;

  /**
   * Sets the colour that should be used for the colour of the graph until otherwise changed,
   * or the end of the samples are reached.
   *
   * @param colour The colour to use.
   */
  public void setColour(int colour) {
    // OR-ed in, so a change stays flagged until setChanged(false) clears it; setting the same
    // colour again leaves the flag as it was.
    this.changed |= this.colour != colour;
    this.colour = colour;
  }


  public int getColour() {
    return colour;
  }


  public boolean isChanged() {
    return changed;
  }

  /**
   * Sets whether the colour of this sample is different to the last.
   *
   * @param changed Whether the colour has changed or not.
   */
  public void setChanged(boolean changed) {
    this.changed = changed;
  }

}
