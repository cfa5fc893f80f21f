/*
 * Loads a Typhoon CSV telemetry log through TyphoonParser and answers playback and map queries on
 * it. The constructor gives the superclass a time-zone guess from the file's modification time,
 * then stores a speed on each data line. populatePosition turns one line into a Position from
 * fixed CSV columns and a smoothed speed, and both getLocationAtTime and visitLocations rely on
 * it. These methods treat index 1 as the first sample and never read index 0 as one.
 */
package com.galravan.flightcenter.telemetry;

import android.util.Log;

import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.maps.Position;
import com.galravan.uav.data.MapUtils;
import com.galravan.uav.data.ParserListener;
import com.galravan.uav.data.TelemetryLine;
import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.yuneec.Flight;
import com.galravan.uav.data.yuneec.FlightMode;
import com.galravan.uav.data.yuneec.TyphoonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Parses the Typhoon H telemetry log files in CSV format..
 */
public class CSVParser extends TyphoonParser implements TelemetrySource {

    private static final String TAG = "CSVParser";
    private final File telemetryFile;
    private final boolean isHPlus;

    public CSVParser(File telemetryFile, boolean isHPlus, ParserListener listener) throws FileNotFoundException {
        super(date -> figureOffsetMinutes(date, telemetryFile), telemetryFile.getName(), new FileInputStream(telemetryFile), isHPlus, listener);
        this.telemetryFile = telemetryFile;
        this.isHPlus = isHPlus;
        // Speed of each line from the line before it, in metres per second; -1 where no time passed.
        for (int i = 1; i < lines.size(); i++) {
            TelemetryLine prev = lines.get(Math.max(1, i - 1)), line = lines.get(i);
            long millis = line.getTime() - prev.getTime();
            line.setSpeed(millis > 0 ? (float) (1000 * MapUtils.getDistance(prev.getLatitude(), prev.getLongitude(), line.getLatitude(), line.getLongitude()) / millis) : -1);
        }
    }

    /**
     * Attempt to guess the timezone offset by rounding the difference between the last modified
     * time of the file and the UTC time at the end of the file to the nearest 30 minutes.
     *
     * @param lastTimestampUtc The last UTC timestamp in the file
     * @param file The file reference
     * @return An offset to add to all the timestamps, in minutes.
     */
    private static long figureOffsetMinutes(Date lastTimestampUtc,
            File file) {
        if(lastTimestampUtc == null) {
            return 0;
        }
        long modified = file.lastModified();
        long diff = modified -lastTimestampUtc.getTime();
        diff += 1000;   // Round up by 1 second.
        // Hours and leftover minutes are rounded separately: for a diff of 5h29m41s, hourDiff is 5
        // and minuteDiff 329 becomes 29, then 44, then 1, then 30, so 330 minutes is returned.
        final long hourDiff = TimeUnit.MILLISECONDS.toHours(diff);
        long minuteDiff = TimeUnit.MILLISECONDS.toMinutes(diff);
        minuteDiff-= hourDiff *60;
        // Adding 15 with the remainder's sign makes the truncating division round to the nearest
        // half hour in either direction: -3h10m gives a remainder of -10, then -25, then 0, so the
        // result is -180.
        minuteDiff+= minuteDiff>=0 ? 15 : -15;
        minuteDiff/= 30;
        minuteDiff*= 30;
        Log.i(TAG, "Time difference is " + hourDiff + ":" + minuteDiff + " last modified is " + modified);
        return minuteDiff + hourDiff*60;
    }

    private void populatePosition(Position pos, final int idx) {
        TelemetryLine line = lines.get(idx);
        pos.lat = line.getLatitude();
        pos.lng = line.getLongitude();
        pos.setAltitude(line.getAltitude());
        // The roll and pitch columns 11 and 13 aren't guarded, so a non-numeric value there throws
        // NumberFormatException to the caller.
        pos.setRoll(Double.parseDouble(line.get(11)));
        pos.setPitch(Double.parseDouble(line.get(13)));
        pos.setYaw(line.getBearing());
        try {
            // The mode is read from column 17, or from column 19 when isHPlus is set; a
            // non-integer value leaves whatever mode the Position already held.
            if(!isHPlus) {
                pos.setMode(FlightMode.forValue(Integer.parseInt(line.get(17)), false));
            } else {
                pos.setMode(FlightMode.forValue(Integer.parseInt(line.get(19)), true));
            }
        } catch (NumberFormatException e) {
            // Nothing
        }
        double displaySpeed = 0;
        int count = 0;
        for(int x=idx-3; x<=idx+3; x++) {
            if(x<=0 || x>=lines.size()) continue;
            double speed = lines.get(x).getSpeed();
            if(speed != -1) {
                count++;
                displaySpeed+= speed;
            }
        }
        if(count >0) {
            displaySpeed/=count;
            pos.setSpeed(displaySpeed);
        }
    }

    @Override
    public LatLong getCentreGPS() {
        Flight summary = getSummary();
        double latDiff = summary.getMaxLat() - summary.getMinLat();
        double longDiff = summary.getMaxLong() - summary.getMinLong();
        return new LatLong(summary.getMinLat() +latDiff/2, summary.getMinLong() + longDiff/2);
    }

    /**
     * Rebuild the content into a replica of the CSV file.
     * @return the CSV file content.
     */
    public String getContent() {
        Log.i(TAG, "Building content for " + lines.size());
        StringBuilder data = new StringBuilder();
        // Every line, index 0 included, is rejoined with commas and ended with a newline.
        for(TelemetryLine line : lines) {
            boolean first = true;
            for(String value : line.getParts()) {
                if(!first) {
                    data.append(",");
                }
                data.append(value);
                first = false;
            }
            data.append("\n");
        }
        Log.i(TAG, "Content size is " + data.length());
        return data.toString();
    }

    @Override
    public int getDurationMillis() {
        return (int) getSummary().getDuration();
    }

    @Override
    public File getFile() {
        return telemetryFile;
    }

    @Override
    public Position getLocationAtTime(long time, Position oldPos) {
        long targetTime = getStartTime() + time;
        int lower, idx, upper = lines.size()-1;
        Position pos = oldPos == null ? new Position(0,0) : oldPos;
        // With no data lines, the given or newly created Position comes back untouched.
        if(1>=lines.size()) {
            return pos;
        }
        for (lower = 1; lower <= upper; ) {
            idx = (lower + upper) / 2;
            if (lines.get(idx).getTime() < targetTime) {
                lower = idx + 1;
                continue;
            }
            if (lines.get(idx).getTime() > targetTime) {
                upper = idx - 1;
                continue;
            }
            populatePosition(pos, idx);
            return pos;
        }
        if(lower>1) {
            idx = lower-1;
            populatePosition(pos, idx);
            long time1 = lines.get(idx).getTime();
            int idx2 = idx + 1;
            // Past the last line there is no next sample, so the last line's values stand.
            if (idx2 < lines.size()) {
                TelemetryLine line = lines.get(idx2);
                double lat2 = line.getLatitude();
                double lng2 = line.getLongitude();
                double alt2 = line.getAltitude();
                double roll2 = Double.parseDouble(line.get(11));
                double pitch2 = Double.parseDouble(line.get(13));
                double yaw2 = line.getBearing();
                long period = lines.get(idx2).getTime() - time1;
                if(period == 0) {
                    // This should never happen because we already hit the exact match.
                    Log.i(TAG, "Unexpectedly found exact match..");
                    return pos;
                }
                pos.interpolate(lat2, lng2, alt2, roll2, pitch2, yaw2, (targetTime - time1)/(double)period);
            }
        } else {
            populatePosition(pos, lower);
            Log.i(TAG, "Time is before first timestamp in file " + time);
        }
        return pos;
    }

    @Override
    public double getMaxAltitude() {
        return getSummary().getMaxAltitude();
    }

    @Override
    public LatLong getStartPoint() {
        UavPosition startPosition = getSummary().getStartPosition();
        if(startPosition == null) {
            return new LatLong(0,0);
        }
        return new LatLong(startPosition.getLatitude(), startPosition.getLongitude());
    }

    @Override
    public boolean hasValidGps() {
        return getSummary().getPath().size()>0;
    }

    @Override
    public double spanLat() {
        Flight summary = getSummary();
        return summary.getMaxLat() - summary.getMinLat();
    }

    @Override
    public double spanLong() {
        Flight summary = getSummary();
        return summary.getMaxLong()-summary.getMinLong();
    }

    @Override
    public void visitLocations(LocationVisitor visitor) {
        Position pos = new Position(0,0);
        // One Position is refilled for each line, so visitors that keep positions must copy them.
        for(int x=1; x<lines.size(); x++) {
            TelemetryLine line = lines.get(x);
            populatePosition(pos, x);
            visitor.visit(pos, new Date(line.getTime()));
        }
    }
}
