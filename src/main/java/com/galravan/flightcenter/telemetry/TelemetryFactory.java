/*
 * Picks a parser for a flight log file according to the drone type and returns it as a
 * TelemetrySource, so callers work with one interface whatever the log format. H480 and HPLUS both
 * get a CSVParser and differ only in its boolean flag, while H520 gets an H520Parser. Three kinds
 * of checked parser-construction failure are logged and rethrown as IOException, so callers handle
 * a single exception type.
 */
package com.galravan.flightcenter.telemetry;

import android.util.Log;

import com.galravan.flightclient.model.DroneType;
import com.galravan.uav.data.ParserListener;
import com.galravan.uav.data.StreamException;
import com.galravan.uav.data.mavlink.DefinitionException;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TelemetryFactory {
    private static final String TAG = "TelemetryFactory";

    public static TelemetrySource forFile(File logFile, DroneType droneType, ParserListener listener) throws IOException {
        try {
            // A drone type with no case here ends in IOException; a null droneType makes the enum
            // switch itself throw NullPointerException.
            switch (droneType) {
                case H480:
                    return new CSVParser(logFile, false, listener);
                case HPLUS:
                    return new CSVParser(logFile, true, listener);
                case H520:
                    return new H520Parser(logFile, listener);
                default:
                    throw new IOException("Unknown drone type" + droneType);
            }
        } catch (DefinitionException e) {
            Log.e(TAG, "Could not build parser definitions", e);
            throw new IOException("Failed to read telemetry", e);
        } catch (StreamException se) {
            Log.e(TAG, "Could not read stream", se);
            throw new IOException("Failed to read telemetry", se);
        } catch (XmlPullParserException xpe) {
            Log.e(TAG, "Could not parse XML", xpe);
            throw new IOException("Failed to read telemetry", xpe);
        }
    }

}
