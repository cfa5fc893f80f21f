/*
 * Common view of a parsed flight log: its source file, summary, route and visited locations.
 */
package com.galravan.flightcenter.telemetry;

import com.galravan.flightcenter.RouteProvider;
import com.galravan.uav.data.yuneec.Summary;

import java.io.File;

public interface TelemetrySource extends RouteProvider {
    void visitLocations(LocationVisitor visitor);

    File getFile();

    Summary getSummary();
}
