/*
 * Single-command mission item holding command and frame numbers, a parameter list, altitude
 * settings, a jump id and an auto-continue flag, bound by Gson from same-named keys when
 * ItemDeserialiser sees type SimpleItem.
 */
package com.galravan.uav.data.yuneec.plan;

import java.util.List;
import java.util.stream.Collectors;

public class SimpleItem extends Item {
    /**
     * Stored as a string, unlike the numeric altitude fields, so a JSON number under this key is
     * kept as its text.
     */
    private String AMSLAltAboveTerrain;
    private int Altitude;
    private int AltitudeMode;
    private boolean autoContinue;
    private int command;
    private int doJumpId;
    private int frame;
    /**
     * Entries can be null where the JSON array holds null, so readers must check each one.
     */
    private List<Float> params;

    public String getAMSLAltAboveTerrain() {
        return this.AMSLAltAboveTerrain;
    }

    public int getAltitude() {
        return this.Altitude;
    }

    public int getAltitudeMode() {
        return this.AltitudeMode;
    }

    public int getCommand() {
        return this.command;
    }

    public int getDoJumpId() {
        return this.doJumpId;
    }

    public int getFrame() {
        return this.frame;
    }

    public List<Float> getParams() {
        return this.params;
    }

    public boolean isAutoContinue() {
        return this.autoContinue;
    }

    public void setAMSLAltAboveTerrain(String amslAltAboveTerrain) {
        this.AMSLAltAboveTerrain = amslAltAboveTerrain;
    }

    public void setAltitude(int altitude) {
        this.Altitude = altitude;
    }

    public void setAltitudeMode(int altitudeMode) {
        this.AltitudeMode = altitudeMode;
    }

    public void setAutoContinue(boolean autoContinue) {
        this.autoContinue = autoContinue;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public void setDoJumpId(int doJumpId) {
        this.doJumpId = doJumpId;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setParams(List<Float> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Prints null entries as null and joins with commas, so params 1.0, null and 3.5 give
        // 1.0,null,3.5; a missing list prints No params.
        return "SimpleItem " + command + " : " +
                (params != null ? params.stream().map(f -> f != null ? f.toString() : "null").collect(Collectors.joining(",")) : "No params");
    }
}
