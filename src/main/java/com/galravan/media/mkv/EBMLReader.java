/*
 * Streaming reader for EBML, the variable-length binary format used by Matroska: each nextElement
 * call parses one element header, builds the element through an ElementSource lookup and, by
 * strategy, reads or skips its payload. Open master elements form a stack through currentMaster
 * and the parent links, with level and path tracking depth and names. Each master's remaining byte
 * count falls by every child's total size, and at zero the reader pops back to the parent. Calls
 * must follow stream order, since each one assumes the stream sits at the next header.
 */
package com.galravan.media.mkv;

import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class EBMLReader {
  /**
   * Depth of open master elements; 0 at top level.
   */
  private int level = 0;
  /**
   * Slash-joined names of the open masters; null before the first master, and an empty string once
   * the last top-level master closes.
   */
  private String path = null;
  private final ReadStrategy readStrategy;

  /**
   * NONE reads no payloads; READ_EXCEPT_BINARY reads every payload except BinaryElement ones,
   * which are then skipped on the next call.
   */
  public enum ReadStrategy{
    READ_ALL,
    READ_EXCEPT_BINARY,
    NONE
  }

  private MasterElement currentMaster;
  private Element lastElement;

  public EBMLReader(ReadStrategy readStrategy) {
    this.readStrategy = readStrategy;
  }

  /**
   * Returns 1 plus the number of leading zero bits, from 1 to 8; e.g. 0x81 gives 1 and 0x1A gives
   * 4. Shifting the signed byte fills ones in from the left, but because the higher bits already
   * tested zero, each step still tests only the next bit, and a nonzero byte always stops the
   * loop.
   */
  public static int getEBMLCodeLength(byte firstByte) {
    if (firstByte == 0)
      throw new IllegalArgumentException("EBML Code byte is zero");

    byte codeDescriptor = (byte) 0x80;
    int codeLength = 1;

    while (codeDescriptor != 0) {
      if ((firstByte & codeDescriptor) != 0)
        break;
      else {
        codeDescriptor >>= 1;
        codeLength++;
      }
    }
    return codeLength;
  }
  /**
   * Appends codeLength - 1 further bytes big-endian below firstBytes and advances offset once per
   * byte; a short stream throws EOFException, which SneakyThrows passes on unchecked.
   */
  @SneakyThrows
  private static long getValue(InputStream inputStream, Offset offset, int codeLength, long firstBytes) {
    long value = firstBytes;
    for (int i = 1; i < codeLength; i++) {
      int inputByte = inputStream.read();
      if (inputByte < 0)
        throw new EOFException();
      value |= ((inputByte & 0xFFL) << ((codeLength - i - 1) * 8));
      offset.inc();
    }
    return value;
  }

  /**
   * Reads an element ID and keeps the length marker bits as part of the value; e.g. the bytes 0x42
   * 0x86 give 0x4286.
   */
  @SneakyThrows
  public static long parseEBMLCode(InputStream inputStream, Offset offset) {
    int firstByte;
    firstByte = inputStream.read();
    if (firstByte < 0)
      throw new EOFException();
    offset.inc();

    int elementCodeLength = getEBMLCodeLength((byte)firstByte);
    return getValue(inputStream, offset, elementCodeLength, firstByte << (elementCodeLength - 1) * 8);
  }

  /**
   * Reads an element size with the marker bits removed; e.g. 0x82 gives 2, and 0x40 0x05 gives 5.
   */
  @SneakyThrows
  public static long parseEBMLSize(InputStream inputStream, Offset offset) {
    int inputByte = inputStream.read();
    if (inputByte < 0)
      throw new EOFException();
    byte firstByte = (byte)inputByte;
    offset.inc();

    int elementLength = getEBMLCodeLength(firstByte);

    // Clear the EBML Marker bits from the first byte. For parsing numbers to values we don't need them
    byte mask = (byte) (0xFF >> elementLength);
    byte newFirstByte = (byte) (firstByte & mask);

    // The mask clears at least the top bit, so widening newFirstByte to long never sign-extends.
    return getValue(inputStream, offset, elementLength, (long) newFirstByte << ((elementLength - 1) * 8));
  }

  /**
   * Consumes the next element whatever its name, then throws IOException if it is not the one
   * expected.
   */
  @SneakyThrows
  public Element expectElement(String elementName, Element.ElementSource elementSource, InputStream inputStream, Offset offset) {
    Element element = nextElement(elementSource, inputStream, offset);
    if (!element.getName().equals(elementName))
      throw new IOException("Unexpected element. Was expecting " + elementName + ". got " + element.getName());
    return element;
  }

  public int getLevel() {
    return level;
  }

  public String getPath() {
    return path;
  }

  public Element nextElement(Element.ElementSource elementSource, InputStream inputStream, Offset offset) {
    // A leaf that the strategy left unread is skipped so the stream reaches the next header;
    // masters are not skipped, because their children follow in the stream.
    if (lastElement != null && !lastElement.hasRead()) {
      if (!(lastElement instanceof MasterElement))
        lastElement.skip(inputStream);
    }

    //Move up to the parent while the current master element has been read completely
    while (currentMaster != null && currentMaster.readFully()) {
      path = path.substring(0, path.lastIndexOf("/"));
      currentMaster = (MasterElement) currentMaster.getParent();
      level--;
    }
    // Counting from zero here makes the new element's headerSize cover just its own ID and size
    // bytes.
    offset.reset();
    long code = parseEBMLCode(inputStream, offset);
    Element.Ref ref = elementSource.lookupElement(code);

    // Unknown codes still get a generic element named by the hex code, so its size is parsed and
    // its payload can be skipped on the next call.
    if (ref == null) {
      System.out.println("Could not parse element with code " + Long.toHexString(code));
      lastElement = new Element(Long.toHexString(code), path, inputStream, offset);
    } else {

      lastElement = ref.getConstructor().create(ref.getName(), path, inputStream, offset);
    }
    lastElement.setParent(currentMaster);
    // Charging the child's header plus payload to the open master is what lets readFully tell when
    // the master ends.
    if (currentMaster != null)
      currentMaster.readRemaining(lastElement.getTotalSize());

    // The path is extended only after the element is built, so a master's own path field holds its
    // parent's path.
    if (lastElement instanceof MasterElement) {
      level++;
      currentMaster = (MasterElement) lastElement;
      if (path == null)
        path = "/" + currentMaster.getName();
      else
        path += "/" + currentMaster.getName();
    } else if (lastElement instanceof BinaryElement) {
      if (this.readStrategy == ReadStrategy.READ_ALL)
        lastElement.readData(inputStream);
    } else if (this.readStrategy != ReadStrategy.NONE) {
      lastElement.readData(inputStream);
    }

    //Move to a parent element if this one has been completed, or master element is empty
    while (currentMaster != null && currentMaster.readFully()) {
      path = path.substring(0, path.lastIndexOf("/"));
      currentMaster = (MasterElement) currentMaster.getParent();
      level--;
    }
    return lastElement;
  }
}
