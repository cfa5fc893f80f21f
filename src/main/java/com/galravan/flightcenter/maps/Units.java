package com.galravan.flightcenter.maps;

/**
 * Distance units, as used for speeds given per hour.
 */
public enum Units {
    /**
     * The number is meters per unit, so toMeters(2) gives 2000.
     */
    KILOMETERS(1000);

    private final double meters;

    Units(double meters) {
        this.meters = meters;
    }

    public double toMeters(double value) {
        return value * meters;
    }
}
