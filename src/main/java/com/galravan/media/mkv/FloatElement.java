/*
 * Element decoding a big-endian IEEE 754 float of 4 or 8 bytes into a double.
 */
package com.galravan.media.mkv;

import java.io.InputStream;

public class FloatElement extends Element {
  /**
   * Stays 0.0 when the reader's strategy skips the payload.
   */
  private double value;

  public FloatElement(String name, String path, InputStream inputStream, Offset offset) {
    super(name, path, inputStream, offset);
  }

  public double getValue() {
    return value;
  }

  @Override
  public void readData(InputStream inputStream) {
    super.readData(inputStream);
    // An empty payload reads as 0; sizes other than 0, 4 or 8 bytes are rejected.
    switch (data.length) {
      case 0:
      case 4: {
        // The int cast keeps the low 32 bits as the float's bit pattern; e.g. 0x3F800000 reads as
        // 1.0.
        value = Float.intBitsToFloat((int) asBitValue());
        break;
      }
      case 8: {
        value = Double.longBitsToDouble(asBitValue());
        break;
      }
      default: throw new IllegalArgumentException("Bit length not supported for float values: " + data.length);

    }
  }


  @Override
  public String toString() {
    return getName() + ": " + value;
  }
}
