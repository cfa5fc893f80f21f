/*
 * Builds a flight summary from parsed telemetry and stores it as JSON through a shared Gson
 * instance. The inner Builder is bound to one Summary. It passes every telemetry line to the
 * summary's own statistics and splits the log into separate flights wherever the flight mode moves
 * into or out of a flying mode. Flights shorter than a minimum duration are dropped when they end.
 * Configure the profile and minimum duration first, then call parse, and call getSummary last so
 * that open flights are closed.
 */
package com.galravan.uav.data.yuneec;

import static com.galravan.uav.data.yuneec.ParserConstants.ERROR_FLAG_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.FLIGHT_MODE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.HPLUS_ERROR_FLAG_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.HPLUS_FLIGHT_MODE_COLUMN;

import com.galravan.uav.data.BaseParser;
import com.galravan.uav.data.Formatter;
import com.galravan.uav.data.TelemetryLine;
import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.UavPositionAdapter;
import com.galravan.uav.data.summary.MediaItem;
import com.galravan.uav.data.summary.StatusEvent;
import com.galravan.uav.data.summary.TelemetryProfile;
import com.galravan.uav.data.summary.Weather;

import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Class that represents a flight summary. */
public class Summary extends Flight {

  /**
   * Any flights that are less than this will be discarded.
   */
  private static final long DEFAULT_MINIMUM_FLIGHT_DURATION = 1L * 1000; // one second
  /** Constants used for building filenames */
  public static final String SUMMARY_PREFIX = "Summary_";

  public static final String SUMMARY_SUFFIX = ".dat";
  public static final String TELEMETRY_PREFIX = "telemetry_";

  /**
   * Used only by toString, for the start time.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy MM dd - HH:mm:ss");

  /**
   * Creates a fresh Summary and returns a Builder that writes into that instance, so each call
   * starts a separate summary.
   */
  public static Builder builder() {
    return new Summary().new Builder();
  }

  /**
   * Shared by toJson and fromJson, so positions are written and read through the same registered
   * UavPosition adapter.
   */
  private static final Gson GSON;

  static {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(UavPosition.class, new UavPositionAdapter());
    GSON = gsonBuilder.create();
  }

  public static Summary fromJson(String json) {
    return GSON.fromJson(json, Summary.class);
  }

  public static Summary fromJson(Reader in) {
    return GSON.fromJson(in, Summary.class);
  }

  private int version = 1; // Summary object schema version
  private String timezone;
  /**
   * setStart fills this from the default time zone at the start time; withOffsetMinutes can
   * overwrite it afterwards.
   */
  private long offsetMinutes; // Offset in minutes from UTC time
  private String telemetryFileName;
  private String location;
  private List<Long> equipment;
  private List<MediaItem> media;
  private List<Flight> flightList;
  private Weather weather;
  private String title;
  private String thumbnail;

  public Summary() {
    flightList = new ArrayList<>();
    equipment = new ArrayList<>();
    media = new ArrayList<>();
    // Defaults to the device's zone ID until setTimezone or JSON input replaces it.
    timezone = TimeZone.getDefault().getID();
  }

  public void addMediaItem(MediaItem m) {
    media.add(m);
  }

  public List<Long> getEquipment() {
    return equipment;
  }

  public List<Flight> getFlightList() {
    return flightList;
  }

  public String getLocation() {
    return location;
  }

  public List<MediaItem> getMedia() {
    return media;
  }

  public long getOffsetMinutes() {
    return offsetMinutes;
  }
  /**
   * Get the name of the telemetry file.
   */
  public String getTelemetryFileName() {
    return telemetryFileName;
  }
  public String getThumbnail() {
    return thumbnail;
  }

  public String getTimezone() {
    return timezone;
  }
  public String getTitle() {
    return title;
  }
  public int getVersion() {
    return version;
  }
  public Weather getWeather() {
    return weather;
  }

  public void setEquipment(List<Long> equipment) {
    this.equipment = equipment;
  }

  public void setFlightList(List<Flight> flightList) {
    this.flightList = flightList;
  }

  public void setLocation(String location) {
    this.location = location;
  }
  public void setMedia(List<MediaItem> media) {
    this.media = media;
  }
  public void setOffsetMinutes(long offsetMinutes) {
    this.offsetMinutes = offsetMinutes;
  }

  @Override
  protected void setStart(long startTime, int index, float voltage, double lat, double lon) {
    super.setStart(startTime, index, voltage, lat, lon);
    // Converts the zone offset in milliseconds to minutes, truncating: an offset of 3,600,000 ms
    // gives 60.
    offsetMinutes = TimeZone.getDefault().getOffset(startTime) / 1000 / 60;
  }

  public void setTelemetryFileName(String telemetryFileName) {
    this.telemetryFileName = telemetryFileName;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setWeather(Weather weather) {
    this.weather = weather;
  }

  @Override
  public String toJson() {
    return GSON.toJson(this);
  }

  @Override
  public String toString() {
    // The header shows the start as a full date but the end only as a time of day, followed by
    // each flight's own text.
    StringBuilder sb = new StringBuilder("Summary: \n===========\n");
    sb.append("   Start ")
        .append(DATE_FORMAT.format(getStartTime()))
        .append(" - ")
        .append(Formatter.TIME.format(getEndTime()))
        .append("  (")
        .append(Formatter.MILLIS.format(getDuration()))
        .append(") Timezone ")
        .append(timezone)
        .append("\n");
    sb.append("   Flights: ").append(flightList.size()).append("\n");
    for (Flight f : flightList) {
      sb.append(f.toString()).append("\n----------------------------\n");
    }

    return sb.toString();
  }

  public void toJson(Writer out) {
    GSON.toJson(this, out);
  }

  public class Builder {
    /**
     * Lines are skipped in parse until the first line whose voltage is not exactly this value.
     */
    private static final float INITIALISING_VOLTAGE = 5f;
    private Flight currentFlight;
    private FlightMode currentFlightMode;
    /**
     * Defaults to 1000 ms; it is compared with each flight's duration when the flight ends.
     */
    private long minimumDuration = DEFAULT_MINIMUM_FLIGHT_DURATION;

    public Builder forTelemetryFile(String name) {
      setTelemetryFileName(name);
      return this;
    }

    /**
     * An open flight is ended here without the minimum-duration check, so it stays in the list
     * even if it is short. The summary's own end is then set from all the telemetry it was given.
     */
    public Summary getSummary() {
      if (currentFlight != null) {
        currentFlight.setEnd();
        currentFlight = null;
      }
      Summary.this.setEnd();

      return Summary.this;
    }

    /**
     * Status events always go to the summary and also go to the flight in progress, if there is
     * one.
     */
    public void includeStatus(StatusEvent status) {
      Summary.this.addStatus(status);
      if (currentFlight != null) {
        currentFlight.addStatus(status);
      }
    }

    public void includeTelemetry(
        long time,
        int index,
        float voltage,
        int fskRssi,
        double lat,
        double lon,
        boolean goodLocation,
        float gpsAccuracy,
        float altitude,
        float bearing,
        Set<ErrorFlag> errorFlags,
        FlightMode flightMode) {
      // Every line counts toward the summary totals, whatever the flight mode.
      Summary.this.includeTelemetry(
          time,
          index,
          voltage,
          fskRssi,
          lat,
          lon,
          goodLocation,
          gpsAccuracy,
          altitude,
          bearing,
          errorFlags);
      // Analyse current flight
      if (currentFlight != null) {
        // The open flight gets this line before the mode change is handled, so a landing line is
        // still part of the flight it ends.
        currentFlight.includeTelemetry(
            time, index, voltage, fskRssi, lat, lon, goodLocation, gpsAccuracy, altitude, bearing,
            errorFlags);
      }
      // currentFlightMode starts as null, and forValue can return null; FLYING_MODES does not list
      // null, so a null mode counts as not flying.
      if (flightMode != currentFlightMode) {
        // Change of flight mode
        boolean previouslyFlying = FlightMode.FLYING_MODES.contains(currentFlightMode);
        // A Summary flight is a point in the air to the next point on the ground
        boolean nowFlying = FlightMode.FLYING_MODES.contains(flightMode);
        // READY to BLUE_SOLID starts a flight, BLUE_SOLID to PURPLE_SOLID stays in the same
        // flight, and RTH_LANDING to READY ends it.
        if (!previouslyFlying && nowFlying) {
          // build flight
          currentFlight = new Flight();
          currentFlight.setProfile(Summary.this.getProfile());
          flightList.add(currentFlight);
          // A new flight gets the line that started it here, because currentFlight was still null
          // at the earlier include.
          currentFlight.includeTelemetry(
              time, index, voltage, fskRssi, lat, lon, goodLocation, gpsAccuracy, altitude,
              bearing, errorFlags);
        } else if (!nowFlying && currentFlight != null) {
          currentFlight.setEnd();
          // A flight that ends after 800 ms is removed with the default 1000 ms minimum.
          if (currentFlight.getDuration() < minimumDuration) {
            // if flight duration too short, discard it
            flightList.remove(currentFlight);
          }
          currentFlight = null; // end of the flight
        }
      }
      // Updated on every line, so only real changes reach the branch above.
      currentFlightMode = flightMode;

    }

    /**
     * Takes a CSV/Parser as input for processing.
     *
     * @param parser containing telemetry entries
     */
    public Builder parse(BaseParser parser) {
      // Once set, this stays true because of the |=, so only leading lines at the initialising
      // voltage are skipped.
      boolean gotGoodData = false;
      int index = 1;
      Set<ErrorFlag> flags = new HashSet<>();
      for (int i = 0; i < parser.getDataPoints(); i++) {
        TelemetryLine line = parser.getLine(i + 1);
        gotGoodData |= line.getVoltage() != INITIALISING_VOLTAGE;
        if (gotGoodData) {
          int mode;
          FlightMode flightMode;
          // The profile must be set before parse, because it chooses columns 19 and 22 for HPlus
          // and columns 17 and 20 otherwise.
          if (getProfile() == TelemetryProfile.HPLUS) {
            // HPlus: get mode and convert to H480 equivalent (easier to analyse a single set of
            // modes)
            mode = Integer.parseInt(line.get(HPLUS_FLIGHT_MODE_COLUMN));
            // An HPlus code with no matching mode gives null here; the builder treats null as not
            // flying.
            flightMode = FlightMode.forValue(mode, true);
            int status = Integer.parseInt(line.get(HPLUS_ERROR_FLAG_COLUMN));
            // getErrors clears the set before adding this line's flags, so one set serves every
            // line.
            ErrorFlag.getErrors(status, flags);
          } else {
            mode = Integer.parseInt(line.get(FLIGHT_MODE_COLUMN));
            flightMode = FlightMode.forValue(mode, false);
            int status = Integer.parseInt(line.get(ERROR_FLAG_COLUMN));
            ErrorFlag.getErrors(status, flags);
          }
          includeTelemetry(
              line.getTime(),
              index,
              line.getVoltage(),
              line.getFsk_rssi(),
              line.getLatitude(),
              line.getLongitude(),
              line.isValidLocation(),
              line.getGpsAcc(),
              line.getAltitude(),
              line.getBearing(),
              flags,
              flightMode);
        }
        // The index grows for each line with a valid location, including skipped lines, so valid,
        // invalid, valid lines get indices 1, 2 and 2.
        index += line.isValidLocation() ? 1 : 0;
      }
      return this;
    }
    /**
     * This takes effect only for flights that end after it is called, so call it before parse.
     */
    public Builder withMinimumDuration(long minimum) {
      this.minimumDuration = minimum;
      return this;
    }

    /**
     * When called after parse, this replaces the offset that setStart worked out.
     */
    public Builder withOffsetMinutes(long mins) {
      setOffsetMinutes(mins);
      return this;
    }

    /**
     * The profile is stored on the summary and copied into each new flight, as well as being used
     * to choose columns during parse.
     */
    public Builder withProfile(TelemetryProfile profile) {
      setProfile(profile);
      return this;
    }
  }
}
