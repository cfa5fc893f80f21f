/*
 * Loads a comma-separated telemetry log and turns it into a time-indexed route that can be queried
 * by playback time. All the work happens in the constructor, in a fixed order: read, repair the
 * header, note the last timestamp, parse and filter, estimate the clock offset, repair hour jumps,
 * build a Summary, drop invalid rows, then add distance and speed while tracking the bounding box
 * and maximum altitude. Row 0 of the lines list is the header, and data is indexed from 1
 * everywhere. Afterwards getLocationAtTime binary-searches rows by time and interpolates between
 * neighbours.
 */
package com.galravan.flightcenter.telemetry;

import android.util.Log;

import com.galravan.flightcenter.RouteProvider;
import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.maps.Position;
import com.galravan.uav.data.BaseParser;
import com.galravan.uav.data.FastDateParse;
import com.galravan.uav.data.MapUtils;
import com.galravan.uav.data.ParserEvent;
import com.galravan.uav.data.ParserListener;
import com.galravan.uav.data.TelemetryLine;
import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.yuneec.FlightMode;
import com.galravan.uav.data.yuneec.Summary;
import com.galravan.uav.data.yuneec.YuneecLine;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TelemetryParser extends BaseParser implements RouteProvider {
    private static final String TAG = "Converter";
    private static final String GPS_ACC_H = "gps_accH";
    private static final String FSK = "fsk_rssi";
    /**
     * Each row's speed is measured against the earliest row that is at most this many milliseconds
     * older.
     */
    public static final int SPEED_SAMPLE_MS = 4000;

    private final File file;
    private final long timeOffsetMinutes;
    private final long startTime;

    private LatLong centreGPS;
    private Summary summary;
    /**
     * lastDateInFile parses with the first pattern, and moveDates writes shifted times back into
     * column 0 with the second.
     */
    private final SimpleDateFormat yuneecDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss:SSS", Locale.getDefault());
    private final SimpleDateFormat normalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    /**
     * These start at 0,0 and are filled by addDistance, which treats a 0,0 firstGPS as not yet
     * set.
     */
    private LatLong firstGPS;
    private LatLong minGPS;
    private LatLong maxGPS;
    private double maxAltitude;

    public TelemetryParser(File file, ParserListener listener) throws IOException {
        this.file = file;

        firstGPS = new LatLong(0, 0);
        minGPS = new LatLong(0, 0);
        maxGPS = new LatLong(0, 0);
        maxAltitude = 0;
        long start = System.currentTimeMillis();
        Log.i(TAG, "Reading file");
        readFile(file);
        if (listener != null) {
            listener.telemetryEvent(ParserEvent.READ_FILE, null);
        }
        Log.i(TAG, "Header for file");
        fixHeader();
        Log.i(TAG, "Skip lines, from " + lines.size());
        // The last date is taken before parsing and filtering, and figureOffsetMinutes depends on
        // it. startTime is read only after processDates has repaired timestamps. The Summary sees
        // the rows before removeInvalidLines drops some.
        Date lastTime = lastDateInFile();
        parseLinesAndFilterLocations(new FastDateParse(), listener);
        Log.i(TAG, "Process dates");
        timeOffsetMinutes = figureOffsetMinutes(lastTime);
        startTime = processDates();
        summary = Summary.builder()
                .forTelemetryFile(file.getName())
                .withOffsetMinutes(timeOffsetMinutes)
                .parse(this)
                .getSummary();
        Log.i(TAG, summary.toString());

        removeInvalidLines();
        addDistance();
        if (listener != null) {
            listener.telemetryEvent(ParserEvent.COMPLETE, null);
        }
        Log.i(TAG, "Done, with " + lines.size() + " in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Appends two header columns plus, on each data row, the distance from firstGPS and a speed
     * labelled metres per second. Speed is -1 when no earlier row is inside the window or the time
     * gap is zero. centreGPS is set to the midpoint of the resulting box.
     */
    private void addDistance() {
        lines.get(0)
                .addColumn("distance_from_start")
                .addColumn("speed_m_per_sec");
        int startFrom = 1;
        for (int i = 1; i < lines.size(); i++) {
            UavPosition pos = lines.get(i);
            double lat = pos.getLatitude();
            double lgt = pos.getLongitude();
            // While firstGPS is still 0,0, the current row seeds it and both box corners.
            if (firstGPS.lat == 0 && firstGPS.lng == 0) {
                firstGPS.lat = lat;
                firstGPS.lng = lgt;
                minGPS.lat = maxGPS.lat = lat;
                minGPS.lng = maxGPS.lng = lgt;
            }
            if (lat < minGPS.lat) {
                minGPS.lat = lat;
            }
            if (lat > maxGPS.lat) {
                maxGPS.lat = lat;
            }
            if (lgt < minGPS.lng) {
                minGPS.lng = lgt;
            }
            if (lgt > maxGPS.lng) {
                maxGPS.lng = lgt;
            }
            if (pos.getAltitude() > maxAltitude) {
                maxAltitude = pos.getAltitude();
            }
            float speed = -1;
            long now = pos.getTime();
            // startFrom only moves forward, making a sliding window. For rows at 0, 1000 and 5000
            // ms, the third row measures from the second, since a 4000 ms gap is not above the
            // limit, and the first data row gets -1.
            while (startFrom < i) {
                long previous = lines.get(startFrom).getTime();
                if (now - previous > SPEED_SAMPLE_MS) { // speed is sampled over at most SPEED_SAMPLE_MS
                    startFrom++;
                } else {
                    break;
                }
            }
            if (i > startFrom) {
                UavPosition previous = lines.get(startFrom);
                float duration = now - previous.getTime();
                if (duration > 0) {
                    float distance = (float) MapUtils.getDistance(lat, lgt, previous.getLatitude(), previous.getLongitude());
                    // Dividing by 1000 turns milliseconds into seconds, e.g. 40 over 4000 ms gives
                    // 10.
                    speed = distance / (duration / 1000);
                }
            }
            double distance = MapUtils.getDistance(lat, lgt, firstGPS.lat, firstGPS.lng);
            lines.get(i)
                    .addColumn(String.format(Locale.US, "%f", distance))
                    .addColumn(String.format(Locale.US, "%f", speed))
                    .setSpeed(speed)
            ;
        }
        centreGPS = new LatLong((minGPS.lat + maxGPS.lat) / 2, (minGPS.lng + maxGPS.lng) / 2);
    }

    /**
     * Treats the file's modification time as the moment of the last logged row and returns the gap
     * in minutes, rounded to half hours.
     */
    private long figureOffsetMinutes(Date lastTime) {
        long lastModified = file.lastModified();
        // The gap in milliseconds between file modification time and the last logged timestamp,
        // plus one second.
        long millis = lastModified - lastTime.getTime();
        millis += 1000;
        // Hours and leftover minutes both truncate toward zero and share the sign of millis.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - hours * 60;
        int dir = minutes >= 0L ? 1 : -1;
        // Rounds the minutes left over after whole hours to the nearest half hour away from zero,
        // e.g. 44 minutes becomes 59 and then 30, while 46 becomes 61 and then 60.
        minutes += 15 * dir;
        minutes = (minutes / 30) * 30;
        Log.i(TAG, "Time difference is " + hours + ":" + minutes + " last modified is " + lastModified);
        // Whole hours plus the rounded leftover: 90 minutes gives 1 * 60 + 30.
        return hours * 60 + minutes;
    }

    /**
     * Acts only when the second header field is fsk_rssi. An empty first field is named datetime.
     */
    private void fixHeader() {
        String[] record = this.lines.get(0).getParts();
        if (record.length <= 2 || !record[1].equals(FSK)) {
            Log.e(TAG, "Missing fsk column in input? " + record.length + " - '" + record[1] + "'");
            return;
        }
        if (record[0] == null || record[0].trim().length() == 0) {
            Log.i(TAG, "Added datetime column");
            record[0] = "datetime";
        }
        // A header of more than 24 fields is treated as having the first data row fused on. The
        // field starting with gps_accH plus extra text is split there, the header is cut after
        // gps_accH, and the text after the prefix plus the later fields become a new row at index
        // 1.
        if (record.length > 24) {
            Log.i(TAG, "Splitting first row");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < record.length; i++) {
                if (record[i].startsWith(GPS_ACC_H) && record[i].length() > GPS_ACC_H.length()) {
                    Log.i(TAG, "Split at " + i);
                    list.add(GPS_ACC_H);
                    this.lines.get(0).setParts(list.toArray(new String[list.size()]));
                    list.clear();
                    list.add(record[i].substring(GPS_ACC_H.length()));
                } else {
                    list.add(record[i]);
                }
            }
            YuneecLine yuneec = new YuneecLine(list.toArray(new String[list.size()]), false);
            this.lines.add(1, yuneec);
        }
    }

    /**
     * If the last row's first field does not parse, the modification time is used, which makes
     * figureOffsetMinutes return 0 (a 1000 ms gap rounds to 0).
     */
    private Date lastDateInFile() {
        Date lastTime = new Date(file.lastModified());
        try {
            lastTime = yuneecDateFormat.parse(lines.get(lines.size() - 1).get(0));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse last date in file!! " + lines.get(lines.size() - 1).get(0));
        }
        return lastTime;
    }

    private void moveDates(int direction, int end) {
        Log.i(TAG, "Moving dates by " + direction + " hour(s) up to row " + end);
        for (int i = 1; i < end; i++) {
            TelemetryLine line = this.lines.get(i);
            // Column 0 is rewritten as well as the numeric time, so getContent exports the shifted
            // value.
            long fixTime = line.getTime() + direction * 1000 * 60 * 60;
            line.setTime(fixTime);
            line.set(0, normalDateFormat.format(new Date(fixTime)));
        }
    }

    /**
     * Columns 11, 13 and 12 supply roll, pitch and yaw, and column 17 the flight mode, which is
     * left unchanged if it is not an integer.
     */
    private void populatePosition(Position pos, int pointer) {
        TelemetryLine line = this.lines.get(pointer);
        pos.lat = line.getLatitude();
        pos.lng = line.getLongitude();
        pos.setAltitude(line.getAltitude());
        pos.setRoll(Double.parseDouble(line.get(11)));
        pos.setPitch(Double.parseDouble(line.get(13)));
        pos.setYaw(Double.parseDouble(line.get(12)));
        try {
            int mode = Integer.parseInt(line.get(17));
            pos.setMode(FlightMode.forValue(mode, false));
        } catch (NumberFormatException ignored) {
        }
        // Speed is the mean of the non -1 speeds in rows pointer-3 to pointer+3, skipping the
        // header. With none, pos keeps its previous speed.
        int count = 0;
        double speed = 0;
        for (int i = pointer - 3; i <= pointer + 3; i++) {
            if (i <= 0 || i >= lines.size()) {
                continue;
            }
            double fromLine = lines.get(i).getSpeed();
            if (fromLine != -1) {
                count++;
                speed += fromLine;
            }
        }
        if (count > 0) {
            speed = speed / count;
            pos.setSpeed(speed);
        }
    }

    /**
     * The time returned becomes startTime, the zero point for getLocationAtTime and
     * getDurationMillis. It is 0 when no row has a valid location.
     */
    private long processDates() {
        checkForDateReset();
        for (int i = 1; i < this.lines.size(); i++) {
            TelemetryLine line = this.lines.get(i);
            if (line.isValidLocation()) {
                return line.getTime();
            }
        }
        return 0L;
    }

    /**
     * The index advances only when a row is kept, because removal shifts the next row into
     * position i.
     */
    private void removeInvalidLines() {
        int i = 1;
        while (i < lines.size()) {
            if (lines.get(i).isValidLocation()) {
                i++;
            } else {
                lines.remove(i);
            }
        }
    }

    /**
     * Zero times are skipped. A jump of more than 3,000,000 ms (50 minutes) between consecutive
     * times counts as a reset. The earlier time is stepped by whole hours toward the new one until
     * it is within 50 minutes, and then every earlier row is shifted by that many hours. For
     * example, 10:00 followed by 12:05 moves the earlier rows forward two hours. The return value
     * counts all resets, including those that could not be fixed.
     */
    public int checkForDateReset() {
        Log.i(TAG, "Checking for date reset");
        long last = 0;
        int changes = 0;
        for (int i = 1; i < this.lines.size(); i++) {
            long fixTime = this.lines.get(i).getTime();
            if (fixTime == 0) {
                continue;
            }
            if (last != 0) {
                long milliseconds = 3000000L;
                if (Math.abs(fixTime - last) > milliseconds) {
                    changes++;
                    Log.w(TAG, "Got date reset, from " + last + " to " + fixTime);
                    int direction = fixTime > last ? 1 : -1;
                    int hour = 0;
                    while (hour < 26 && Math.abs(fixTime - last) > milliseconds) {
                        last += direction * 3600000;
                        hour++;
                    }
                    // 26 steps without closing the gap means the jump is treated as unfixable, and
                    // the rows are left unshifted.
                    if (hour < 26) {
                        moveDates(direction * hour, i);
                    } else {
                        Log.w(TAG, "Cannot fix date reset");
                    }
                }
            }
            // Comparison continues from the current row's time, so a fixed jump is not detected
            // again on the next row.
            last = fixTime;
        }
        return changes;
    }

    @Override
    public LatLong getCentreGPS() {
        return centreGPS;
    }

    /**
     * Joins each row's parts with commas and ends each row with a newline, header included.
     */
    public String getContent() {
        Log.i(TAG, "Building content for " + lines.size());
        StringBuilder builder = new StringBuilder();
        for (TelemetryLine line : this.lines) {
            String[] parts = line.getParts();
            boolean skip = true;
            for (String part : parts) {
                if (!skip) {
                    builder.append(",");
                }
                builder.append(part);
                skip = false;
            }
            builder.append("\n");
        }
        Log.i(TAG, "Content size is " + builder.length());
        return builder.toString();
    }

    @Override
    public int getDurationMillis() {
        if (this.lines.size() < 2) {
            return 0;
        }
        return (int) (this.lines.get(this.lines.size() - 1).getTime() - this.startTime);
    }

    public File getFile() {
        return file;
    }

    /**
     * currentPositionMs is relative to startTime. An exact match fills ret from that row.
     * Otherwise the row before the target is loaded and moved toward the next row by the elapsed
     * fraction: rows at 1000 and 3000 ms with a target of 1500 give howFar 0.25. Targets before
     * the first row get the first row, and targets after the last get the last. When ret is
     * supplied it is filled in place.
     */
    @Override
    public Position getLocationAtTime(long currentPositionMs, Position ret) {
        long now = currentPositionMs + startTime;
        int lower = 1;
        int upper = lines.size() - 1;
        if (ret == null) {
            ret = new Position(0, 0);
        }
        // Only the header is present, so ret comes back untouched.
        if (lower >= lines.size()) {
            return ret;
        }
        while (lower <= upper) {
            int middle = (lower + upper) / 2;
            if (lines.get(middle).getTime() < now) {
                lower = middle + 1;
            } else if (lines.get(middle).getTime() > now) {
                upper = middle - 1;
            } else {
                populatePosition(ret, middle);
                return ret;
            }
        }
        if (lower > 1) {
            lower--;
            populatePosition(ret, lower);
            long before = lines.get(lower).getTime();
            if ((lower + 1) < lines.size()) {
                TelemetryLine line = this.lines.get(lower + 1);
                double lat = line.getLatitude();
                double lng = line.getLongitude();
                double alt = line.getAltitude();
                double roll = Double.parseDouble(line.get(11));
                double pitch = Double.parseDouble(line.get(13));
                double yaw = Double.parseDouble(line.get(12));
                long after = this.lines.get(lower + 1).getTime();
                long diff = after - before;
                // Two rows share a timestamp, so the earlier row's values are returned without
                // dividing by zero.
                if (diff == 0) {
                    Log.i(TAG, "Unexpectedly found exact match..");
                    return ret;
                }
                double elapsed = (currentPositionMs + startTime) - before;
                double howFar = elapsed / diff;
                ret.interpolate(lat, lng, alt, roll, pitch, yaw, howFar);
            }
        } else {
            populatePosition(ret, lower);
            Log.i(TAG, "Time is before first timestamp in file " + currentPositionMs);
        }
        return ret;
    }

    @Override
    public double getMaxAltitude() {
        return maxAltitude;
    }

    @Override
    public LatLong getStartPoint() {
        if (lines.size() < 2) {
            return null;
        }
        TelemetryLine position = lines.get(1);
        return new LatLong(position.getLatitude(), position.getLongitude());
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public Summary getSummary() {
        return summary;
    }

    public long getTimeOffsetMinutes() {
        return timeOffsetMinutes;
    }

    /**
     * centreGPS is set only by addDistance, and a 0,0 centre counts as having no GPS.
     */
    public boolean hasValidGps() {
        return centreGPS != null && (centreGPS.lat != 0 || centreGPS.lng != 0);
    }

    @Override
    public TelemetryLine parseLine(String line) {
        return new YuneecLine(line.split(","), false);
    }

    @Override
    public double spanLat() {
        return maxGPS.lat - minGPS.lat;
    }

    @Override
    public double spanLong() {
        return maxGPS.lng - minGPS.lng;
    }

    /**
     * One Position object is reused for every row, so a visitor must copy it to keep it.
     */
    public void visitLocations(LocationVisitor visitor) {
        Position pos = new Position(0, 0);
        for (int i = 1; i < lines.size(); i++) {
            UavPosition line = lines.get(i);
            populatePosition(pos, i);
            Date time = new Date(line.getTime());
            visitor.visit(pos, time);
        }
    }
}
