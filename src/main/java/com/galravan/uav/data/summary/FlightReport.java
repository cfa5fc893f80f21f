/*
 * Holds one flight session summary as mutable fields with plain getters and setters that check
 * nothing. Numeric fields start at 0 and object fields at null until set, so readers cannot tell
 * an unset count or distance from a true zero.
 */
package com.galravan.uav.data.summary;

import java.util.Date;

public class FlightReport {
    /**
     * The Date is stored and returned as the same object, so changes made through either reference
     * show here.
     */
    private Date date;
    private String location;
    /**
     * Latitude and longitude are separate from the weather's own coordinates and are not kept in
     * step with them.
     */
    private double latitude;
    private double longitude;
    private int flightCount;
    private long durationMs;
    private double maxAltitude;
    private double distanceTravelled;
    /**
     * Name of the telemetry file only; nothing here opens or checks it.
     */
    private String telemetryFilename;
    private String notes;
    /**
     * Optional weather snapshot; null until setWeather is called.
     */
    private Weather weather;

    public Date getDate() {
        return date;
    }
    public double getDistanceTravelled() {
        return distanceTravelled;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getFlightCount() {
        return flightCount;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocation() {
        return location;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getMaxAltitude() {
        return maxAltitude;
    }

    public String getNotes() {
        return notes;
    }

    public String getTelemetryFilename() {
        return telemetryFilename;
    }

    public Weather getWeather() {
        return weather;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDistanceTravelled(double distanceTravelled) {
        this.distanceTravelled = distanceTravelled;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setFlightCount(int flightCount) {
        this.flightCount = flightCount;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setTelemetryFilename(String telemetryFilename) {
        this.telemetryFilename = telemetryFilename;
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
    }
}
