package com.galravan.uav.data.yuneec;

import com.galravan.uav.data.Formatter;
import com.galravan.uav.data.MapUtils;
import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.UavPositionAdapter;
import com.galravan.uav.data.summary.StatusEvent;
import com.galravan.uav.data.summary.TelemetryProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Flight data information.
 * <p>
 * The positions in the flight are built up by only acknowledging movement when the distance from the previous
 * position exceeds some threshold, or enough time has passed.
 * <p>
 * The file holds telemetry records. The fields are set as these records are processed, typically by getting the start
 * and end values. Other values are typically accumulated.
 */
public class Flight {

  /**
   * Value used when the rssi is unknown.
   */
  public static final int UNKNOWN_RSSI = Integer.MIN_VALUE;

  /**
   * Maximum altitude, used to ignore implausible readings for reporting (only).
   */
  private static final float MAX_ALTITUDE = 10_000F;

  /**
   * Used for json read and write.
   */
  private static final Gson GSON;

  static {
    // The builder registers a custom adapter for UavPosition so the path serialises in its own
    // form. Transient fields are not written to JSON.
    final GsonBuilder gsonb = new GsonBuilder();
    gsonb.registerTypeAdapter(UavPosition.class, new UavPositionAdapter());
    GSON = gsonb.create();
  }

  /**
   * Average fsk over the flight.
   */
  private int averageFsk;

  /**
   * Average GPS accuracy of each sample in the flight.
   */
  private float averageGpsAcc;

  /**
   * Current compressed fsk sample for telemetry.
   */
  private transient short currentFsk;

  /**
   * Current compressed gps sample for telemetry.
   */
  private transient short currentGps;

  /**
   * Current sample time in milliseconds.
   */
  private transient long currentSampleTime;

  /**
   * Current compressed voltage sample for telemetry.
   */
  private transient short currentVoltage;

  private int endTelemetryIndex;

  /**
   * End time in milliseconds from 1970.
   */
  private long endTime;

  /**
   * Voltage at end of flight.
   */
  private float endVoltage;

  /**
   * FSK signal level at each second throughout the flight.
   */
  private short[] fskRssi;

  /**
   * Current number of fsk samples recorded.
   */
  private transient int fskSampleCount;

  /**
   * Current total in fsk samples.
   */
  private transient int fskTotal;

  /**
   * The GPS accuracy for each second in the flight.
   */
  private short[] gpsAcc;

  /**
   * Current number of gps samples recorded.
   */
  private transient int gpsSampleCount;

  /**
   * Current total in gps samples.
   */
  private transient float gpsTotal;

  /**
   * Last used error set.
   */
  private Set<ErrorEvent> lastError;

  /**
   * The previous latitude.
   */
  private transient double lastLat;

  /**
   * The previous longitude.
   */
  private transient double lastLong;

  /**
   * The sample time for the last stored position.
   */
  private transient long lastPositionSampleTime;

  /**
   * The maximum altitude relative to the (flight) start as a position.
   */
  private float maxAltitude;

  /**
   * The maximum fsk signal strength.
   */
  private int maxFsk;

  /**
   * The maximum GPS accuracy in the flight.
   */
  private float maxGpsAcc;

  /**
   * The maximum latitude.
   */
  private double maxLat;

  /**
   * The maximum longitude.
   */
  private double maxLong;

  /**
   * The minimum altitude relative to the (flight) start as a position.
   */
  private float minAltitude;

  /**
   * The minimum fsk signal strength.
   */
  private int minFsk;

  /**
   * The minimum GPS accuracy in the flight.
   */
  private float minGpsAcc;

  /**
   * The minimum latitude.
   */
  private double minLat;

  /**
   * The minimum longitude.
   */
  private double minLong;

  /**
   * Minimum recorded voltage.
   */
  private float minVoltage;

  private TelemetryProfile profile;

  /**
   * Reference start latitude for all calculations in degrees.
   */
  private double startLat;

  /**
   * Reference start longitude for all calculations in degrees.
   */
  private double startLong;

  private int startTelemetryIndex;

  /**
   * Start time in milliseconds from 1970.
   */
  private long startTime;

  /**
   * Voltage at start of flight.
   */
  private float startVoltage;

  /**
   * Voltage for each second in flight, sampled at 1Hz.
   * <p>
   * The GPS accuracy and FSK rssi arrays are similarly sampled.
   */
  private short[] voltages;

  //
  // Transient collections used only during processing.
  //
  private transient List<Short> voltageList = new ArrayList<>();

  private transient List<Short> fskList = new ArrayList<>();

  private transient List<Short> gpsList = new ArrayList<>();

  private transient int lastIndex = Integer.MAX_VALUE;

  /**
   * List of all error events in the flight.
   */
  private List<ErrorEvent> errorEventList = new ArrayList<>();

  /**
   * All error flags raised and counts for them.
   */
  private Map<ErrorFlag, AtomicInteger> allErrors = new HashMap<>();

  /**
   * List of all status events in the flight.
   */
  private List<StatusEvent> statusList = new ArrayList<>();

  /**
   * Flag set when there is a first position.
   */
  private boolean hasStartLoc = false;

  /**
   * The total distance travelled by the vehicle.
   */
  private float distance = 0F;

  /**
   * The maximum distance from the start location during the flight.
   */
  private float maxDistance = 0F;

  /**
   * List of the first and then key UAV positions, so not all samples are included.
   */
  private List<UavPosition> path = new ArrayList<>();

  /**
   * Close off any events that are not in the active event flags.
   *
   * @param endTime          the end time for the ended events.
   * @param endIndex         the end index for the ended events.
   * @param activeEventFlags the currently active event flags.
   */
  private void endErrorEvents(long endTime, int endIndex, Set<ErrorFlag> activeEventFlags) {

    if (lastError == null) {
      return;
    }

    final Iterator<ErrorEvent> eventI = lastError.iterator();

    while (eventI.hasNext()) {

      final ErrorEvent lastErrorEv = eventI.next();

      //
      // If the event is not set in the current flags, end the event.
      //
      if (!activeEventFlags.contains(lastErrorEv.getErrorFlag())) {

        lastErrorEv.setEnd(endTime, endIndex);

        // Ended events are taken out of the open set, but they stay in errorEventList, which keeps
        // the full history.
        eventI.remove();
      }
    }
  }

  /**
   * From JSON, including the sub components.
   *
   * @param jsonStr json encoded value.
   * @return the value.
   */
  public static Flight fromJson(final String jsonStr) {
    return GSON.fromJson(jsonStr, Flight.class);
  }

  /**
   * Include new error records, taking care of any changes in error flags.
   * <p>
   * This is done by ending the current error events and adding new ones.
   *
   * @param interval    the next interval time
   * @param index       the telemetry index.
   * @param errorFlags  the error flags currently set.
   */
  private void includeErrors(long interval, int index, Set<ErrorFlag> errorFlags) {

    //
    // If the set of errors is unchanged, don't even check.
    //
    boolean changed = errorFlags.size() != lastError.size();
    for (final ErrorEvent last : lastError) {
      changed |= !errorFlags.contains(last.getErrorFlag());
    }
    if (changed) {

      //
      // Close off any events that are not in the current collection.
      //
      endErrorEvents(interval, index, errorFlags);

      //
      // Now only go for the new ones.
      //
      for (final ErrorFlag oneFlag : errorFlags) {

        //
        // Increment the error flag count, creating as required.
        //
        if (!allErrors.containsKey(oneFlag)) {
          allErrors.put(oneFlag, new AtomicInteger(0));
        }
        // This counts records where the flag was present while the set changed, not the number
        // of separate events.
        allErrors.get(oneFlag).incrementAndGet();

        //
        // Add an event for the flag if it is not already open.
        //
        boolean isFound = false;

        for (final ErrorEvent last : lastError) {
          if (last.getErrorFlag() == oneFlag) {
            isFound = true;
            break;
          }
        }

        if (!isFound) {

          final ErrorEvent newEv = new ErrorEvent(oneFlag, interval, index);

          errorEventList.add(newEv);
          lastError.add(newEv);
        }
      }
    }
  }

  /**
   * Check and include a new position record.
   * <p>
   * A new path point is only added when it is far enough from the previous one, or enough time has passed.
   * The total distance is accumulated between the stored points.
   *
   * @param time the time in milliseconds from 1970 for the position.
   * @param lat the latitude in degrees.
   * @param lon the longitude in degrees.
   * @param includeDistance flag set if the position should be included.
   * @param altitude the altitude in metres.
   * @param bearing the bearing in degrees relative to north.
   */
  private void includePosition(long time, double lat, double lon, boolean includeDistance, float altitude, float bearing) {

    if (includeDistance) {

      // The first included position seeds the start reference, the bounds and the path. The
      // distance check below then measures 0m from itself, so it adds a second point only if more
      // than a second has passed.
      if (!hasStartLoc) {

        lastPositionSampleTime = time;
        lastLat = lat;
        lastLong = lon;

        startLat = lat;
        startLong = lon;

        hasStartLoc = true;

        //
        // Also set the initial ranges and include the initial position.
        //
        minLat = lat;
        minLong = lon;

        maxLat = lat;
        maxLong = lon;

        path.add(new UavPosition(time, lat, lon, altitude, bearing));
      }

      // The distance is measured from the last stored point, not the last sample. This lets slow
      // drift add up until it passes 2m.
      final double deltaMetres = MapUtils.getDistance(lastLat, lastLong, lat, lon);
      //
      // Only include movements over 2m or positions more than 1s after the last stored one.
      //
      if (deltaMetres > 2 || time - lastPositionSampleTime > 1000) {

        // Distance only grows when a point is stored, so movements of 2m or less between stores
        // within a second are not counted.
        distance += deltaMetres;

        lastPositionSampleTime = time;
        lastLat = lat;
        lastLong = lon;

        path.add(new UavPosition(time, lat, lon, altitude, bearing));
      }

      //
      // Check max and min locations.
      //
      if (minLat > lat) {
        minLat = lat;
      }

      if (minLong > lon) {
        minLong = lon;
      }

      if (maxLat < lat) {
        maxLat = lat;
      }

      if (maxLong < lon) {
        maxLong = lon;
      }

      //
      // Check max distance.
      //
      final float distFromHome = (float) MapUtils.getDistance(startLat, startLong, lat, lon);

      if (distFromHome > maxDistance) {
        maxDistance = distFromHome;
      }
    }
  }

  /**
   * Turn a collection of shorts into an array.
   *
   * @param inList the list to flatten.
   * @return the flattened array.
   */
  private short[] toArray(final List<Short> inList) {
    if (inList == null) {
      return new short[0];
    }

    final short[] outArray = new short[inList.size()];

    for (int i = 0; i < inList.size(); i++) {
      outArray[i] = inList.get(i);
    }
    return outArray;
  }

  /**
   * Add one status record to the flight.
   *
   * @param oneStatus one status record.
   */
  public void addStatus(final StatusEvent oneStatus) {
    statusList.add(oneStatus);
  }

  /**
   * Get all the error flags raised with a count for each.
   *
   * @return errors raised.
   */
  public Map<ErrorFlag, AtomicInteger> getAllErrors() {
    return allErrors;
  }

  /**
   * Get the altitude at a specific simulation position.
   * <p>
   * This is the interpolated altitude at the second position.
   *
   * @param timeOffset the number of simulation seconds to get the altitude at.
   * @return the altitude in metres.
   */
  public float getAltitudeAt(final long timeOffset) {

    if (path.isEmpty()) {
      return 0F;
    }

    final UavPosition targetT = new UavPosition();

    // timeOffset is in seconds, so for example 5 gives startTime plus 5,000ms.
    targetT.setTime(startTime + timeOffset * 1000);

    //
    // The search finds the position exactly if there is one at the same time.
    //
    final int found = Collections.binarySearch(path, targetT);

    //
    // Bang on target, great!
    //
    if (found >= 0) {
      return path.get(found).getAltitude();
    }
    //
    // No exact match, so get the location immediately after.
    //
    final int afterPos = -found - 1;

    if (afterPos == 0) {
      return path.get(0).getAltitude();
    }
    if (afterPos == path.size()) {
      return path.get(afterPos - 1).getAltitude();
    }

    final UavPosition after = path.get(afterPos);

    //
    // The location is between before and after, now approximate an intermediate position over time.
    //
    final UavPosition before = path.get(afterPos - 1);

    // This is a linear blend between the two points. For example, a target 250ms into a 1,000ms
    // span gives a fraction of 0.25.
    final float fraction = (targetT.getTime() - before.getTime()) / (float) (after.getTime() - before.getTime());

    return before.getAltitude() + fraction * (after.getAltitude() - before.getAltitude());
  }

  /**
   * Average over the fsk samples.
   *
   * @return the average fsk.
   */
  public int getAverageFsk() {
    return averageFsk;
  }

  /**
   * Average over the GPS accuracy samples.
   *
   * @return the average accuracy in metres.
   */
  public float getAverageGpsAcc() {
    return averageGpsAcc;
  }

  /**
   * Total distance travelled. There is roughly two metre resolution when recording this.
   *
   * @return distance in metres.
   */
  public float getDistance() {
    return distance;
  }

  /**
   * Get the duration of the event in milliseconds.
   *
   * @return duration in millis.
   */
  public long getDuration() {
    return endTime - startTime;
  }

  /**
   * Get the last telemetry index of the flight.
   *
   * @return the index position.
   */
  public int getEndTelemetryIndex() {
    return endTelemetryIndex;
  }

  /**
   * End time in milliseconds from 1970.
   *
   * @return time in millis.
   */
  public long getEndTime() {
    return endTime;
  }

  /**
   * Get the end voltage.
   *
   * @return the ending voltage.
   */
  public float getEndVoltage() {
    return endVoltage;
  }

  /**
   * List of error events.
   *
   * @return error event collection.
   */
  public List<ErrorEvent> getErrorEventList() {
    return errorEventList;
  }

  /**
   * Get the FSK rssi for a simulation position.
   *
   * @param timeOffset the simulation second.
   * @return the rssi, negative for dBm.
   */
  public int getFskAt(final long timeOffset) {
    //
    // Starts immediately.
    //
    long time = timeOffset;

    // Offsets past the end return the last second's value. This throws if the array is empty,
    // because length-1 is then -1 and the negative check comes after it. The arrays exist only
    // after setEnd or JSON load.
    if (time >= fskRssi.length) {
      time = fskRssi.length - 1;
    }

    if (time < 0) {
      return 0;
    }
    // The stored value was negated when it was recorded, so negating it again restores the dBm
    // sign.
    return -fskRssi[(int) time];
  }

  /**
   * Get the GPS accuracy for a simulation position.
   *
   * @param timeOffset the simulation second.
   * @return the GPS accuracy in metres.
   */
  public float getGpsAt(final long timeOffset) {
    //
    // Starts immediately.
    //
    long time = timeOffset;

    if (time >= gpsAcc.length) {
      time = gpsAcc.length - 1;
    }

    if (time < 0) {
      return 0F;
    }
    // The stored value is in centimetres, for example 250 gives 2.5m.
    return gpsAcc[(int) time] / 100F;
  }

  /**
   * Highest altitude above start in the flight in metres.
   * <p>
   * Readings of 10,000m or more are ignored.
   *
   * @return altitude in metres.
   */
  public float getMaxAltitude() {
    return maxAltitude;
  }

  /**
   * The maximum distance from home during the flight.
   *
   * @return distance in metres.
   */
  public float getMaxDistance() {
    return maxDistance;
  }

  /**
   * Maximum signal value returned by the FSK device while flying.
   *
   * @return the signal level.
   */
  public int getMaxFsk() {
    return maxFsk;
  }

  /**
   * Maximum GPS accuracy during the flight in metres.
   *
   * @return the accuracy.
   */
  public float getMaxGpsAcc() {
    return maxGpsAcc;
  }

  /**
   * Get the highest latitude.
   *
   * @return latitude in degrees.
   */
  public double getMaxLat() {
    return maxLat;
  }

  /**
   * Get the highest longitude.
   *
   * @return longitude in degrees.
   */
  public double getMaxLong() {
    return maxLong;
  }

  /**
   * Lowest altitude below start in the flight in metres.
   *
   * @return altitude in metres.
   */
  public float getMinAltitude() {
    return minAltitude;
  }

  /**
   * Minimum signal value returned by the FSK device while flying.
   *
   * @return the signal level.
   */
  public int getMinFsk() {
    return minFsk;
  }

  /**
   * Minimum GPS accuracy during the flight in metres.
   *
   * @return the accuracy.
   */
  public float getMinGpsAcc() {
    return minGpsAcc;
  }

  /**
   * Get the minimum latitude.
   *
   * @return latitude in degrees.
   */
  public double getMinLat() {
    return minLat;
  }

  /**
   * Get the minimum longitude.
   *
   * @return longitude in degrees.
   */
  public double getMinLong() {
    return minLong;
  }

  /**
   * Get the minimum voltage.
   *
   * @return the voltage.
   */
  public float getMinVoltage() {
    return minVoltage;
  }

  /**
   * Key positions of the vehicle during the flight.
   *
   * @return the list of positions.
   */
  public List<UavPosition> getPath() {
    return path;
  }

  public TelemetryProfile getProfile() {
    return profile;
  }

  /**
   * The start position.
   *
   * @return the first position in the path, or null if there is none.
   */
  public UavPosition getStartPosition() {
    return path != null && !path.isEmpty() ? path.get(0) : null;
  }

  /**
   * Get the first telemetry index of the flight.
   *
   * @return the index position.
   */
  public int getStartTelemetryIndex() {
    return startTelemetryIndex;
  }

  /**
   * Start time in milliseconds from 1970.
   *
   * @return time in millis.
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * Get the start voltage.
   *
   * @return the starting voltage.
   */
  public float getStartVoltage() {
    return startVoltage;
  }

  /**
   * List of all of the status samples collected during the flight.
   *
   * @return sample collection.
   */
  public List<StatusEvent> getStatusList() {
    return statusList;
  }

  /**
   * Get the voltage for a simulation position.
   *
   * @param timeOffset the simulation second.
   * @return the voltage.
   */
  public float getVoltageAt(final long timeOffset) {
    //
    // Starts immediately.
    //
    long time = timeOffset;

    if (time >= voltages.length) {
      time = voltages.length - 1;
    }

    if (time < 0) {
      return 0F;
    }
    return voltages[(int) time] / 100F;
  }

  /**
   * Voltage at each second of the flight.
   *
   * @return the voltage at each second of the flight.
   */
  public short[] getVoltages() {
    return voltages;
  }

  /**
   * Collect the fsk, GPS etc info in the base.
   *
   * @param timeMillis time of sample.
   * @param voltage    the voltage for the sample.
   * @param fsk        the fsk rssi for the sample.
   * @param gps        the GPS accuracy for the sample.
   */
  protected void includeSamples(final long timeMillis, final float voltage, final int fsk, final float gps) {
    //
    // Once more than a second has passed, record the current values for each passed second.
    //
    if (timeMillis - currentSampleTime > 1000) {

      // A gap over ten minutes resets the second clock instead of padding. Padding would add one
      // entry per second, for example 3,600 entries for an hour gap.
      if (timeMillis - currentSampleTime > 600_000) {
        // Skip very large gaps rather than padding them out with samples.
        System.err.println("Big skip in sample time, from " + currentSampleTime + " to " + timeMillis);

        currentSampleTime = timeMillis;
      }
      //
      // Now push in the current value for every second up to this one.
      //
      while (timeMillis - currentSampleTime > 1000) {
        // Do not include new values, pad out to move time on.
        voltageList.add(currentVoltage);
        fskList.add(currentFsk);
        gpsList.add(currentGps);

        // Each pass moves the clock on one second and repeats the previous second's value. For a
        // gap of 3,500ms this adds three padded entries and leaves 500ms.
        currentSampleTime += 1000;
      }

      //
      // This starts the next second, so begin from the new values.
      //
      currentVoltage = (short) Math.round(voltage * 100);

      // The sign is flipped so a stronger (less negative) rssi gives a smaller short; getFskAt
      // flips it back. An unknown rssi becomes Short.MIN_VALUE, which any known sample will
      // replace.
      currentFsk = (fsk != UNKNOWN_RSSI ? (short) (-fsk) : Short.MIN_VALUE);

      // A NaN gps accuracy is stored as Short.MIN_VALUE, so any real sample in the same second
      // replaces it. Values are centimetres, for example 2.5m gives 250.
      currentGps = (Float.isNaN(gps) ? Short.MIN_VALUE : (short) Math.round(gps * 100));
    }

    //
    // Get the new values in shorts.
    //
    final short sample = (short) Math.round(voltage * 100);
    final short fskSample = (fsk != UNKNOWN_RSSI ? (short) (-fsk) : Short.MIN_VALUE);
    final short gpsSample = (Float.isNaN(gps) ? Short.MIN_VALUE : (short) Math.round(gps * 100));

    //
    // Now check against what we've got.
    //
    if (sample < currentVoltage) { currentVoltage = sample; }
    // Voltage keeps the lowest reading in each second, but fsk and gps keep the highest stored
    // value. For fsk that is the weakest signal, as the sign is flipped, and for gps it is the
    // worst accuracy.
    if (fskSample > currentFsk) { currentFsk = fskSample; }
    if (gpsSample > currentGps) { currentGps = gpsSample; }
  }

  /**
   * Include the telemetry information in the flight record.
   *
   * @param interval    the next interval time
   * @param index       the telemetry index.
   * @param volts       the voltage.
   * @param fsk         the fsk signal.
   * @param lat         the latitude in degrees.
   * @param lon         the longitude in degrees.
   * @param includeDistance flag set if the position should be included.
   * @param gpsAccuracy the GPS accuracy in metres.
   * @param altitude    the altitude in metres.
   * @param bearing     the bearing in degrees relative to north.
   * @param errorFlags  set of errors for the period.
   */
  public void includeTelemetry(final long interval, final int index, final float volts, final int fsk, final double lat, final double lon,
      boolean includeDistance, final float gpsAccuracy, final float altitude, final float bearing,
      final Set<ErrorFlag> errorFlags) {

    // Integer.MAX_VALUE is the "no telemetry yet" marker, so only the first record calls setStart;
    // setStart then moves lastIndex off the marker so later records skip this.
    if (lastIndex == Integer.MAX_VALUE) {
      //
      // First value just sets the baseline.
      //
      setStart(interval, index, volts, lat, lon);
    }
    lastIndex = index;

    endTelemetryIndex = index;
    endTime = interval;
    endVoltage = volts;

    includePosition(interval, lat, lon, includeDistance, altitude, bearing);

    if (!Float.isNaN(gpsAccuracy)) {
      //
      // Allowing for an unknown accuracy
      //
      gpsSampleCount++;
      gpsTotal += gpsAccuracy;

      if (gpsAccuracy > maxGpsAcc) {
        maxGpsAcc = gpsAccuracy;
      }

      if (gpsAccuracy < minGpsAcc) {
        minGpsAcc = gpsAccuracy;
      }
    }

    //
    // Include the fsk signal where it is known.
    //
    if (fsk != UNKNOWN_RSSI) {
      fskSampleCount++;
      fskTotal += fsk;
      if (fsk > maxFsk) {
        maxFsk = fsk;
      }
      if (fsk < minFsk) {
        minFsk = fsk;
      }
    }

    //
    // Disregard implausible altitudes for the maximum.
    //
    if (altitude < MAX_ALTITUDE) {
      if (altitude > maxAltitude) {
        maxAltitude = altitude;
      }
    }

    if (altitude < minAltitude) {
      minAltitude = altitude;
    }

    if (volts < minVoltage) {
      minVoltage = volts;
    }
    //
    // Accumulate error events.
    //
    includeErrors(interval, index, errorFlags);

    //
    // Keep a chain of samples.
    //
    includeSamples(interval, volts, fsk, gpsAccuracy);
  }

  /**
   * Get (as a copy) the UAV position at a specific point in time.
   *
   * @param timeSample      the specific point.
   * @param startPathSearch the index in the path to start the search from.
   * @param samplePos       an object into which to put the position.
   * @return the latest index into the array based on sample time.
   */
  public int positionAtTime(final long timeSample, final int startPathSearch, final UavPosition samplePos) {

    int startPos = startPathSearch;
    //
    // Align the search to the first time before this.
    //
    while (startPos > 0 && path.get(startPos).getTime() > timeSample) {
      startPos--;
    }

    //
    // Now we just need to find the position directly after.
    //
    for (int searchPos = startPos; searchPos < path.size(); searchPos++) {

      final UavPosition toSearch = path.get(searchPos);

      //
      // Once we hit a time larger we're home free.
      //
      if (toSearch.getTime() > timeSample) {
        //
        // If there is a previous record, we can interpolate the sample.
        //
        if (searchPos > 0) {
          final UavPosition before = path.get(searchPos - 1);

          // The fraction of the way from before to the match. Bearing is blended linearly, so the
          // 359 to 1 wrap is not handled.
          final float fraction = (timeSample - before.getTime()) / (float) (toSearch.getTime() - before.getTime());

          samplePos.setAltitude(before.getAltitude() + ((toSearch.getAltitude() - before.getAltitude()) * fraction));
          samplePos.setBearing(before.getBearing() + fraction * (toSearch.getBearing() - before.getBearing()));
          samplePos.setLatitude(before.getLatitude() + fraction * (toSearch.getLatitude() - before.getLatitude()));
          samplePos.setLongitude(before.getLongitude() + fraction * (toSearch.getLongitude() - before.getLongitude()));
          samplePos.setTime(timeSample);
        } else {
          samplePos.setAltitude(toSearch.getAltitude());
          samplePos.setBearing(toSearch.getBearing());
          samplePos.setLongitude(toSearch.getLongitude());
          samplePos.setLatitude(toSearch.getLatitude());
          samplePos.setTime(toSearch.getTime());
        }
        return searchPos;
      }
    }

    //
    // Paste the end value as it appears to be after the range.
    //
    if (path.size() > 0) {
      final UavPosition last = path.get(path.size() - 1);

      samplePos.setAltitude(last.getAltitude());
      samplePos.setBearing(last.getBearing());
      samplePos.setLongitude(last.getLongitude());
      samplePos.setLatitude(last.getLatitude());
      samplePos.setTime(last.getTime());
    }
    // This returns -1 when the path is empty, and samplePos is left unchanged.
    return path.size() - 1;
  }

  /**
   * Set average fsk over the flight.
   *
   * @param averageFsk the average fsk.
   */
  public void setAverageFsk(int averageFsk) {
    this.averageFsk = averageFsk;
  }

  /**
   * Set the average GPS accuracy over the flight in metres.
   *
   * @param averageGpsAcc the average accuracy.
   */
  public void setAverageGpsAcc(float averageGpsAcc) {
    this.averageGpsAcc = averageGpsAcc;
  }

  /**
   * Set the total distance in metres.
   *
   * @param distance distance in metres.
   */
  public void setDistance(float distance) {
    this.distance = distance;
  }

  /**
   * Finalise the data collection.
   */
  public void setEnd() {

    // A null list means setEnd already ran, or the flight came from JSON where transient lists are
    // not restored. Running it again would clear the arrays.
    if (voltageList == null) {
      return;
    }
    //
    // Convert all the lists to fixed arrays.
    //
    voltages = toArray(voltageList);
    gpsAcc = toArray(gpsList);
    fskRssi = toArray(fskList);

    //
    // Null off, tidying up
    //
    voltageList = null;
    gpsList = null;
    fskList = null;

    if (gpsSampleCount > 0) {
      averageGpsAcc = gpsTotal / gpsSampleCount;
    }

    if (fskSampleCount > 0) {
      // Integer division, so for example a total of -250 over 3 samples gives -83.
      averageFsk = fskTotal / fskSampleCount;
    }
    //
    // Close off the events not already ended.
    //
    endErrorEvents(endTime, endTelemetryIndex, Collections.emptySet());
  }

  /**
   * Set the last telemetry index of the flight.
   *
   * @param endTelemetryIndex the index position.
   */
  public void setEndTelemetryIndex(int endTelemetryIndex) {
    this.endTelemetryIndex = endTelemetryIndex;
  }

  /**
   * Update with the end time in milliseconds from 1970.
   *
   * @param endTimeMillis end time in millis.
   */
  public void setEndTime(long endTimeMillis) {
    this.endTime = endTimeMillis;
  }

  /**
   * Update the end voltage.
   *
   * @param endVoltage the ending voltage.
   */
  public void setEndVoltage(float endVoltage) {
    this.endVoltage = endVoltage;
  }

  /**
   * Set a list of error events.
   *
   * @param errorEventList error event collection.
   */
  public void setErrorEventList(List<ErrorEvent> errorEventList) {
    this.errorEventList = errorEventList;
  }

  /**
   * Update the highest altitude.
   *
   * @param maxAltitude the altitude in metres.
   */
  public void setMaxAltitude(float maxAltitude) {
    this.maxAltitude = maxAltitude;
  }

  /**
   * Set the maximum fsk during the flight.
   *
   * @param maxFsk the signal level.
   */
  public void setMaxFsk(int maxFsk) {
    this.maxFsk = maxFsk;
  }

  /**
   * Set the maximum GPS accuracy over the flight in metres.
   *
   * @param maxGpsAcc the maximum accuracy.
   */
  public void setMaxGpsAcc(float maxGpsAcc) {
    this.maxGpsAcc = maxGpsAcc;
  }

  /**
   * Lowest altitude below start in the flight in metres.
   *
   * @param minAltitude altitude in metres.
   */
  public void setMinAltitude(float minAltitude) {
    this.minAltitude = minAltitude;
  }

  /**
   * Set the minimum fsk during the flight.
   *
   * @param minFsk the signal level.
   */
  public void setMinFsk(int minFsk) {
    this.minFsk = minFsk;
  }

  /**
   * Set the minimum GPS accuracy over the flight in metres.
   *
   * @param minGpsAcc the minimum accuracy.
   */
  public void setMinGpsAcc(float minGpsAcc) {
    this.minGpsAcc = minGpsAcc;
  }

  public void setProfile(TelemetryProfile profile) {
    this.profile = profile;
  }

  /**
   * Capture the start point.
   * <p>
   * This sets the baseline for the collection of values.
   *
   * @param time       start time in milliseconds from 1970.
   * @param index      the telemetry index.
   * @param volts      starting voltage in volts.
   * @param lat        the latitude in degrees.
   * @param lon        the longitude in degrees.
   */
  protected void setStart(long time, int index, float volts, double lat, double lon) {

    startTelemetryIndex = index;

    startTime = time;
    startVoltage = volts;

    gpsSampleCount = 0;
    fskSampleCount = 0;

    // The extremes start at the opposite limits so the first real sample replaces them. If no
    // sample is known they keep these limits.
    minFsk = Integer.MAX_VALUE;
    maxFsk = Integer.MIN_VALUE;

    minGpsAcc = Float.MAX_VALUE;

    minAltitude = Float.MAX_VALUE;

    minVoltage = Float.MAX_VALUE;

    // Setting lastIndex to a normal value also clears the MAX_VALUE marker, so setStart runs only
    // once per flight.
    lastIndex = index - 1;
    // lastError must be non-null before includeErrors is called, and it is only set here.
    // includeTelemetry always calls setStart first, so includeErrors can read its size safely.
    lastError = new HashSet<>();

    //
    // Set the initial values for each second.
    //
    currentSampleTime = time;

    // Voltage is kept in hundredths of a volt so it fits in a short, for example 11.87V gives
    // 1187. getVoltageAt divides by 100 to undo this.
    currentVoltage = (short) Math.round(volts * 100);

    currentFsk = Short.MIN_VALUE;
    currentGps = Short.MIN_VALUE;
  }

  /**
   * Set the first telemetry index of the flight.
   *
   * @param startTelemetryIndex the index position.
   */
  public void setStartTelemetryIndex(int startTelemetryIndex) {
    this.startTelemetryIndex = startTelemetryIndex;
  }

  /**
   * Set the start time in milliseconds from 1970.
   *
   * @param startTimeMillis start time in millis.
   */
  public void setStartTime(long startTimeMillis) {
    this.startTime = startTimeMillis;
  }

  /**
   * Update the starting voltage.
   *
   * @param startVoltage the starting voltage.
   */
  public void setStartVoltage(float startVoltage) {
    this.startVoltage = startVoltage;
  }

  public void setStatusList(List<StatusEvent> statusList) {
    this.statusList = statusList;
  }

  /**
   * This flight in Json.
   *
   * @return json message.
   */
  public String toJson() {
    return GSON.toJson(this);
  }

  @Override
  public String toString() {

    final StringBuilder msg = new StringBuilder();

    msg.append("Flight: ").append(profile).append("\n");
    msg.append("  Start ").append(Formatter.DATE.format(startTime)).append(" - ").append(Formatter.TIME.format(endTime));
    msg.append("  (").append(Formatter.MILLIS.format(getDuration())).append(")\n");

    msg.append("  Voltage  ").append(Formatter.VOLTS.format(startVoltage)).append(" -> ");
    msg.append(Formatter.VOLTS.format(endVoltage)).append(" (").append(Formatter.VOLTS.format(minVoltage)).append(")\n");

    msg.append("  Altitude ").append(Formatter.ALTITUDE.format(minAltitude)).append(" - ");
    msg.append(Formatter.ALTITUDE.format(maxAltitude)).append("\n");
    msg.append("  Travelled ").append(Formatter.DISTANCE.format(distance)).append("\n");

    msg.append("  Furthest from start ").append(Formatter.DISTANCE.format(maxDistance)).append("\n");

    msg.append("  Fsk      ").append(minFsk).append(" to ").append(maxFsk).append(" Avg ").append(averageFsk).append("\n");

    msg.append("  GPS Acc  ").append(minGpsAcc).append(" - ").append(maxGpsAcc).append(" Avg ");
    msg.append(Formatter.ONE_DP.format(averageGpsAcc)).append("\n");

    if (allErrors.size() > 0 || errorEventList.size() > 0) {

      msg.append("  Errors   ");

      boolean isFirst = true;

      for (final ErrorFlag colFlag : allErrors.keySet()) {
        if (!isFirst) {
          msg.append(", ");
        }
        isFirst = false;

        msg.append(colFlag).append(" x ").append(allErrors.get(colFlag));
      }
      msg.append("\n");

      for (final ErrorEvent oneErrorEv : errorEventList) {
        msg.append("      ").append(oneErrorEv).append("\n");
      }
    }

    if (statusList.size() > 0) {

      msg.append("  Status \n");

      for (final StatusEvent oneEv : statusList) {
        msg.append("      ").append(oneEv).append("\n");
      }
    }

    return msg.toString();
  }
}
