/*
 * Geofence circle with centre coordinates, radius, inclusion flag and version, filled by Gson
 * through field names.
 */
package com.galravan.uav.data.yuneec.plan;

public class Circle {
    private double[] center;
    private boolean inclusion;
    private double radius;
    private int version;
}
