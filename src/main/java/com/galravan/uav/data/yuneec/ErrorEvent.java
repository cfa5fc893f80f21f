/*
 * Records one span during which a single error flag was active, holding its start and end as both
 * a millisecond time and a telemetry index. The end fields stay at zero until setEnd or the
 * setters fill them.
 */
package com.galravan.uav.data.yuneec;

import com.galravan.uav.data.Formatter;

public class ErrorEvent {

  private int endIndex;

  private long endTime;

  private ErrorFlag errorFlag;

  private long startTime;

  private int startIndex;

  public ErrorEvent() {
  }

  public int getEndIndex() {
    return endIndex;
  }

  public long getEndTime() {
    return endTime;
  }

  public ErrorFlag getErrorFlag() {
    return errorFlag;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public long getStartTime() {
    return startTime;
  }

  /**
   * Sets end time and index in one call; Flight uses it to close an open event once its flag is no
   * longer active.
   */
  public void setEnd(final long time, final int index) {

    endTime = time;
    endIndex = index;
  }
  public void setEndIndex(final int endIndex) {
    this.endIndex = endIndex;
  }

  public void setEndTime(final long endTime) {
    this.endTime = endTime;
  }

  public void setErrorFlag(final ErrorFlag errorFlag) {
    this.errorFlag = errorFlag;
  }

  public void setStartIndex(final int startIndex) {
    this.startIndex = startIndex;
  }

  public void setStartTime(final long startTime) {
    this.startTime = startTime;
  }

  @Override
  public String toString() {

    // The bracketed duration is endTime minus startTime, e.g. start 1000 and end 4500 print 3500
    // ms through MILLIS.
    return errorFlag + "  " + Formatter.TIME.format(startTime) + " - " + Formatter.TIME.format(endTime) +
      " (" + Formatter.MILLIS.format(endTime - startTime) + ")";
  }

  /**
   * Opens an event; the end stays unset here.
   */
  public ErrorEvent(ErrorFlag errorFlag, long startTime, int startIndex) {
    this.errorFlag = errorFlag;
    this.startTime = startTime;
    this.startIndex = startIndex;
  }
}
