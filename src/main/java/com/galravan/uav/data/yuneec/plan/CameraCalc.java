/*
 * Holds camera and image-overlap settings as plain stored values behind getters and setters. No
 * accessor computes anything, so the adjusted footprints are not derived here from sensor size,
 * focal length, overlaps or distance, and they do not change when those are set. When Gson binds
 * this class, as PlanUtils binds the plan classes, it reads and writes fields directly by name, so
 * the capitalised field names are the JSON keys and must keep their exact spelling, while accessor
 * names play no part in parsing.
 */
package com.galravan.uav.data.yuneec.plan;

public class CameraCalc {
    /**
     * When the JSON lacks a key, Gson leaves the field as the implicit constructor made it: zero
     * for numbers, false for flags and null for CameraName, so callers of getCameraName must allow
     * for null.
     */
    private float AdjustedFootprintFrontal;
    private float AdjustedFootprintSide;
    private String CameraName;
    private float DistanceToSurface;
    private boolean DistanceToSurfaceRelative;
    private boolean FixedOrientation;
    private float FocalLength;
    private float FrontalOverlap;
    private float ImageDensity;
    /**
     * These dimensions are ints, so a fractional JSON number under their keys makes the parse fail
     * rather than truncate.
     */
    private int ImageHeight;
    private int ImageWidth;
    private boolean Landscape;
    private float MinTriggerInterval;
    private float SensorHeight;
    private float SensorWidth;
    private float SideOverlap;
    private boolean ValueSetIsDistance;
    /**
     * Although lower-case unlike its neighbours, this is still the exact key spelling, since Gson
     * does not change case.
     */
    private int version;

    public float getAdjustedFootprintFrontal() {
        return this.AdjustedFootprintFrontal;
    }

    public float getAdjustedFootprintSide() {
        return this.AdjustedFootprintSide;
    }

    public String getCameraName() {
        return this.CameraName;
    }

    public float getDistanceToSurface() {
        return this.DistanceToSurface;
    }

    public boolean isDistanceToSurfaceRelative() {
        return this.DistanceToSurfaceRelative;
    }

    public boolean isFixedOrientation() {
        return this.FixedOrientation;
    }

    public float getFocalLength() {
        return this.FocalLength;
    }

    public float getFrontalOverlap() {
        return this.FrontalOverlap;
    }

    public float getImageDensity() {
        return this.ImageDensity;
    }

    public int getImageHeight() {
        return this.ImageHeight;
    }

    public int getImageWidth() {
        return this.ImageWidth;
    }

    public boolean isLandscape() {
        return this.Landscape;
    }

    public float getMinTriggerInterval() {
        return this.MinTriggerInterval;
    }

    public float getSensorHeight() {
        return this.SensorHeight;
    }

    public float getSensorWidth() {
        return this.SensorWidth;
    }

    public float getSideOverlap() {
        return this.SideOverlap;
    }

    public boolean isValueSetIsDistance() {
        return this.ValueSetIsDistance;
    }

    public int getVersion() {
        return this.version;
    }

    public void setAdjustedFootprintFrontal(float adjustedFootprintFrontal) {
        this.AdjustedFootprintFrontal = adjustedFootprintFrontal;
    }

    public void setAdjustedFootprintSide(float adjustedFootprintSide) {
        this.AdjustedFootprintSide = adjustedFootprintSide;
    }

    public void setCameraName(String cameraName) {
        this.CameraName = cameraName;
    }

    public void setDistanceToSurface(float distanceToSurface) {
        this.DistanceToSurface = distanceToSurface;
    }

    public void setDistanceToSurfaceRelative(boolean distanceToSurfaceRelative) {
        this.DistanceToSurfaceRelative = distanceToSurfaceRelative;
    }

    public void setFixedOrientation(boolean fixedOrientation) {
        this.FixedOrientation = fixedOrientation;
    }

    public void setFocalLength(float focalLength) {
        this.FocalLength = focalLength;
    }

    /**
     * No range check is done: any float, including a negative value or NaN, is stored as given,
     * and the same holds for every setter in this class.
     */
    public void setFrontalOverlap(float frontalOverlap) {
        this.FrontalOverlap = frontalOverlap;
    }

    public void setImageDensity(float imageDensity) {
        this.ImageDensity = imageDensity;
    }

    public void setImageHeight(int imageHeight) {
        this.ImageHeight = imageHeight;
    }

    public void setImageWidth(int imageWidth) {
        this.ImageWidth = imageWidth;
    }

    public void setLandscape(boolean landscape) {
        this.Landscape = landscape;
    }

    public void setMinTriggerInterval(float minTriggerInterval) {
        this.MinTriggerInterval = minTriggerInterval;
    }

    public void setSensorHeight(float sensorHeight) {
        this.SensorHeight = sensorHeight;
    }

    public void setSensorWidth(float sensorWidth) {
        this.SensorWidth = sensorWidth;
    }

    public void setSideOverlap(float sideOverlap) {
        this.SideOverlap = sideOverlap;
    }

    public void setValueSetIsDistance(boolean valueSetIsDistance) {
        this.ValueSetIsDistance = valueSetIsDistance;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
