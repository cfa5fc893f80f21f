/*
 * Names how a GPS accuracy figure is expressed: absolute or dilution of precision.
 */
package com.galravan.uav.data.summary;

public enum GpsAccuracyType {
    ABSOLUTE,
    DILUTION_OF_PRECISION
}
