/*
 * Turns one split CSV row from a Typhoon log into typed telemetry values: time, position,
 * altitude, signal, voltage, bearing and GPS accuracy. HPlus rows differ in how the bearing is
 * derived and in which column holds GPS accuracy.
 */
package com.galravan.uav.data.yuneec;

import static com.galravan.uav.data.yuneec.ParserConstants.ALTITUDE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.COLUMNS;
import static com.galravan.uav.data.yuneec.ParserConstants.DATE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.FSK_RSSI_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.GPS_ACC_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.HPLUS_GPS_ACC_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.LATITUDE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.LONGITUDE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.SATELLITE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.VOLTAGE_COLUMN;
import static com.galravan.uav.data.yuneec.ParserConstants.YAW_COLUMN;

import com.galravan.uav.data.DateParser;
import com.galravan.uav.data.TelemetryLine;

public class YuneecLine extends TelemetryLine {

    private final boolean isHPlus;

    public YuneecLine(String[] parts, boolean isHPlus) {
        super(parts);
        this.isHPlus = isHPlus;
    }

    @Override
    public boolean parseColumns(DateParser dateParser) {
        // Rows with fewer than 22 parts are rejected with an exception rather than read partly.
        if (getParts().length < COLUMNS) {
            throw new IllegalArgumentException("Missing columns in line, expected 22 found " + getParts().length);
        }
        StringBuilder buffer = new StringBuilder();
        boolean gotGoodGPS = false;
        // The date parser writes the date text into the buffer, and that text then replaces the
        // raw date column.
        setTime(dateParser.parseDateTime(get(DATE_COLUMN), buffer));
        set(DATE_COLUMN, buffer.toString());
        double lat = Double.parseDouble(get(LATITUDE_COLUMN));
        double lon = Double.parseDouble(get(LONGITUDE_COLUMN));
        setLatitude(lat);
        setLongitude(lon);
        setAltitude(Float.parseFloat(get(ALTITUDE_COLUMN)));
        int fskRssi = Integer.parseInt(get(FSK_RSSI_COLUMN));
        // A zero reading is stored as Integer.MIN_VALUE so that it counts as missing rather than
        // as a real signal value.
        setFsk_rssi(fskRssi == 0 ? Integer.MIN_VALUE : fskRssi);  // 0 -> Missing
        int satellites = Integer.parseInt(get(SATELLITE_COLUMN));
        setVoltage(Float.parseFloat(get(VOLTAGE_COLUMN)));
        if (isHPlus) {
            // Converts HPlus yaw to a bearing: yaw 0 gives 90, yaw 90 gives 0, and yaw 180 gives
            // 270.
            setBearing((450f - Float.parseFloat(get(YAW_COLUMN))) % 360);
            setGpsAcc(Float.parseFloat(get(HPLUS_GPS_ACC_COLUMN)));
        } else {
            setBearing(Float.parseFloat(get(YAW_COLUMN)));
            setGpsAcc(Float.parseFloat(get(GPS_ACC_COLUMN)));
        }
        // The location is marked invalid with fewer than 4 satellites or at exactly 0,0; this
        // method never marks it valid.
        if (satellites < 4 || lat == 0 && lon == 0) {
            setValidLocation(false);
        }

        // The return value reports good GPS only with 10 or more satellites, separately from
        // whether the location is valid.
        if (satellites > 9) {
            gotGoodGPS = true;
        }
        return gotGoodGPS;
    }

}
