/*
 * Maps numeric flight-mode codes from telemetry to named modes, each carrying two display colours
 * and, for some, a second code used in HPlus logs. forValue looks a code up in either numbering,
 * and FLYING_MODES lists the modes that Summary's builder treats as being in the air.
 */
package com.galravan.uav.data.yuneec;

import static com.galravan.uav.data.yuneec.UiConstants.*;

import java.util.Arrays;
import java.util.List;

public enum FlightMode {
	BLUE_SOLID(0, BLUE, BLUE),
	BLUE_FLASHING(1, BLUE, WHITE),
	BLUE_NO_GPS(2, BLUE, BLACK),
	PURPLE_SOLID(3, PURPLE, PURPLE, 5),
	PURPLE_FLASHING(4, PURPLE, WHITE),
	PURPLE_NO_GPS(5, PURPLE, BLACK),
	SMART(6, GREEN, GREEN, 6),
	SMART_NO_GPS(7, GREEN, BLACK),
	MOTORS_STARTING(8, WHITE, WHITE),
	TEMP_CALIBRATION(9, YELLOW, BLUE),
	PRESSURE_CALIBRATION(10, YELLOW, RED),
	ACCEL_CALIBRATION(11, GREEN, BLUE),
	EMERGENCY_KILLED(12, RED, RED),
	RTH_HOME(13, RED, BLACK, 12),
	RTH_LANDING(14, RED, WHITE, 13),
	BINDING(15, BLACK, RED),
	READY(16, BLUE, PURPLE, 10),
	WAITING_FOR_RC(17, BLACK, YELLOW),
	COMPASS_CALIBRATION(18, YELLOW, GREEN),
	UNKNOWN(19, YELLOW, YELLOW),
	AGILITY_MODE(20, BLACK, GREEN),
	FOLLOW_ME(21, CYAN, CYAN),
	FOLLOW_ME_NO_GPS(22, CYAN, BLACK),
	WATCH_ME(23, GREY, GREY),
	WATCH_ME_NO_GPS(24, GREY, BLACK),
	CURVED_CABLE(26, CYAN, GREY),
	JOURNEY(27, CYAN, BLUE),
	POI(28, CYAN, RED),
	ORBIT(29, CYAN, GREEN),
	/**
	 * Modes whose primary code is -1 are reached only through their HPlus code, so HPlus lines map
	 * onto the same set of modes as H480 lines.
	 */
	SPORT(-1, BLUE, BLUE, 7),
	MANUAL(-1, CYAN, CYAN, 4),
	MODE_8(-1, GREY, GREY, 8),
	NO_GPS(-1, YELLOW, YELLOW, 17);
	private final int mode;
	private final int colour1;
	private final int colour2;
	/**
	 * The three-argument constructor sets this to -1 for modes that have no HPlus code.
	 */
	private final int hplusMode;

	FlightMode(int mode, int colour1, int colour2) {
		this.mode = mode;
		this.colour1 = colour1;
		this.colour2 = colour2;
		hplusMode = -1;
	}

	FlightMode(int mode, int colour1, int colour2, int hplusMode) {
		this.mode = mode;
		this.colour1 = colour1;
		this.colour2 = colour2;
		this.hplusMode = hplusMode;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose HPlus or primary code
	 * equals value, or null when none does; for example, 5 gives PURPLE_SOLID for HPlus and
	 * PURPLE_NO_GPS otherwise.
	 */
	public static FlightMode forValue(int value, boolean isHplus) {
		for (FlightMode m : FlightMode.values()) {
			if (isHplus) {
				if (m.hplusMode == value)
					return m;
			} else if (m.mode == value)
				return m;
		}
		return null;
	}

	public static final List<FlightMode> FLYING_MODES = Arrays.asList(
			BLUE_SOLID, BLUE_FLASHING, BLUE_NO_GPS, PURPLE_SOLID, PURPLE_FLASHING, PURPLE_NO_GPS,
			SMART, SMART_NO_GPS, MOTORS_STARTING, RTH_HOME, RTH_LANDING, AGILITY_MODE,
			FOLLOW_ME, FOLLOW_ME_NO_GPS, WATCH_ME, WATCH_ME_NO_GPS, CURVED_CABLE,
			JOURNEY, POI, ORBIT, SPORT, MANUAL
	);
	public int getColour1() {
		return colour1;
	}

	public int getColour2() {
		return colour2;
	}

	public int getHPlusMode() {
		return hplusMode;
	}

	public int getMode() {
		return mode;
	}

}
