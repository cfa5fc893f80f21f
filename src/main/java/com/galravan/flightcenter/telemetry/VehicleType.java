/*
 * Declares VehicleType as an enum with no constants, so it has no values.
 */
package com.galravan.flightcenter.telemetry;

public enum VehicleType {
    ;
}
