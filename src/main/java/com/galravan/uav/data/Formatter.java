/*
 * Turns a double into display text, one enum constant per kind of value, and parses typed
 * distances back into meters. DISTANCE, ALTITUDE, SPEED, TEMP and parseDistance read one static
 * displayUnits setting. That setting starts as METRIC and is changed only by setDisplayUnits, so
 * one call changes the output of every constant. Each constant overrides format, so the base
 * version is never reached through a constant. TIME and DATE share one static SimpleDateFormat
 * instance each.
 */
package com.galravan.uav.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public enum Formatter {
	DISTANCE {
		@Override
		public String format(double value)
		{
			switch (displayUnits) {
				case IMPERIAL:
					// The value is in meters and is converted to feet. 2640 ft is half a mile;
					// above it the result is in miles, so 1000 m becomes 3280.84 ft, then 3280.84
					// / 5280 = "0.62mi".
					double feet = metersToFeet(value);
					if (feet > 2640) {
						// more than half a mile
						return String.format("%1$.2fmi", feet / 5280);
					} else {
						return String.format("%1$.0fft", feet);
					}
				case METRIC:
					// The test is strictly greater, so exactly 1000 gives "1000m", while 1500
					// gives "1.50km".
					if (value > 1000) {
						return String.format("%1$.2fkm", value / 1000);
					} else {
						return String.format("%1$.0fm", value);
					}
				default:
					throw new IllegalArgumentException("Display units not supported " + displayUnits);
			}

		}
	},
	ALTITUDE {
		@Override
		public String format(double value)
		{
			switch (displayUnits) {
				case IMPERIAL:
					return String.format("%1$.0fft", metersToFeet(value));
				case METRIC:
					// Metric altitude keeps two decimals, while imperial altitude is rounded to
					// whole feet.
					return String.format("%1$.2fm", value);
				default:
					throw new IllegalArgumentException("Display units not supported " + displayUnits);
			}
		}
	},
	VOLTS {
		@Override
		public String format(double value)
		{
			return String.format("%1$.1fV", value);
		}
	},
	MILLIS {
		@Override
		public String format(double value)
		{
			// The value is in milliseconds. Every unit is computed from the int cast of the value,
			// so values beyond the int range saturate. Example: 90061000 ms gives 25 hours, 1501 %
			// 60 = 1 minute and 90061 % 60 = 1 second, so "25h 1m 1s".
			if (value < 1000) {
				return String.format("%1$.0fms", value);
			} else if (value < 60000) {
				// seconds
				return String.format("%1$.1fs", value / 1000);
			} else if (value < 60000 * 60) {
				return String.format(" %1$dm %2$ds", (int) value / 60000, (int) value / 1000 % 60);
			} else {
				return String.format("%1$dh %2$dm %3$ds", (int) value / (60000 * 60), (int) value / 60000 % 60,
						(int) value / 1000 % 60);
			}
		}
	},
	ONE_DP {
		@Override
		public String format(double value)
		{
			return String.format("%1$.1f", value);
		}
	},
	TIME {
		@Override
		public String format(double value)
		{
			// The value is epoch milliseconds, rounded to the nearest whole one and shown in the
			// default time zone.
			Date date = new Date(Math.round(value));
			return TIME_FOMAT.format(date);
		}
	},
	DATE {
		@Override
		public String format(double value)
		{
			long millis = Math.round(value);
			// A zero timestamp is treated as unset and shown as "--" instead of the epoch date.
			if (millis == 0) return "--";
			
			Date date = new Date(millis);
			return DATE_FOMAT.format(date);
		}
	},
	SPEED {
		@Override
		public String format(double value)
		{
			switch (displayUnits) {
				case IMPERIAL:
					// The input is meters per second; multiplying by 3600 gives meters per hour.
					// 10 m/s gives 36000 / 1609.34 = "22.4mph", or 36000 / 1000 = "36.0kmh" in
					// metric.
					return String.format("%1$.1fmph", (value * 3600) / MILES_TO_METERS_MULTIPLIER);
				case METRIC:
					return String.format("%1$.1fkmh", (value * 60 * 60) / 1000);
				default:
					throw new IllegalArgumentException("Display units not supported " + displayUnits);
			}
		}
	},
	BEARING {
		@Override
		public String format(double value)
		{
			// The 16 compass points are 22.5° apart, and adding 0.5 rounds to the nearest one.
			// 350° gives 15.56 + 0.5, floored to 16, and 16 % 16 wraps back to "N".
			int index = (int) Math.floor((value / 22.5) + 0.5);
			String[] directions = new String[] { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW",
					"WSW", "W", "WNW", "NW", "NNW" };
			return directions[index % 16];
		}
	},
	TEMP {
		@Override
		public String format(double value)
		{
			switch (displayUnits) {
				case METRIC:
					return String.format("%1$.1f°C", value);
				case IMPERIAL:
					// The input is Celsius; the imperial case converts it, so 20 becomes 68.0°F.
					return String.format("%1$.1f°F", ((value * 9) / 5) + 32);
				default:
					throw new IllegalArgumentException("Display units not supported " + displayUnits);
			}
		}
	};
	public static final double METERS_TO_FEET_MULTIPILER = 3.28084;
	public static final double MILES_TO_METERS_MULTIPLIER = 1609.34;
	/**
	 * One value is shared by all constants and all callers.
	 */
	private static DisplayUnits displayUnits = DisplayUnits.METRIC;

	/**
	 * Both formats are built once with the default locale and reused on every call.
	 */
	private static SimpleDateFormat TIME_FOMAT = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	private static SimpleDateFormat DATE_FOMAT = new SimpleDateFormat("EEE dd MMM HH:mm:ss", Locale.getDefault());



	/**
	 * Returns meters. The input is lowercased, trimmed, and its decimal comma turned into a dot,
	 * and the unit suffix picks the conversion. "1,5 km" gives 1500 and "100ft" gives 30.48. A
	 * null or empty string throws NumberFormatException, as does any unparsable number.
	 */
	public static double parseDistance(String str) {
		if (str == null || str.length() == 0) {
			throw new NumberFormatException();
		}
		str = str.toLowerCase().trim().replace(',', '.');
		if (str.endsWith("mi")) {
			return Double.parseDouble(str.substring(0, str.length() - 2).trim()) * MILES_TO_METERS_MULTIPLIER;
		}
		// This check must come before the "m" check, because "km" also ends in "m".
		if (str.endsWith("km")) {
			return Double.parseDouble(str.substring(0, str.length() - 2).trim()) * 1000;
		}
		if (str.endsWith("m")) {
			return Double.parseDouble(str.substring(0, str.length() - 1).trim());
		}
		if (str.endsWith("ft")) {
			return Double.parseDouble(str.substring(0, str.length() - 2).trim()) / METERS_TO_FEET_MULTIPILER;
		}
		// A trailing apostrophe means feet, the same as "ft".
		if (str.endsWith("'")) {
			return Double.parseDouble(str.substring(0, str.length() - 1).trim()) / METERS_TO_FEET_MULTIPILER;
		} 
		// A bare number is read in the current display units, so under IMPERIAL "100" means 100
		// ft, about 30.48 m.
		double dist = Double.parseDouble(str); 
		switch (displayUnits) {
			case IMPERIAL:
				return feetToMeters(dist);
			default:
				return dist;
		}
	}
	
	/**
	 * The setting is static, so it applies to all later formatting and parsing everywhere.
	 */
	public static void setDisplayUnits(DisplayUnits displayUnits) 
	{
		Formatter.displayUnits = displayUnits;
	}

	public static double feetToMeters(double feet)
	{
		return feet / METERS_TO_FEET_MULTIPILER;
	}
	
	private static double metersToFeet(double meters)
	{
		return meters * METERS_TO_FEET_MULTIPILER;
	}

	public String format(double value)
	{
		throw new IllegalArgumentException("Not supported");
	}

}
