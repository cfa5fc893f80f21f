/*
 * Grades signal strength or GPS accuracy into four levels, each with an ARGB display colour.
 */
package com.galravan.flightcenter.telemetry;

public enum Threshold {
    POOR(0xFFFF6060), REASONABLE(0xFFFFD0A0), GOOD(0xFFD0FFA0), VERY_GOOD(0xFF60FF60);

    private final int colour;

    Threshold(int colour) {
        this.colour = colour;
    }

    /**
     * Higher is better: -70 gives REASONABLE, -60 GOOD, -50 VERY_GOOD.
     */
    public static Threshold forFsk(int fsk) {

        if (fsk <= -85) return POOR;
        else if (fsk <= -70) return REASONABLE;
        else if (fsk <= -55) return GOOD;
        else return VERY_GOOD;
    }


    /**
     * Lower is better: 2.0 gives REASONABLE, 0.8 VERY_GOOD.
     */
    public static Threshold forGpsAcc(double gpsAcc) {
        if (gpsAcc >= 2.5) return POOR;
        else if (gpsAcc >= 1.8) return REASONABLE;
        else if (gpsAcc >= 1.0) return GOOD;
        else return VERY_GOOD;
    }

    public int getColour() {
        return colour;
    }
}
