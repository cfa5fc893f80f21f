/*
 * Element for binary payloads; the reader loads its bytes only under READ_ALL and otherwise skips
 * them.
 */
package com.galravan.media.mkv;

import java.io.InputStream;

public class BinaryElement extends Element {
  public BinaryElement(String name, String path, InputStream inputStream, Offset offset) {
    super(name, path, inputStream, offset);
  }
  @Override
  public String toString() {
    return getName() + "  Binary (" + getSize() + ")";
  }
}
