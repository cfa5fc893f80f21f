/*
 * Base EBML element: the constructor reads the size field right after the ID and records the
 * header length. The payload is then loaded by readData or passed by skip, or, for masters, left
 * in the stream for the children. Subclasses decode data after calling readData, and the read
 * counter lets the reader tell whether a payload still needs skipping.
 */
package com.galravan.media.mkv;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Element <T extends Element>{
  private final String name;
  private final String path;
  private final long size;
  /**
   * Bytes of ID plus size field, taken from the Offset count that the reader resets before each
   * ID.
   */
  private final long headerSize;

  /**
   * Payload bytes, null until readData runs; package-private so the subclasses here can decode
   * them.
   */
  byte[] data;

  /**
   * Payload bytes consumed so far; hasRead is true once this equals size, which for a zero-size
   * element holds from the start.
   */
  private long read;
  private Element parent;

  public Element(String name, String path, InputStream inputStream, Offset offset) {
    this.name = name;
    this.path = path;
    size = EBMLReader.parseEBMLSize(inputStream, offset);
    headerSize = offset.get();
  }

  /**
   * Big-endian unsigned value of the payload; e.g. {0x01, 0x02} gives 258 and an empty payload
   * gives 0. Call only after readData, since data is null before it.
   */
  protected long asBitValue() {
    long result = 0;
    for (int i = 0; i < data.length; i++) {
      result |= (data[i] & 0xFFL) << ((data.length - i - 1) * 8);
    }
    return result;
  }

  public long getHeaderSize() {
    return headerSize;
  }

  public String getName() {
    return name;
  }

  public Element getParent() {
    return parent;
  }
  public String getPath() {
    return path;
  }

  public long getSize() {
    return size;
  }

  /**
   * Header plus payload, the amount a parent master is charged for this child.
   */
  public long getTotalSize() {
    return size + headerSize;
  }
  public boolean hasRead() {
    return size == read;
  }

  @SneakyThrows
  public void readData(InputStream inputStream) {
    // Negative sizes, and sizes too large for an array, are rejected before any bytes are read. An
    // empty payload is legal and reads as no bytes.
    if (size < 0 || size > Integer.MAX_VALUE)
      throw new IOException("Element has invalid size " + size);
    data = readBytes(inputStream, (int) size);
    read = data.length;
    if (read != size)
      throw new IOException("Failed to read sufficient data in element, expected " + size + ", got " + read);
  }

  /**
   * Copies in chunks of at most 8192 bytes and stops early at the end of the stream, so the result
   * may be shorter than length; readData checks for that.
   */
  private static byte[] readBytes(InputStream inputStream, int length) throws IOException {
    byte[] buffer = new byte[Math.min(length, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
    int remaining = length;
    while (remaining > 0) {
      int count = inputStream.read(buffer, 0, Math.min(buffer.length, remaining));
      if (count < 0)
        break;
      out.write(buffer, 0, count);
      remaining -= count;
    }
    return out.toByteArray();
  }

  public void setParent(Element parent) {
    this.parent = parent;
  }

  @SneakyThrows
  public void skip(InputStream inputStream) {
    // InputStream.skip may skip fewer bytes than asked, so it is called until the whole payload is
    // passed; where it skips nothing, one byte is read to tell the end of the stream apart.
    read = 0;
    while (read < size) {
      long skipped = inputStream.skip(size - read);
      if (skipped <= 0 && inputStream.read() < 0)
        break;
      // When skip moved nothing but read consumed a byte, that byte counts as one.
      read += Math.max(skipped, 1);
    }
    if (size != read)
      throw new IOException("Failed to skip " + size + " , got " + read);
  }
  @Override
  public String toString() {
    return "Element: " + name + " (" + headerSize + ") Size: " + size;
  }

  public interface Constructor {
    Element create(String name, String path, InputStream inputStream, Offset offset);
  }

  public interface ElementSource {
    Ref lookupElement(long elementCode);
  }

  /**
   * Table entry binding an element name to the constructor that builds elements of that kind.
   */
  public static class Ref {
    private final String name;
    private final Constructor constructor;
    private final int level;

    public Ref(String name, Constructor constructor, int level) {
      this.name = name;
      this.constructor = constructor;
      this.level = level;
    }

    public Constructor getConstructor() {
      return constructor;
    }
    public String getName() {
      return name;
    }
  }
}
