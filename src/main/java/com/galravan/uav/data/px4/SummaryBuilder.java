/*
 * Turns decoded log values into the telemetry rows of a Summary. setup must run first: it attaches
 * a LoggingValueListener to the parser, registers the position, battery and signal-strength value
 * names to watch, and starts the builder. Each logReady callback then reads the latest watched
 * values and may add a row, and finish returns the built summary.
 */
package com.galravan.uav.data.px4;

import com.galravan.uav.data.stream.LogListener;
import com.galravan.uav.data.stream.LoggingValueListener;
import com.galravan.uav.data.stream.TimestampedValue;
import com.galravan.uav.data.yuneec.ErrorFlag;
import com.galravan.uav.data.yuneec.FlightMode;
import com.galravan.uav.data.yuneec.Summary;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SummaryBuilder implements LogListener {
  private Date startTime;
  private Summary.Builder builder;

  private int index;
  private double lat;
  private double lng;
  private float altitude;
  private float bearing;
  private float gpsAcc;
  private float batteryVolts;
  private int fskRssi;
  private FlightMode flightMode;
  private Set<ErrorFlag> errorFlags = new HashSet<>();
  private TimestampedValue gpsLat;
  private TimestampedValue gpsLong;
  private TimestampedValue alt;
  private TimestampedValue yaw;
  private TimestampedValue eph;
  private TimestampedValue battery;
  private TimestampedValue rssi;
  private boolean batteryReady;
  private boolean rssiReady;

  public Summary finish() {
    return builder.getSummary();
  }

  @Override
  public void logReady(long timestamp, Map<String, TimestampedValue> log) {
    // Records without a latitude are ignored entirely and do not advance the index.
    if (gpsLat.getValue() == null) {
      return;
    }
    flightMode = FlightMode.PURPLE_SOLID;
    index++;
    lat = (Double) gpsLat.getValue();
    lng = (Double) gpsLong.getValue();
    altitude = (Float) alt.getValue();
    // The yaw is taken as radians, so 1.5708 becomes about 90 degrees.
    bearing = (float) Math.toDegrees((Float) yaw.getValue());
    gpsAcc = (Float) eph.getValue();
    // Battery and signal values keep their last reading, so later rows reuse them when a record
    // has none; rows start only after both have been seen once.
    if (battery.getValue() != null) {
      batteryReady = true;
      batteryVolts = (Float) battery.getValue();
    }
    if (rssi.getValue() != null) {
      rssiReady = true;
      long r = (Long) rssi.getValue();
      // Linear mapping with truncation toward zero: 0 gives -90, 100 gives 0, and 33 gives 29.7 -
      // 90 = -60.3, stored as -60.
      fskRssi = (int) ((r * 0.9) + -90);
    }

    // The log timestamp is divided by 1000 before being added to the start time in milliseconds,
    // so 5,000,000 adds 5,000 ms.
    long time = startTime.getTime() + (timestamp / 1000);

    if (batteryReady && rssiReady) {
      builder.includeTelemetry(time, index, batteryVolts, fskRssi, lat, lng, true, gpsAcc,
          altitude, bearing, errorFlags, flightMode);
    }
  }

  /**
   * startTime anchors every row time.
   */
  public void setup(Px4StreamParser parser, Date startTime, String fileName) {
    this.startTime = startTime;
    LoggingValueListener listener = new LoggingValueListener(this);
    parser.setValueListener(listener);

    gpsLat = listener.listenForValue("vehicle_global_position.lat");
    gpsLong = listener.listenForValue("vehicle_global_position.lon");
    alt = listener.listenForValue("vehicle_global_position.alt");
    yaw = listener.listenForValue("vehicle_global_position.yaw");
    eph = listener.listenForValue("vehicle_global_position.eph");
    battery = listener.listenForValue("battery_status.voltage_v");
    rssi = listener.listenForValue("input_rc.rssi");

    builder = Summary.builder().forTelemetryFile(fileName);

    batteryReady = false;
    rssiReady = false;
  }
}
