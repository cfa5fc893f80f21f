/*
 * Serves flight data for an H520 MAVLink log through the TelemetrySource interface. The
 * constructor uses a summary already saved as JSON in the summary directory when that file is
 * readable; otherwise it streams the log through the MAVLink parsers into a Summary. Bounds, spans
 * and the centre are then computed once. getLocationAtTime and getStartPoint fill one shared
 * UavPosition, and getLocationAtTime also carries a path index from one call to the next.
 */
package com.galravan.flightcenter.telemetry;

import android.util.Log;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.maps.LatLong;
import com.galravan.flightcenter.maps.Position;
import com.galravan.uav.data.MapUtils;
import com.galravan.uav.data.ParserEvent;
import com.galravan.uav.data.ParserListener;
import com.galravan.uav.data.StreamException;
import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.mavlink.DefinitionException;
import com.galravan.uav.data.mavlink.MavlinkDefinitionParser;
import com.galravan.uav.data.mavlink.MavlinkStreamParser;
import com.galravan.uav.data.mavlink.SummaryBuilder;
import com.galravan.uav.data.summary.StatusEvent;
import com.galravan.uav.data.summary.TelemetryProfile;
import com.galravan.uav.data.yuneec.ErrorEvent;
import com.galravan.uav.data.yuneec.FlightMode;
import com.galravan.uav.data.yuneec.Summary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class containing MavLink parser and flight path data.
 */
class H520Parser implements TelemetrySource {
    private static final String TAG = "H520Parser";
    private final File file;
    private final Summary summary;
    private final double spanLat, spanLng;
    /**
     * Scratch position overwritten by each positionAtTime call; copy its values before the next
     * query.
     */
    private UavPosition position = new UavPosition();
    private final LatLong centreGps;

    public H520Parser(File file, ParserListener listener) throws DefinitionException, StreamException, XmlPullParserException {
        try {
            this.file = file;
            File summaryFile = new File(FileUtils.getSummaryDir(), FileUtils.getSummaryFilename(file.getName()));
            // A readable cached summary skips parsing the log entirely.
            if (summaryFile.canRead()) {
                Log.i(TAG, "Reading existing summary file");
                this.summary = Summary.fromJson(new FileReader(summaryFile));
            } else {
                summary = parseTelemetry(file, listener);
            }
            LatLong maxPos = new LatLong(summary.getMaxLat(), summary.getMaxLong());
            LatLong minPos = new LatLong(summary.getMinLat(), summary.getMinLong());
            spanLat = maxPos.lat - minPos.lat;
            spanLng = maxPos.lng - minPos.lng;
            this.centreGps = new LatLong(minPos.lat +spanLat/2, minPos.lng+spanLng/2);
            Log.i(TAG, "Got summary.." + summary);
            for(StatusEvent event : summary.getStatusList()) {
                Log.i(TAG, "Status: " + event.toString());
            }
            for(ErrorEvent event : summary.getErrorEventList()) {
                Log.i(TAG, "Error: " + event.toString());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private Summary parseTelemetry(File file, ParserListener listener) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            SummaryBuilder builder = new SummaryBuilder(TelemetryProfile.H520);
            MavlinkDefinitionParser definitionParser = new MavlinkDefinitionParser();
            definitionParser.loadCommonDefault();
            MavlinkStreamParser streamParser = new MavlinkStreamParser(definitionParser);
            UavPosition position = new UavPosition();
            // The callback reuses one UavPosition and reports each parsed fix to the listener as
            // PROCESSING, so listeners must copy whatever they keep.
            builder.setup(streamParser, 0, file.getName(), (time, lat, lng, altitude) -> {
                position.setLatitude(lat);
                position.setLongitude(lng);
                position.setAltitude(altitude);
                position.setTime(time);
                if (listener != null) {
                    listener.telemetryEvent(ParserEvent.PROCESSING, position);
                }
            });
            // The whole stream is read before finish builds the Summary; try-with-resources closes
            // the file afterwards.
            streamParser.readStream(fileInputStream);
            return builder.finish();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public LatLong getCentreGPS() {
        return centreGps;
    }

    @Override
    public int getDurationMillis() {
        return (int) summary.getDuration();
    }

    @Override
    public File getFile() {
        return file;
    }

    /**
     * Index hint passed to positionAtTime and replaced by its return value; a time of 0 resets it
     * to 0.
     */
    private int previousIndex;
    @Override
    public Position getLocationAtTime(long time, Position oldPos) {
        if(time ==0) {
            previousIndex = 0;
        }
        // time is relative to the flight start, so the summary's start time is added before the
        // lookup.
        previousIndex = summary.positionAtTime(time + summary.getStartTime(), previousIndex, position);
        Position pos;
        if(oldPos == null) {
            pos = new Position(position.getLatitude(),position.getLongitude());
        } else {
            pos = oldPos;
            oldPos.lat = position.getLatitude();
            oldPos.lng = position.getLongitude();
        }
        pos.setAltitude(position.getAltitude());
        pos.setYaw(position.getBearing());
        // Mode is always UNKNOWN here, and roll and pitch aren't touched, so a reused Position
        // keeps its earlier values.
        pos.setMode(FlightMode.UNKNOWN);

        double dist = 0;
        long timeDiff = 0;
        UavPosition priorPos = position;
        // Speed looks back over up to four earlier path points from previousIndex. It adds only
        // steps longer than 100 ms and stops once more than 250 ms have been collected. Example:
        // with points 200 ms and 2 units apart, the totals become 200 ms and 2 units, then 400 ms
        // and 4 units, so the speed is 1000*4/400 = 10.
        for(int x=1; x<5; x++) {
            if(previousIndex< x) continue;
            UavPosition position2 = summary.getPath().get(previousIndex -x);
            long diff = priorPos.getTime() - position2.getTime();
            if(diff > 100) {
                double dist2 = MapUtils.getDistance(priorPos.getLatitude(), priorPos.getLongitude(),
                        position2.getLatitude(), position2.getLongitude());
                timeDiff += diff;
                dist += dist2;
            }
            if(timeDiff > 250) {
                break;
            }
            // priorPos advances even past a step of 100 ms or less, so that short step counts
            // toward neither distance nor time.
            priorPos = position2;
        }
        // If no step was counted, the speed is left as it was, which for a reused oldPos is its
        // previous value.
        if(timeDiff >0) {
            pos.setSpeed(1000d*dist/timeDiff);
        }
        return pos;
    }

    @Override
    public double getMaxAltitude() {
        return summary.getMaxAltitude();
    }

    @Override
    public LatLong getStartPoint() {
        // Queries absolute time 0 with hint 0 and overwrites the shared scratch position.
        summary.positionAtTime(0, 0, position);
        return new LatLong(position.getLatitude(), position.getLongitude());
    }

    @Override
    public long getStartTime() {
        return summary.getStartTime();
    }

    @Override
    public Summary getSummary() {
        return summary;
    }

    @Override
    public boolean hasValidGps() {
        // Always false for this source, whatever the path holds.
        return false;
    }

    @Override
    public double spanLat() {
        return spanLat;
    }

    @Override
    public double spanLong() {
        return spanLng;
    }

    @Override
    public void visitLocations(LocationVisitor visitor) {
        // One Position is refilled for every path point, and only its coordinates, altitude and
        // yaw are set.
        Position position = new Position(0,0);
        for(UavPosition uavPosition : summary.getPath()) {
            position.lat = uavPosition.getLatitude();
            position.lng = uavPosition.getLongitude();
            position.setAltitude(uavPosition.getAltitude());
            position.setYaw(uavPosition.getBearing());
            visitor.visit(position, new Date(uavPosition.getTime()));
        }
    }

    // Rethrows any exception, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(t) so the compiler sees control end there; this line
        // always throws.
        throw (T) thrown;
    }
}
