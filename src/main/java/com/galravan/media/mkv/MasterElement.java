/*
 * Container element whose payload is parsed as child elements; remaining starts at the payload
 * size and falls by each child's total size until readFully reports the end.
 */
package com.galravan.media.mkv;

import java.io.InputStream;

public class MasterElement extends Element {

  private long remaining;

  public MasterElement(String name, String path, InputStream inputStream, Offset offset) {
    super(name, path, inputStream, offset);
    remaining = getSize();
  }

  public boolean readFully() {
    return remaining <= 0;
  }

  public void readRemaining(long length) {
    remaining -= length;
  }

  /**
   * Zeroing remaining after the skip makes readFully report true.
   */
  @Override
  public void skip(InputStream inputStream) {
    super.skip(inputStream);
    remaining = 0;
  }

  /**
   * Left empty so the payload bytes stay in the stream for the children to be read from.
   */
  @Override
  public void readData(InputStream inputStream) {
  }
}
