/*
 * Geofence section of a plan: arrays of circles and polygons plus a version, with no accessors.
 */
package com.galravan.uav.data.yuneec.plan;

public class GeoFence {
    private Circle[] circles;
    private Polygon[] polygons;
    private int version;
}
