/*
 * Holds one cable-cam waypoint: latitude and longitude from LatLong plus altitude, attitude and
 * gimbal angles, its index and optional features. Yaw and gimbal yaw set through the setters are
 * shifted by convertYaw and read back through the getSafe methods, while the constructor stores
 * them unshifted. Feature queries answer false when no features are attached.
 */
package com.galravan.flightcenter.cablecam;

import com.galravan.flightcenter.maps.LatLong;

import com.google.gson.annotations.SerializedName;

public class Waypoint extends LatLong {
    private double altitude;
    private final double roll;
    private double pitch;
    private double yaw;
    private double gimbalPitch;
    /**
     * Gson reads and writes this field under the key gimbalYam, and index under pointerIndex.
     */
    @SerializedName("gimbalYam")
    private double gimbalYaw;
    @SerializedName(value = "pointerIndex")
    private int index;
    private WaypointFeature features;

    private static final int MIDPOINT = 180;
    private static final int FULL_CIRCLE = 360;
    private static final double UNDO_YAW_OFFSET = -660.0;

    public Waypoint(int index, double lat, double lng, double altitude, double roll, double pitch, double yaw, double gimbalPitch, double gimbalYaw) {
        super(lat, lng);

        this.index = index;
        this.altitude = altitude;
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
        this.gimbalPitch = gimbalPitch;
        this.gimbalYaw = gimbalYaw;
    }

    @Override
    public Object clone() {
        return super.clone();
    }

    public double getAltitude() {
        return altitude;
    }

    public WaypointFeature getFeatures() {
        return features;
    }

    public double getGimbalPitch() {
        return gimbalPitch;
    }

    public double getGimbalYaw() {
        return gimbalYaw;
    }

    public int getIndex() {
        return index;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    /**
     * A stored 630 gives -30 and 500 gives -160; values up to 360 are returned as stored.
     */
    public double getSafeGimbalYaw() {
        double yaw = gimbalYaw;

        if (yaw > FULL_CIRCLE) {
            // Undo the offset added by convertYaw
            yaw += UNDO_YAW_OFFSET;
        }

        return yaw;
    }

    public double getSafeYaw() {
        double yaw = this.yaw;

        if (yaw > FULL_CIRCLE) {
            // Undo the offset added by convertYaw
            yaw += UNDO_YAW_OFFSET;
        }

        return yaw;
    }

    /**
     * Copies through the constructor, so yaw values already shifted are not shifted again; the
     * copy carries no features.
     */
    public Waypoint getWaypoint() {
        return new Waypoint(index, this.lat, this.lng, altitude, roll, pitch, yaw, gimbalPitch, gimbalYaw);
    }

    public double getYaw() {
        return yaw;
    }

    public boolean isSplit() {
        return (features != null) && features.isSplitFlight();
    }

    public boolean isStraighten() {
        return (features != null) && features.isStraighten();
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setFeatures(WaypointFeature features) {
        this.features = features;
    }

    public void setGimbalPitch(double gimbalPitch) {
        this.gimbalPitch = gimbalPitch;
    }

    public void setGimbalYaw(double yaw) {
        this.gimbalYaw = convertYaw(yaw);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public void setYaw(double yaw) {
        this.yaw = convertYaw(yaw);
    }

    @Override
    public String toString() {
        return "Wp (" + index + ") " + lat + "," + lng + " brng " + yaw;
    }

    /**
     * Negative angles gain 660 and angles from 180 up to 360 gain 300, so -30 becomes 630 and 200
     * becomes 500; 0 to 180 and anything from 360 up pass through.
     */
    private double convertYaw(double yaw) {
        if (yaw < 0) {
            yaw += 660.0;
        } else if (yaw < MIDPOINT) {
            // Prefer results inside the range
        } else if (yaw < FULL_CIRCLE) {
            yaw += 300.0;
        }

        return yaw;
    }
}
