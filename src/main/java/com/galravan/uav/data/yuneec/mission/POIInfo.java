/*
 * Serializable point of interest holding latitude, longitude and a relative height; its field
 * names, types and serialVersionUID define the layout that MissionWriter and MissionReader
 * exchange.
 */
package com.galravan.uav.data.yuneec.mission;

import java.io.Serializable;

public class POIInfo implements Serializable {
    private static final long serialVersionUID = 5811779346481888469L;
    public double lat;
    public double lon;
    public float rheight;

    /**
     * Deserialization does not run this constructor, so the default height of 50 applies only to
     * instances built in code.
     */
    public POIInfo() {
        this.rheight = 50.0f;
    }

    public double getLat() {
        return this.lat;
    }

    public double getLon() {
        return this.lon;
    }

    public float getRheight() {
        return this.rheight;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setRheight(float rheight) {
        this.rheight = rheight;
    }

    @Override
    public String toString() {
        return "POI " + lat + ", " + lon + " @ " + rheight;
    }
}
