/*
 * Column positions within a split telemetry CSV row, plus the minimum column count and the
 * vehicle-type value expected in HPlus rows.
 */
package com.galravan.uav.data.yuneec;

public interface ParserConstants {

    int COLUMNS = 22;

    int DATE_COLUMN = 0;
    int FSK_RSSI_COLUMN = 1;
    int VOLTAGE_COLUMN = 2;
    int ALTITUDE_COLUMN = 4;
    int LATITUDE_COLUMN = 5;
    int LONGITUDE_COLUMN = 6;
    int SATELLITE_COLUMN = 10;
    int ROLL_COLUMN = 11;
    int YAW_COLUMN = 12;
    int PITCH_COLUMN = 13;
    int FLIGHT_MODE_COLUMN = 17;
    int ERROR_FLAG_COLUMN = 20;
    int GPS_ACC_COLUMN = 21;

    int HPLUS_FLIGHT_MODE_COLUMN = 19;
    /**
     * HPlus columns are placed relative to the flight-mode column at 19: error flags at 22,
     * vehicle type at 21 and GPS accuracy at 23.
     */
    int HPLUS_ERROR_FLAG_COLUMN = HPLUS_FLIGHT_MODE_COLUMN + 3;
    int HPLUS_VEHICLE_TYPE_COLUMN = HPLUS_ERROR_FLAG_COLUMN - 1;
    int HPLUS_GPS_ACC_COLUMN = HPLUS_ERROR_FLAG_COLUMN + 1;

    int VEHICLE_TYPE_HPLUS = 5;
}
