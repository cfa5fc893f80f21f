package com.galravan.flightcenter.telemetry;

import com.galravan.flightcenter.maps.Position;

import java.util.Date;

/**
 * Callback receiving each location along a flight path with its time.
 */
public interface LocationVisitor {

    /**
     * The position object may be reused between calls, so it should be copied if kept.
     */
    void visit(Position position, Date time);
}
