/*
 * Holds a weather snapshot for a place and time as mutable fields with plain accessors. Latitude,
 * longitude and time are primitives that read 0 until set, while the other fields are wrappers or
 * strings, so an unset reading is null rather than 0.
 */
package com.galravan.uav.data.summary;

public class Weather {
    private double latitude;
    private double longitude;
    /**
     * Set only through setTimeMillisUTC; no conversion or zone handling is done here.
     */
    private long timeMillisUTC;
    private Double temperatureC;
    private Integer humidityPercent;
    private String weatherNote;
    /**
     * Capitalized field name; the setter's parameter differs in case, so its assignment needs no
     * this.
     */
    private Double WindSpeedMetersSec;
    /**
     * Bearing carries no range check; any int is stored.
     */
    private Integer windBearing;
    private Integer cloudCoverPercent;

    public Weather() {
    }

    public Integer getCloudCoverPercent() {
        return cloudCoverPercent;
    }

    public Integer getHumidityPercent() {
        return humidityPercent;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Double getTemperatureC() {
        return temperatureC;
    }

    public long getTimeMillisUTC() {
        return timeMillisUTC;
    }

    public String getWeatherNote() {
        return weatherNote;
    }

    public Integer getWindBearing() {
        return windBearing;
    }

    public Double getWindSpeedMetersSec() {
        return WindSpeedMetersSec;
    }

    public void setCloudCoverPercent(Integer cloudCoverPercent) {
        this.cloudCoverPercent = cloudCoverPercent;
    }

    public void setHumidityPercent(Integer humidityPercent) {
        this.humidityPercent = humidityPercent;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTemperatureC(Double temperatureC) {
        this.temperatureC = temperatureC;
    }

    public void setTimeMillisUTC(long timeMillisUTC) {
        this.timeMillisUTC = timeMillisUTC;
    }

    public void setWeatherNote(String weatherNote) {
        this.weatherNote = weatherNote;
    }

    public void setWindBearing(Integer windBearing) {
        this.windBearing = windBearing;
    }

    public void setWindSpeedMetersSec(Double windSpeedMetersSec) {
        WindSpeedMetersSec = windSpeedMetersSec;
    }
}
