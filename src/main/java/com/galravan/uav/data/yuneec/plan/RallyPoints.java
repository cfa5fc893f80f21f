/*
 * Rally points as one list of numbers per point plus a version, bound by Gson.
 */
package com.galravan.uav.data.yuneec.plan;

import java.util.List;

public class RallyPoints {
    private List<List<Double>> points;
    private int version;
}
