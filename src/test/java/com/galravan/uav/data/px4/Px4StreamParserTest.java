/*
 * Assembles a ULog byte stream in the shared buffer and runs Px4StreamParser over it with a
 * SummaryBuilder attached, then checks the flight in the summary. A stream starts with a 16-byte
 * header, a flag-bits message and format definitions for the three topics; subscriptions and data
 * messages follow. The helpers only append, so calls must follow this order, and data can use only
 * IDs already subscribed. Further cases cover readings before the first position, a format with a
 * nested array, a wrong header byte and a gap in subscription IDs.
 */
package com.galravan.uav.data.px4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galravan.uav.data.StreamException;
import com.galravan.uav.data.yuneec.Flight;
import com.galravan.uav.data.yuneec.Summary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import org.junit.Test;

/**
 * A PX4 ULog, built here message by message, read into a summary.
 */
public class Px4StreamParserTest {
    /**
     * Holds the messages in call order; a test resets it before building a second stream.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void message(char type, byte[] body) {
        // Each message is a two-byte little-endian body length and a one-byte type, followed by
        // the body.
        out.writeBytes(le(3).putShort((short) body.length).put((byte) type).array());
        out.writeBytes(body);
    }

    private void subscribe(int id, String name) {
        // The subscription body is a zero byte, the two-byte ID, then the topic name with no
        // terminator; the message header supplies its length.
        message('A', le(3 + name.length()).put((byte) 0).putShort((short) id).put(name.getBytes()).array());
    }

    private void data(int id, long micros, ByteBuffer fields) {
        // A data body is the two-byte ID, then the eight-byte microsecond timestamp as the
        // format's leading uint64 field, then the remaining fields; hence 2 + 8 = 10 extra bytes.
        message('D', le(10 + fields.capacity()).putShort((short) id).putLong(micros).put(fields.array()).array());
    }

    private void header(int magicByte) {
        // The fifth byte comes from the caller; 0x02 there makes the parser refuse the stream.
        out.writeBytes(new byte[] {'U', 'L', 'o', 'g', (byte) magicByte, 0x12, 0x35, 0x01, 0, 0, 0, 0, 0, 0, 0, 0});
        message('B', new byte[40]);
        // Data for this topic must follow this field order after the timestamp: two doubles and
        // three floats, 28 bytes.
        message('F', "vehicle_global_position:uint64_t timestamp;double lat;double lon;float alt;float yaw;float eph".getBytes());
        message('F', "battery_status:uint64_t timestamp;float voltage_v".getBytes());
        message('F', "input_rc:uint64_t timestamp;int32_t rssi".getBytes());
    }

    private Summary read(String name) {
        Px4StreamParser parser = new Px4StreamParser();
        SummaryBuilder builder = new SummaryBuilder();
        // The builder is attached before readStream so it receives every record; its start date
        // comes from the file name.
        builder.setup(parser, Px4StreamParser.getDateForFilename(name), name);
        parser.readStream(new ByteArrayInputStream(out.toByteArray()));
        return builder.finish();
    }

    @Test
    public void ulogGivesSummary() {
        header(0x01);
        subscribe(0, "vehicle_global_position");
        subscribe(1, "battery_status");
        subscribe(2, "input_rc");
        // First position at 1.0 s, 10 m up, yaw π/2 radians.
        data(0, 1_000_000, le(28).putDouble(51.5).putDouble(-0.12).putFloat(10).putFloat((float) (Math.PI / 2)).putFloat(0.8f));
        data(1, 1_100_000, le(4).putFloat(16.2f));
        data(2, 1_200_000, le(4).putInt(50));
        data(0, 3_000_000, le(28).putDouble(51.5001).putDouble(-0.12).putFloat(20).putFloat((float) (Math.PI / 2)).putFloat(0.8f));

        String name = "h520_log_2023-1-15-14-05-00.ulg";
        Summary summary = read(name);

        Date start = Px4StreamParser.getDateForFilename(name);
        assertEquals(1, summary.getFlightList().size());
        Flight flight = summary.getFlightList().get(0);
        // Nothing is recorded before a battery and an RSSI reading.
        assertEquals(start.getTime() + 1200, flight.getStartTime());
        // The flight starts at the RSSI reading (1200 ms) and ends at the last position (3000 ms):
        // 3000 − 1200 = 1800.
        assertEquals(1800, flight.getDuration());
        // A latitude change of 0.0001° is about 11.1 m.
        assertEquals(11.1, flight.getDistance(), 0.1);
        assertEquals(20, flight.getMaxAltitude(), 1e-6);
        assertEquals(16.2, flight.getStartVoltage(), 1e-6);
        // An input_rc rssi of 50 is reported as an FSK value of -45.
        assertEquals(-45, flight.getMaxFsk());
        // A yaw of π/2 radians becomes a bearing of 90 degrees.
        assertEquals(90, flight.getPath().get(0).getBearing(), 1e-3);
    }

    @Test
    public void recordsBeforeFirstPositionSkipped() {
        header(0x01);
        subscribe(0, "vehicle_global_position");
        subscribe(1, "battery_status");
        subscribe(2, "input_rc");
        // Battery and RSSI arrive at 0.5 s and 0.6 s, before any position, so the flight starts at
        // the first position (1000 ms) and still keeps the 16.2 V reading.
        data(1, 500_000, le(4).putFloat(16.2f));
        data(2, 600_000, le(4).putInt(50));
        data(0, 1_000_000, le(28).putDouble(51.5).putDouble(-0.12).putFloat(10).putFloat(0).putFloat(0.8f));
        data(0, 3_000_000, le(28).putDouble(51.5001).putDouble(-0.12).putFloat(20).putFloat(0).putFloat(0.8f));

        String name = "h520_log_2023-1-15-14-05-00.ulg";
        Flight flight = read(name).getFlightList().get(0);
        assertEquals(Px4StreamParser.getDateForFilename(name).getTime() + 1000, flight.getStartTime());
        assertEquals(16.2, flight.getStartVoltage(), 1e-6);
    }

    @Test
    public void nestedFormatArrayRead() {
        header(0x01);
        // The battery reports its two cells before its voltage.
        message('F', "cell:float v".getBytes());
        // The data follow this later definition: two 4-byte cells ahead of the voltage, 12 bytes
        // in all.
        message('F', "battery_status:uint64_t timestamp;cell[2] cells;float voltage_v".getBytes());
        subscribe(0, "vehicle_global_position");
        subscribe(1, "battery_status");
        subscribe(2, "input_rc");
        data(1, 500_000, le(12).putFloat(4.05f).putFloat(4.05f).putFloat(16.2f));
        data(2, 600_000, le(4).putInt(50));
        data(0, 1_000_000, le(28).putDouble(51.5).putDouble(-0.12).putFloat(10).putFloat(0).putFloat(0.8f));
        data(0, 3_000_000, le(28).putDouble(51.5001).putDouble(-0.12).putFloat(20).putFloat(0).putFloat(0.8f));

        assertEquals(16.2, read("h520_log_2023-1-15-14-05-00.ulg").getFlightList().get(0).getStartVoltage(), 1e-6);
    }

    @Test
    public void ulogHeaderAndSubscriptionErrors() {
        // The header carries 0x02 in its fifth byte; the exact-class check requires
        // StreamException itself.
        header(0x02);
        try {
            read("x.ulg");
            fail();
        } catch (Exception e) {
            assertEquals(StreamException.class, e.getClass());
        }
        // Empties the buffer so the second stream is built from scratch.
        out.reset();
        header(0x01);
        subscribe(0, "vehicle_global_position");
        // IDs must rise by one; jumping from 0 to 2 makes the parser throw with a message naming
        // both IDs.
        subscribe(2, "input_rc");
        try {
            read("x.ulg");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Subscription ID increased by more than one. Was 0, requested 2", e.getMessage());
        }
    }
}
