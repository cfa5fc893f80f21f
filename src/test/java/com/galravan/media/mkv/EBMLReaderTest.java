/*
 * Builds a small Matroska stream in memory from hand-encoded EBML elements and checks that
 * EBMLReader, looking names up through MatroskaElements, walks it. The walk skips the EBML header,
 * descends into Segment and reports Duration, TimestampScale and DefaultDuration with their values
 * and path. One reader and one Offset are passed to every call, so position and nesting level
 * carry from each read to the next. Further cases read zero-length elements through an 8-byte
 * buffer, and expect exact exception classes for an unexpected element and for a stream that ends
 * after an ID.
 */
package com.galravan.media.mkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HexFormat;

import org.junit.Test;

/**
 * The metadata the media list reads from an MKV file, from a tiny file built here.
 */
public class EBMLReaderTest {
    /** An element: its hex id, a one-byte size and its content. */
    private static byte[] element(String id, byte[]... content) {
        // Joins the content parts first, because the size byte written before them must hold their
        // total length.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] c : content) {
            out.writeBytes(c);
        }
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        element.writeBytes(HexFormat.of().parseHex(id));
        // Setting 0x80 marks a one-byte EBML size whose low seven bits carry the length, so
        // content must stay at most 126 bytes; 127 would give 0xFF, the reserved all-ones value.
        element.write(0x80 | out.size());
        element.writeBytes(out.toByteArray());
        return element.toByteArray();
    }

    private static InputStream mkv() {
        // TimestampScale is the three big-endian bytes 0F 42 40, which is 15 × 65536 + 16960 =
        // 1000000; Duration is a four-byte float of 5000.
        byte[] info = element("1549A966", element("2AD7B1", ByteBuffer.allocate(3).put((byte) 0x0F).putShort((short) 0x4240).array()),
                element("4489", ByteBuffer.allocate(4).putFloat(5000f).array()));
        // The TrackEntry holds TrackNumber 1, then DefaultDuration 33366667 as four bytes, which
        // makes DefaultDuration the last element in the stream.
        byte[] tracks = element("1654AE6B", element("AE", element("D7", new byte[] {1}),
                element("23E383", ByteBuffer.allocate(4).putInt(33366667).array())));
        // The elements fill 58 of the 100 bytes (16 for the header, 42 for Segment); the loop
        // below stops before reaching the zero padding.
        return new ByteArrayInputStream(ByteBuffer.allocate(100)
                .put(element("1A45DFA3", element("4282", "matroska".getBytes()))).put(element("18538067", info, tracks)).array());
    }

    @Test
    public void mkvMetadataRead() {
        InputStream in = mkv();
        Offset offset = new Offset();
        EBMLReader reader = new EBMLReader(EBMLReader.ReadStrategy.READ_EXCEPT_BINARY);
        // Skipping the header's content leaves the stream at the Segment ID.
        reader.expectElement("EBML", MatroskaElements::lookupElement, in, offset).skip(in);
        // Segment is not skipped, so its children come next and the reader stays one level inside
        // it.
        reader.expectElement("Segment", MatroskaElements::lookupElement, in, offset);
        double duration = 0;
        long scale = 0, frame = 0;
        // Only a DefaultDuration ends the loop; it is the final element, so a value of zero there
        // would send the reader into the padding.
        while (frame == 0) {
            Element element = reader.nextElement(MatroskaElements::lookupElement, in, offset);
            // Duration is the only float element here, so its type alone identifies it.
            if (element instanceof FloatElement) {
                duration = ((FloatElement) element).getValue();
            } else if (element.getName().equals("TimestampScale")) {
                scale = ((UnsignedIntegerElement) element).getValue();
            } else if (element.getName().equals("DefaultDuration")) {
                frame = ((UnsignedIntegerElement) element).getValue();
                // The path lists every master element that encloses DefaultDuration.
                assertEquals("/Segment/Tracks/TrackEntry", element.getPath());
            }
        }
        assertEquals(5000.0, duration, 0);
        assertEquals(1000000, scale);
        assertEquals(33366667, frame);
        // Every master element has been read to its end.
        assertEquals(0, reader.getLevel());
    }

    @Test
    public void emptyElementsReadThroughSmallBuffer() {
        // An empty title, duration and track number are legal; the 8-byte buffer makes one skip of
        // the EBML header pass only the bytes it holds.
        byte[] file = ByteBuffer.allocate(48).put(element("1A45DFA3", element("4282", "matroska".getBytes())))
                .put(element("18538067", element("1549A966", element("7BA9"), element("4489")),
                        element("1654AE6B", element("AE", element("D7"))))).array();
        // The header's 11 content bytes exceed the 8-byte buffer, so the skip cannot pass the
        // whole header in one call.
        InputStream in = new BufferedInputStream(new ByteArrayInputStream(file), 8);
        Offset offset = new Offset();
        EBMLReader reader = new EBMLReader(EBMLReader.ReadStrategy.READ_EXCEPT_BINARY);
        reader.expectElement("EBML", MatroskaElements::lookupElement, in, offset).skip(in);
        reader.expectElement("Segment", MatroskaElements::lookupElement, in, offset);
        reader.expectElement("Info", MatroskaElements::lookupElement, in, offset);
        // A zero-size UTF-8 element reads as the empty string, and a zero-size float as 0.
        assertEquals("", ((Utf8Element) reader.expectElement("Title", MatroskaElements::lookupElement, in, offset)).getValue());
        assertEquals(0, ((FloatElement) reader.expectElement("Duration", MatroskaElements::lookupElement, in, offset)).getValue(), 0);
        reader.expectElement("Tracks", MatroskaElements::lookupElement, in, offset);
        reader.expectElement("TrackEntry", MatroskaElements::lookupElement, in, offset);
        assertEquals(0, ((UnsignedIntegerElement) reader.expectElement("TrackNumber", MatroskaElements::lookupElement, in, offset)).getValue());
        // TrackNumber ends TrackEntry, Tracks and Segment at the same byte, so all three close
        // together and the level drops back to 0.
        assertEquals(0, reader.getLevel());
    }

    @Test
    public void unexpectedElementRefused() {
        try {
            // The stream opens with the EBML header, so expecting Segment fails; comparing exact
            // classes rules out subclasses such as EOFException.
            new EBMLReader(EBMLReader.ReadStrategy.READ_ALL).expectElement("Segment", MatroskaElements::lookupElement, mkv(), new Offset());
            fail();
        } catch (Exception e) {
            assertEquals(IOException.class, e.getClass());
        }
        // A stream that ends right after an element ID has no size to read.
        try {
            // The four ID bytes parse, then the size read runs out of input.
            new EBMLReader(EBMLReader.ReadStrategy.READ_ALL).nextElement(MatroskaElements::lookupElement,
                    new ByteArrayInputStream(HexFormat.of().parseHex("1A45DFA3")), new Offset());
            fail();
        } catch (Exception e) {
            assertEquals(EOFException.class, e.getClass());
        }
    }
}
