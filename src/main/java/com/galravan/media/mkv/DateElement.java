/*
 * Element whose payload is a big-endian integer count of nanoseconds, turned into a Date when the
 * payload is read.
 */
package com.galravan.media.mkv;

import java.io.InputStream;
import java.util.Date;

public class DateElement extends Element {
  public static final long MILLENIUM_EPOC = 978307200000L;
  /**
   * Null until readData runs, so it stays null when the reader's strategy skips data.
   */
  private Date date;

  public DateElement(String name, String path, InputStream inputStream, Offset offset) {
    super(name, path, inputStream, offset);
  }

  public Date getValue() {
    return date;
  }

  @Override
  public void readData(InputStream inputStream) {
    super.readData(inputStream);
    // Dividing by 1,000,000 truncates to milliseconds; e.g. 1,500,000 ns becomes 1 ms before
    // MILLENIUM_EPOC is added.
    long value = asBitValue();
    // value is date expressed as nanoseconds after the start of the millennium
    date = new Date (value / 1000000 + MILLENIUM_EPOC);
  }

  @Override
  public String toString() {
    return getName() + ": " + date;
  }
}
