/*
 * Serializable waypoint holding a position, a relative height, an int action with text labels, and
 * private fields for a float action, index, count, gimbal pitch, yaw and velocity. The field set
 * and serialVersionUID fix the serialized form, so renaming or retyping a field changes what is
 * written and read. Yaw is stored in radians and converted to and from degrees by getUavYawDegrees
 * and setmUavYawDegrees.
 */
package com.galravan.uav.data.yuneec.mission;

import java.io.Serializable;

public class WaypointInfo implements Serializable {
    static final long serialVersionUID = -360248644345323719L;

    public int action = 0;
    public double lat;
    public double lon;
    public float rheight;
    private float mAction;
    private short mCount;
    private float mGimbalPitch;
    private short mIndex;
    private float mUavYaw;
    private float mVelocity;


    /**
     * Deserialization skips this constructor, so the stored values replace these defaults.
     */
    public WaypointInfo() {
        this.mAction = 1.0f;
        this.rheight = 20.0f;
    }


    /**
     * Labels cover 0 to 3; any other value, including a negative one, gives Unknown.
     */
    public String action() {
        switch (action) {
            case 0:
                return "None";
            case 1:
                return "Start Record";
            case 2:
                return "Stop Record";
            case 3:
                return "Take Photo";
            default:
                return "Unknown";
        }
    }

    public int getAction() {
        return this.action;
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

    public float getUavYawDegrees() {
        // Converts radians to degrees, adds 360 and wraps with a float remainder: -π/2 gives -90 +
        // 360 = 270, and π/2 gives 450 % 360 = 90. Results fall in [0, 360) for yaws of at least
        // -360 degrees.
        return (float) (Math.toDegrees(this.mUavYaw) + 360.0d) % 360.0f;
    }

    public float getmAction() {
        return this.mAction;
    }

    public short getmCount() {
        return this.mCount;
    }

    public float getmGimbalPitch() {
        return this.mGimbalPitch;
    }

    public short getmIndex() {
        return this.mIndex;
    }

    public float getmUavYaw() {
        return this.mUavYaw;
    }

    public float getmVelocity() {
        return this.mVelocity;
    }

    public void setAction(int action) {
        this.action = action;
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

    public void setmAction(float mAction) {
        this.mAction = mAction;
    }

    public void setmCount(short mCount) {
        this.mCount = mCount;
    }

    public void setmGimbalPitch(float mGimbalPitch) {
        this.mGimbalPitch = mGimbalPitch;
    }

    public void setmIndex(short mIndex) {
        this.mIndex = mIndex;
    }

    public void setmUavYaw(float mUavYaw) {
        this.mUavYaw = mUavYaw;
    }

    /**
     * Wraps the angle into [-180, 180] by whole turns before storing it in radians: 270 becomes
     * -90 and is stored as -π/2, which getUavYawDegrees reports as 270 again.
     */
    public void setmUavYawDegrees(float degrees) {
        while (degrees < -180.0f) {
            degrees += 360.0f;
        }
        while (degrees > 180.0f) {
            degrees -= 360.0f;
        }
        mUavYaw = (float) Math.toRadians(degrees);
    }

    public void setmVelocity(float mVelocity) {
        this.mVelocity = mVelocity;
    }

    @Override
    public String toString() {
        return "Waypoint (" + this.mIndex + "/" + this.mCount + ") " + this.lat + "," + this.lon + " @ " + this.rheight +
                " -> " + this.mAction + " yaw " + this.mUavYaw + " vel " + this.mVelocity + " gimbal pitch " + this.mGimbalPitch;
    }
    
}
