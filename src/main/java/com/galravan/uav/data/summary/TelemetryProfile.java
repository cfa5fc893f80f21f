/*
 * Fixes, per telemetry source, a display name, how GPS accuracy and RSSI are reported, and an
 * end-of-file sync flag; only H520 sets the flag and only MISSION_PLANNER uses dilution of
 * precision.
 */
package com.galravan.uav.data.summary;

public enum TelemetryProfile {
    H480("Typhoon H", GpsAccuracyType.ABSOLUTE, RssiType.DB, false),
    HPLUS("Typhoon H Plus", GpsAccuracyType.ABSOLUTE, RssiType.DB, false),
    H520("Typhoon H520", GpsAccuracyType.ABSOLUTE, RssiType.PERCENT, true),
    MISSION_PLANNER("Mission Planner", GpsAccuracyType.DILUTION_OF_PRECISION, RssiType.VALUE, false);

    private final String name;
    private final GpsAccuracyType gpsType;
    private final RssiType rssiType;
    private final boolean syncToEndOfFile;

    private TelemetryProfile(String name, GpsAccuracyType gpsType, RssiType rssiType, boolean syncToEndOfFile) {
        this.name = name;
        this.gpsType = gpsType;
        this.rssiType = rssiType;
        this.syncToEndOfFile = syncToEndOfFile;
    }

    public GpsAccuracyType getGpsType() {
        return gpsType;
    }

    /**
     * Returns the display string passed to the constructor, not the constant's own name().
     */
    public String getName() {
        return name;
    }

    public RssiType getRssiType() {
        return rssiType;
    }

    public boolean isSyncToEndOfFile() {
        return syncToEndOfFile;
    }
}
