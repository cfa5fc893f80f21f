/*
 * Parses a binary flight log from an input stream in stages that must run in order: a fixed header
 * and flag block, then a definitions section of format, information and parameter messages, then a
 * data section where subscription messages bind numeric IDs to formats and data messages are
 * decoded through those formats. Each message starts with a 3-byte header read through Message,
 * and multi-byte numbers are little-endian, so each DataInputStream read is byte-reversed. The
 * formats, the subscriptions and the ID lookup array are shared state that the data section
 * depends on. Decoded values go to an optional ValueListener, which is reset before and published
 * after each data message.
 */
package com.galravan.uav.data.px4;

import com.galravan.uav.data.DataUtils;
import com.galravan.uav.data.StreamException;
import com.galravan.uav.data.StreamSubject;
import com.galravan.uav.data.stream.ValueListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the PX4 ULog format from a Yuneec h520 autopilot log.
 */
public class Px4StreamParser {
  public final static String PX4_FILE_SUFFIX = ".ulg";
  /**
   * Expected leading bytes; readHeader compares them one at a time and throws a HEADER
   * StreamException at the first mismatch.
   */
  public final static byte[] MAGIC = new byte[] { 'U', 'L', 'o', 'g', 0x01, 0x12, 0x35 };
  public final static byte VERSION = 0x01;
  /**
   * Matches the date part of a log file name, for example '2019-2-4-20-59-32' parses as 4 February
   * 2019, 20:59:32 in the default time zone.
   */
  public final static DateFormat logDateFormat = new SimpleDateFormat("yyyy-M-d-HH-mm-ss");

  /**
   * Number of 8-byte offsets read from the flags message.
   */
  private final static int APPEND_OFFSET_SIZE = 3;

  private final static int COMPATIBLE_FLAG_LENGTH = 8;
  private final static int INCOMPATIBLE_FLAG_LENGTH = 8;

  /**
   * Holds the 3-byte header of a message; readDataSection reuses one instance and refills it
   * through read for each next header.
   */
  class Message {
    /**
     * 2 bytes, little-endian, defines the length of the complete message excluding the 3 bytes of this
     * header, in Bytes.
     */
    int length;
    /**
     * 1 byte, type of message ('I', 'A', ...)
     */
    char type;

    /**
     * Reads a header eagerly, so an end of stream here escapes as EOFException, unlike read, which
     * reports it as the normal end.
     */
    public Message(DataInputStream reader) {
      try {
        // DataInputStream reads big-endian, so the bytes are swapped. The length is unsigned, so
        // the sign extension of the short is masked off.
        length = (Short.reverseBytes(reader.readShort())) & 0xFFFF;
        type = (char) (reader.readByte());
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

    /** Reads the next message header, returning false at the end of the stream */
    public boolean read(DataInputStream reader) {
      try {
        // The inner catch turns end of stream into false, which stops readDataSection's loop; any
        // other failure reaches the outer catch and is rethrown.
        try {
          length = (Short.reverseBytes(reader.readShort())) & 0xFFFF;
          type = (char) (reader.readByte());
          return true;
        } catch (EOFException e) {
          return false;
        }
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

    @Override public String toString() {
      return "Msg '" + type + "' : " + length;
    }
  }

  /**
   * Information values keyed by the name that follows the type in each key string.
   */
  private Map<String, String> information = new HashMap<>();
  /**
   * Message formats keyed by name; readSubscription resolves a subscription's format here, so
   * formats must arrive before the subscriptions that use them.
   */
  private Map<String, Format> formats = new HashMap<>();
  /**
   * Parameter values, held as Float or Integer according to the declared type.
   */
  private Map<String, Number> parameter = new HashMap<>();
  /**
   * Subscriptions in arrival order; createSubLookup builds subLookup from them.
   */
  private List<Subscription> subscriptions = new ArrayList<>();

  private byte[] compatibleFlags;
  private byte[] incompatibleFlags;
  private long[] appendOffsets;

  /**
   * Highest subscription ID accepted so far; it sizes subLookup.
   */
  private int maxMsgId = 0;
  /**
   * Index from message ID to subscription for readData; set to null whenever a subscription is
   * added and rebuilt lazily by the next data message.
   */
  private Subscription[] subLookup;
  private long timestamp;

  private ValueListener listener;

  /**
   * Sizing the array at maxMsgId + 1 makes every ID from 0 to maxMsgId fit; a later subscription
   * with an ID already used overwrites the earlier one.
   */
  private void createSubLookup() {
    subLookup = new Subscription[maxMsgId + 1];
    for (Subscription sub : subscriptions) {
      subLookup[sub.msgId] = sub;
    }
  }

  /**
   * We expect files like....
   *   h520_log_2019-2-4-20-59-32.ulg
   */
  public static Date getDateForFilename(String name) {
    try {
      if (name.endsWith(PX4_FILE_SUFFIX)) {
        if (name.startsWith("h520_log")) {
          // For 'h520_log_2019-2-4-20-59-32.ulg' start is the last underscore and end the dot,
          // giving '2019-2-4-20-59-32'; other names return null, and a parse failure escapes as
          // ParseException.
          int end = name.lastIndexOf('.');
          int start = name.lastIndexOf('_');
          return logDateFormat.parse(name.substring(start + 1, end));
        }
      }
      return null;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public long getTimestamp() {
    return timestamp;
  }

  private void log(String txt) {

  }

  /**
   * readDefinitions returns the first 'A' or 'L' header with its body still unread, and
   * readDataSection handles that message before reading any further header. The stream is closed
   * when parsing ends or fails.
   */
  public void readStream(InputStream inputStream) {
    try {
      try (DataInputStream reader = new DataInputStream(inputStream)) {
        readHeader(reader);
        Message m = readDefinitions(reader);
        readDataSection(m, reader);
      }

      for (Map.Entry<String, String> info : information.entrySet()) {
        log("Information: " + info.getKey() + " = " + info.getValue());
      }

      // Float parameters are logged in decimal and others in hex, for example 42 as 0x2a.
      for (Map.Entry<String, Number> param : parameter.entrySet()) {
        log("Parameter: " + param.getKey() + " = "
            + (param.getValue() instanceof Float ? param.getValue().toString() : "0x" + Integer.toHexString(param.getValue().intValue())));
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Expects the magic bytes, one version byte, an 8-byte little-endian timestamp and then a
   * message of type 'B'.
   */
  private void readHeader(DataInputStream reader) {
    try {
      // Check the magic
      for (int i = 0; i < MAGIC.length; i++) {
        byte b = reader.readByte();
        if (b != MAGIC[i]) {
          throw new StreamException(StreamSubject.HEADER, "Unexpected header value, wanted " + DataUtils.toByte(MAGIC[i])
              + " got " + DataUtils.toByte(b));
        }
      }
      byte version = reader.readByte();
      if (version != VERSION) {
        throw new StreamException(StreamSubject.HEADER, "Unexpected version, wanted " + VERSION + " got " + version);
      }

      // Read the timestamp
      timestamp = Long.reverseBytes(reader.readLong());
      log("Timestamp is " + DataUtils.toHex(timestamp, 8));

      // Check we have a flag bits section.
      Message flagsMsg = new Message(reader);
      if (flagsMsg.type != 'B') {
        throw new StreamException(StreamSubject.FLAGS, "Expected bitset message, got " + flagsMsg.type);
      }
      readFlags(flagsMsg, reader);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Reads 8 compatible flag bytes, 8 incompatible flag bytes and three 8-byte offsets, 40 bytes in
   * all, then reads and discards any bytes left in the message body.
   */
  private void readFlags(Message m, DataInputStream reader) {
    try {
      compatibleFlags = new byte[COMPATIBLE_FLAG_LENGTH];
      for (int i = 0; i < compatibleFlags.length; i++) {
        compatibleFlags[i] = reader.readByte();
      }
      incompatibleFlags = new byte[INCOMPATIBLE_FLAG_LENGTH];
      for (int i = 0; i < incompatibleFlags.length; i++) {
        incompatibleFlags[i] = reader.readByte();
      }
      appendOffsets = new long[APPEND_OFFSET_SIZE];
      for (int i = 0; i < appendOffsets.length; i++) {
        appendOffsets[i] = Long.reverseBytes(reader.readLong());
      }
      // Skip the rest
      int lenLeft = m.length - (COMPATIBLE_FLAG_LENGTH + INCOMPATIBLE_FLAG_LENGTH + (appendOffsets.length * 8));
      for (int i = 0; i < lenLeft; i++) {
        reader.readByte();
      }
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The body is a one-byte key length, a key made of a type definition, one separator character
   * and a name, and then a value that Atom reads according to that type.
   */
  private void readInformation(Message m, DataInputStream reader) {
    try {
      int l = reader.readByte() & 0xFF;
      char[] keyValPair = new char[l];
      for (int c = 0; c < keyValPair.length; c++) {
        keyValPair[c] = (char) reader.readByte();
      }
      String def = new String(keyValPair);
      Atom atom = new Atom(def);
      String name = def.substring(atom.getDefn().length() + 1);
      information.put(name, atom.getAsString(reader));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private void readParameter(Message m, DataInputStream reader) {
    try {
      int l = reader.readByte() & 0xFF;
      char[] keyValPair = new char[l];
      for (int c = 0; c < keyValPair.length; c++) {
        keyValPair[c] = (char) reader.readByte();
      }
      String def = new String(keyValPair);
      Atom atom = new Atom(def);
      String name = def.substring(atom.getDefn().length() + 1);
      // Only float and 32-bit int parameters are accepted; any other type ends parsing with
      // IllegalArgumentException.
      if (DataType.FLOAT.getDesc().equals(atom.getDefn())) {
        parameter.put(name, Atom.readFloat(reader));
      } else if (DataType.INT_32.getDesc().equals(atom.getDefn())) {
        parameter.put(name, Atom.readInt(reader));
      } else {
        throw new IllegalArgumentException("Parameters do not support this type " + name + " : " + atom.getDefn());
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Consumes format, information and parameter messages and skips all other types until it meets
   * an 'A' or 'L' header. Reaching the end of the stream first raises EOFException from the
   * Message constructor.
   */
  private Message readDefinitions(DataInputStream reader) {
    while (true) {
      Message m = new Message(reader);

      switch (m.type) {
        case 'F':
          readFormat(m, reader);
          break;
        case 'A':
          return m;
        case 'I':
          readInformation(m, reader);
          break;
        case 'L':
          return m;
        case 'P':
          readParameter(m, reader);
          break;
        default:
          log("Skipping message " + m);
          skipUnknown(m, reader);
          break;
      }
    }
  }

  /**
   * Subscriptions can appear between data messages, so they are handled here too; the loop ends
   * when Message.read meets the end of the stream.
   */
  private void readDataSection(Message m, DataInputStream reader) {
    do {
      switch (m.type) {
        case 'A':
          readSubscription(m, reader);
          break;
        case 'D':
          readData(m, reader);
          break;
        case 'L':
          readLog(m, reader);
          break;
        default:
          skipUnknown(m, reader);
          break;
      }
    } while (m.read(reader));
  }

  private void readLog(Message m, DataInputStream reader) {
    try {
      int level = reader.readUnsignedByte();
      long epoch = Long.reverseBytes(reader.readLong());
      // The level byte and the 8-byte timestamp take 9 bytes, so the text fills the rest of the
      // body; the timestamp is logged as seconds.
      String desc = readString(m.length - 9, reader);
      log("Log message " + new Date(epoch*1000) + ": " + (char) level + " " + desc);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * We notify the value listener on a data reception event
   */
  private void readData(Message m, DataInputStream reader) {
    try {
      if (subLookup == null) {
        createSubLookup();
      }
      // The body starts with a 2-byte ID, which is why the fields get m.length - 2 bytes.
      int msgId = 0xFFFF & Short.reverseBytes(reader.readShort());

      if (msgId >= subLookup.length || subLookup[msgId] == null) {
        throw new IllegalArgumentException("No subscription matching data message ID " + msgId);
      }
      Subscription subscription = subLookup[msgId];

      // The listener will collate this data to get a new values event.
      if (listener != null) {
        listener.reset();
      }

      // Parse the data fields.
      int result = subscription.format.readData(subscription.name, reader, m.length - 2, formats, listener);

      // Mark the listener as complete
      if (listener != null) {
        listener.publish();
      }

      // A positive result is taken as a count of bytes the format left unread, and skipping them
      // keeps the next header read aligned.
      if (result > 0) {
        log("Data has unparsed bytes " + result + " for " + subscription.name);
        reader.skipBytes(result);
      }
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The body is a one-byte multi ID, a 2-byte message ID and then the format name filling length -
   * 3 bytes. An ID may exceed the highest so far by at most one: with maxMsgId 4, ID 5 raises it,
   * IDs 0 to 4 leave it, and ID 6 fails.
   */
  private void readSubscription(Message m, DataInputStream reader) {
    try {
      int multiId = reader.readUnsignedByte();
      int msgId = Short.reverseBytes(reader.readShort()) & 0xFFFF;
      if (msgId > (maxMsgId + 1)) {
        throw new IllegalStateException("Subscription ID increased by more than one. Was " + maxMsgId + ", requested " + msgId);
      } else if (msgId > maxMsgId) {
        maxMsgId = msgId;
      }
      String name = readString(m.length - 3, reader);
      Format f = formats.get(name);
      if (f == null) {
        throw new IllegalArgumentException("No format definition matching subscription " + name);
      }
      Subscription s = new Subscription(msgId, multiId, f);
      subscriptions.add(s);
      // Dropping the lookup makes the next data message rebuild it with this subscription
      // included.
      subLookup = null;
      log("Subscription: " + name + ": " + msgId + "." + multiId);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Each byte becomes one char from 0 to 255, so bytes are read as Latin-1 and not decoded as
   * UTF-8.
   */
  public String readString (int length, DataInputStream reader) {
    try {
      char[] chrs = new char[length];
      for (int c = 0; c < length; c++) {
        chrs[c] = (char) reader.readUnsignedByte();
      }
      return new String(chrs);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The body reads 'name:field;field;...'. Fields that DataType.forType recognises become atoms.
   * Any other field is split at '[' and ' ', for example 'abc[3] v' adds 'abc' and 'v' with length
   * 3.
   */
  private void readFormat(Message m, DataInputStream reader) {
    try {
      char[] chrs = new char[m.length];
      for (int c = 0; c < chrs.length; c++) {
        chrs[c] = (char) reader.readByte();
      }

      String s = new String(chrs);
      int colon = s.indexOf(':');
      if (colon < 0) {
        throw new IllegalArgumentException("Missing colon in field definition " + s);
      }
      if (colon == s.length() - 1) {
        throw new IllegalArgumentException("No spec after field name " + s);
      }
      String name = s.substring(0, colon);
      String[] fields = s.substring(colon + 1).split(";");

      Format f = new Format(name, fields.length);
      for (int f_idx = 0; f_idx < fields.length; f_idx++) {
        if (DataType.forType(fields[f_idx]) != null) {
          Atom atom = new Atom(fields[f_idx]);
          f.addAtom(f_idx, atom, fields[f_idx].substring(atom.getDefn().length() + 1));

        } else {
          // When there is no space, space is -1, so substring(space + 1) yields the whole field.
          int space = fields[f_idx].indexOf(' ');
          int digit = fields[f_idx].indexOf('[');
          if (digit > 0) {
            int endDigit = fields[f_idx].indexOf(']');
            if (endDigit < digit) {
              throw new IllegalArgumentException("Cannot decode array size in field definition " + fields[f_idx]);
            }
            int arrayLen = Integer.parseInt(fields[f_idx].substring(digit + 1, endDigit));
            String arrayName = fields[f_idx].substring(0, digit);
            f.addField(f_idx, arrayName, fields[f_idx].substring(space + 1), arrayLen);
          } else {
            String fieldName = fields[f_idx].substring(0, space);
            f.addField(f_idx, fieldName, fields[f_idx].substring(space + 1));
          }
        }
      }

      log(">>> " + f);
      formats.put(name, f);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Reading exactly m.length bytes leaves the stream at the next header.
   */
  private void skipUnknown(Message m, DataInputStream reader) {
    try {
      for (int idx = 0; idx < m.length; idx++) {
        reader.readByte();
      }
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Binds a message ID to a format. A non-zero multi ID is appended to the name, so format 'x'
   * with multiId 2 is named 'x_2'; that name is what Format.readData receives.
   */
  private class Subscription {
    int msgId;
    int multiId;
    Format format;
    String name;

    public Subscription(int msgId, int multiId, Format format) {
      this.msgId = msgId;
      this.multiId = multiId;
      this.format = format;
      if (multiId == 0) {
        this.name = format.getName();
      } else {
        this.name = format.getName() + "_" + multiId;
      }
    }
  }

  /**
   * Must be set before readStream for values to be delivered; with null, data messages are parsed
   * but no values are delivered.
   */
  public void setValueListener(ValueListener listener) {
    this.listener = listener;
  }

  /**
   * The generic cast throws any Throwable, including checked ones, without wrapping it; the method
   * never returns, and callers write 'throw rethrow(t)' so that the compiler sees the branch end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
