/*
 * Geofence polygon holding vertex lists, an inclusion flag and a version, bound by Gson with no
 * accessors.
 */
package com.galravan.uav.data.yuneec.plan;

import java.util.List;

public class Polygon {
    private boolean inclusion;
    private List<List<Double>> polygon;
    private int version;
}
