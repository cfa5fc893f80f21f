package com.galravan.flightcenter.maps;

import lombok.SneakyThrows;

import com.google.gson.annotations.SerializedName;

/**
 * A latitude/longitude point in the WGS84 coordinate system
 */
public class LatLong implements Cloneable {
    /**
     * The latitude
     */
    @SerializedName("latitude")
    public double lat;
    /**
     * The longitude.
     */
    @SerializedName("longitude")
    public double lng;

    /**
     * Constructs a latitude/longitude coordinate with the given latitude and
     * longitude.
     *
     * @param lat The latitude in degrees.
     * @param lng The longitude in degrees.
     */
    public LatLong(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    @SneakyThrows
    protected Object clone() {
        // Fields are primitives only, so the shallow copy is independent. Because the class
        // implements Cloneable, the checked exception that @SneakyThrows hides is not thrown here.
        return super.clone();
    }

    public double getLatitude() {
        return this.lat;
    }

    public double getLongitude() {
        return this.lng;
    }

    public void setLatLong(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString() {
        return "Coordinates: " + this.lat + ", " + this.lng;
    }
}
