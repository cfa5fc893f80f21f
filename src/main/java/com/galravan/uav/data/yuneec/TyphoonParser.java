package com.galravan.uav.data.yuneec;

import static com.galravan.uav.data.yuneec.ParserConstants.DATE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.HPLUS_ERROR_FLAG_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.HPLUS_FLIGHT_MODE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.HPLUS_VEHICLE_TYPE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.VEHICLE_TYPE_HPLUS;

import com.galravan.uav.data.BaseParser;
import com.galravan.uav.data.FastDateParse;
import com.galravan.uav.data.ParserEvent;
import com.galravan.uav.data.ParserListener;
import com.galravan.uav.data.TelemetryLine;
import com.galravan.uav.data.summary.TelemetryProfile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TyphoonParser extends BaseParser {

  public interface OffsetFunction {
    long timeOffsetMinutes(Date date);
  }

  private final SimpleDateFormat yuneecDateFormat;

  private final SimpleDateFormat normalDateFormat;
  private long startTime;
  private Summary summary;
  private final boolean isHplus;
  private static final String FSK = "fsk_rssi";
  private static final String GPS_ACC_H = "gps_accH";

  /**
   * Read flight logs CSV.
   *
   * @param offsetFunction function to calculate time offset for location
   * @param telemetryFileName name of file to use as telemetry log
   * @param file input file
   * @param isHplus true if HPlus, false if H480
   * @param callback for events
   */
  public TyphoonParser(
      OffsetFunction offsetFunction,
      String telemetryFileName,
      InputStream file,
      boolean isHplus,
      ParserListener callback) {
    yuneecDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS", Locale.getDefault());
    normalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    this.isHplus = isHplus;
    readFile(new InputStreamReader(file));
    if (callback != null) {
      callback.telemetryEvent(ParserEvent.READ_FILE, null);
    }
    if (!isHplus) {
      log("Header for file");
      fixHeader();
    }

    log("Skip lines, from " + lines.size());
    parseLinesAndFilterLocations(new FastDateParse(), callback);
    if (isHplus) {
      removeGlitches();
    }

    log("Process dates");
    startTime = processDates();
    Date endDate = lastDateInFile();
    // Parse the log file to produce a summary
    summary =
        Summary.builder()
            .forTelemetryFile(telemetryFileName)
            .withProfile(isHplus ? TelemetryProfile.HPLUS : TelemetryProfile.H480)
            .parse(this)
            .withOffsetMinutes(offsetFunction.timeOffsetMinutes(endDate))
            .getSummary();

    // Invalid lines are removed only after the summary is built, so flights still see mode changes
    // on lines without a GPS fix.
    removeInvalidLines();
    if (callback != null) {
      callback.telemetryEvent(ParserEvent.COMPLETE, null);
    }
  }

  /**
   * Fixes up the header row: names a missing datetime column and, when the header has run into
   * the first data row, splits it back into two rows.
   */
  private void fixHeader() {
    String[] columns = lines.get(0).getParts();
    if (columns.length > 2 && columns[1].equals(FSK)) {
      String firstColumn = columns[0];
      if (firstColumn == null || firstColumn.trim().length() ==0) {
        // Missing datetime column
        log("Added datetime column");
        columns[0] = "datetime";
      }
      // A header longer than 24 columns has run into the first data row; the split happens where a
      // column starts with gps_accH followed by extra text.
      if (columns.length > 24) {
        log("Splitting first row");
        List<String> processedColumns = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
          if (columns[i].startsWith(GPS_ACC_H) && columns[i].length() > GPS_ACC_H.length()) {
            // Found it
            log("Split at " + i);
            processedColumns.add(GPS_ACC_H);
            lines.get(0).setParts(processedColumns.toArray(new String[0]));
            processedColumns.clear();
            processedColumns.add(columns[i].substring(GPS_ACC_H.length()));
          } else {
            processedColumns.add(columns[i]);
          }
        }
        YuneecLine line = new YuneecLine(processedColumns.toArray(new String[0]), false);
        lines.add(1, line);
      }
    } else {
      log("Missing fsk column in input? " + columns.length + " - '" + columns[1] + "'");
    }
  }

  private Date lastDateInFile() {
    String dateString = lines.get(lines.size() - 1).get(DATE_COLUMN);
    try {
      return normalDateFormat.parse(dateString);
    } catch (ParseException e) {
      log("Couldn't parse last date in file!! " + dateString);
      return null;
    }
  }

  /**
   * Shifts the time of lines from 1 up to (excluding) rowIndex by the given number of hours.
   */
  private void moveDates(int unit, int rowIndex) {
    // Lines keep both their numeric time and their date text, so both are rewritten.
    log("Moving dates by " + unit + " hour(s) up to row " + rowIndex);
    for (int i = 1; i < rowIndex; i++) {
      TelemetryLine line = lines.get(i);
      long time = line.getTime();
      time += (long) unit * 1000 * 60 * 60;
      line.setTime(time);
      line.set(DATE_COLUMN, normalDateFormat.format(new Date(time)));
    }
  }

  /**
   * Fixes date resets, then returns the time of the first line with a valid location.
   */
  private long processDates() {
    checkForDateReset();
    for (int i = 1; i < lines.size(); i++) {
      TelemetryLine line = lines.get(i);
      if (line.isValidLocation()) {
        return line.getTime();
      }
    }
    return 0L;
  }

  /**
   * Looks for jumps of more than 50 minutes between consecutive times. Earlier lines are shifted
   * by whole hours to match, or removed if no shift of up to 25 hours fits.
   *
   * @return number of date resets found
   */
  public int checkForDateReset() {
    log("Checking for date reset");
    // A gap of more than 50 minutes is treated as a clock reset rather than a real pause. Earlier
    // lines are shifted to match the later time, which is treated as correct.
    long previousDate = 0, currentDate;
    int resets = 0;
    for (int i = 1; i < lines.size(); i++) {
      TelemetryLine line = lines.get(i); // skip header
      currentDate = line.getTime();
      // Skip lines without a time
      if (currentDate != 0) {
        if (previousDate != 0) {
          // Valid last time, check if it has changed
          if (Math.abs(currentDate - previousDate) > 1000 * 60 * 50) {
            // Date reset
            resets++;
            log(
                "WARN: Got date reset, from "
                    + previousDate
                    + " to "
                    + currentDate);

            // Step the previous date by whole hours until it is close to the current one
            int unit = currentDate > previousDate ? 1 : -1;
            int step = 0;
            // At most 25 whole-hour steps are tried, enough to cover a time zone jump; step must
            // stay below 26 for a shift to be applied.
            while (step < 26 && Math.abs(currentDate - previousDate) > 1000 * 60 * 50) {
              previousDate += 3600_000 * unit;
              step++;
            }
            if (step < 26) {
              moveDates(step * unit, i);
            } else {
              log("WARN: Cannot fix date reset - removing " + (i - 2) + "lines");
              // When no shift fits, every data line before i is dropped. i then ends at 1 and the
              // loop carries on after the header.
              while (i > 1) {
                lines.remove(--i);
              }
            }
          }
        }
        previousDate = currentDate;
      }
    }
    return resets;
  }

  /**
   * Remove glitches prior to detailed processing.
   *
   * <p>A line is removed when its flight mode, error flags, altitude or vehicle type look invalid
   * or differ from the line that follows it.
   */
  private void removeGlitches() {
    int previousFlightMode = Integer.MAX_VALUE;
    int previousErrors = 0;
    int previousVehicleType = 0;
    float previousAlt = 0;
    // Starts at line 2 and judges each previous line against the current one, so the last line is
    // never checked itself.
    for (int i = 2; i < getDataPoints(); i++) {
      TelemetryLine line = getLine(i);
      try {
        int flightMode = Integer.parseInt(line.get(HPLUS_FLIGHT_MODE_COLUMN));
        int errors = Integer.parseInt(line.get(HPLUS_ERROR_FLAG_COLUMN));
        int vehicleType = Integer.parseInt(line.get(HPLUS_VEHICLE_TYPE_COLUMN));
        float alt = line.getAltitude();
        if (previousFlightMode != Integer.MAX_VALUE
            && (previousFlightMode == 0
                || previousFlightMode > HPLUS_FLIGHT_MODE_COLUMN
                || previousFlightMode != -1 && previousFlightMode != flightMode
                    || previousErrors != -1 && previousErrors != errors
                    || previousAlt < -1000
                    || previousVehicleType != VEHICLE_TYPE_HPLUS)) {
          // remove the glitchy previous entry
          removeLine(i - 1);
          // After removal the current line moves down one index, so i steps back to keep pointing
          // at it.
          i--;
        }
        previousFlightMode = flightMode;
        previousErrors = errors;
        previousVehicleType = vehicleType;
        previousAlt = alt;
      } catch (NumberFormatException nfe) {
        // An unparsable line is removed outright, and the previous values are kept for comparison
        // with the next line.
        removeLine(i);
        i--;
      }

    }
  }

  /**
   * Discard all lines without a valid location, keeping the header.
   */
  private void removeInvalidLines() {
    int originalSize = lines.size();
    // i advances only when a line is kept, because removing a line shifts the next one into slot
    // i.
    for (int i = 1; i <  lines.size(); ) {
      if (lines.get(i).isValidLocation()) {
        i++;
      } else {
        lines.remove(i);
      }
    }
    log("Removed lines: " + (originalSize - lines.size()) + " now: " + lines.size());
  }

  public long getStartTime() {
    return startTime;
  }

  public Summary getSummary() {
    return summary;
  }

  /**
   * Parses a CSV line into a YuneecLine.
   */
  @Override
  public TelemetryLine parseLine(String line) {
    return new YuneecLine(line.split(","), isHplus);
  }

  private void log(String s) {}
}
