package com.galravan.uav.data;

/**
 * Great-circle helpers on a sphere of 6371 km; angles are in degrees and distances in metres.
 */
public class MapUtils {

	public static final int EARTH_RADIUS_METERS = 6371000;

	@Deprecated
	public static double debugDistance(double lat1, double long1, double lat2, double long2) {

		double acosArg = Math.sin(lat2 * Math.PI / 180.0) * Math.sin(lat1 * Math.PI / 180.0)
				+ Math.cos(lat2 * Math.PI / 180.0) * Math.cos(lat1 * Math.PI / 180.0)
						* Math.cos(long1 * Math.PI / 180.0 - long2 * Math.PI / 180.0);
		double distance = Math.acos(acosArg) * EARTH_RADIUS_METERS;

		// Acos gives NaN when the argument rounds above 1; here the terms are printed and the
		// distance is reported as zero.
		if (Double.isNaN(distance)) {
			System.out.println("Got not number -> " + lat1 + "," + long1 + " -> " + lat2 + "," + long2 + " Moved " + distance);

			double last_lat_cos = Math.cos(lat1 * Math.PI / 180.0);
			double lat_cos = Math.cos(lat2 * Math.PI / 180.0);
			double long_cos = Math.cos(long1 * Math.PI / 180.0 - long2 * Math.PI / 180.0);
			double last_lat_sin = Math.sin(lat1 * Math.PI / 180.0);
			double lat_sin = Math.sin(lat2 * Math.PI / 180.0);

			double x = (Math.cos(lat1 * Math.PI / 180.0) * Math.cos(lat2 * Math.PI / 180.0) * Math
					.cos(long1 * Math.PI / 180.0 - long2 * Math.PI / 180.0));

			System.out.println(
					"Last lat cos " + last_lat_cos + " Lat cos " + lat_cos + " Long cos " + long_cos);
			System.out.println("Last sin " + last_lat_sin + " Lat sin " + lat_sin);
			double y = (Math.sin(lat1 * Math.PI / 180.0) * Math.sin(lat2 * Math.PI / 180.0));
			double z = y + x;
			System.out.println("Sin result " + y + " Cos result " + x + " total " + z
					+ " Acos " + Math.acos(z) + " gives " + acosArg + " Should be " + Math.acos(1.0));
			distance = 0.0;
		}
		return distance;

	}
	
	/**
	 * Get the location of a new position on a circle of radius 'distance' and center the origin postion (startLat, startLng)
	 * with the given bearing
	 * @param startLat
	 * @param startLng
	 * @param distance meters
	 * @param bearing degrees
	 * @return latitude and longitude of the new position in degrees
	 */
	public static double[] getLocationFromStart(double startLat, double startLng, final double distance, final double bearing) {
		
		double[] newPos = new double[2];

		final double lat1 = Math.toRadians(startLat);
		final double long1 = Math.toRadians(startLng);
		final double currentBearing = Math.toRadians(bearing);
		// Angular distance in radians, so 6371 m gives 0.001.
		final double distRatio = distance / EARTH_RADIUS_METERS;
		final double distRatioSine = Math.sin(distRatio);
		final double distRatioCosine = Math.cos(distRatio);

		final double startLatCos = Math.cos(lat1);
		final double startLatSin = Math.sin(lat1);

		final double endLatRads = Math.asin((startLatSin * distRatioCosine) + 
				(startLatCos * distRatioSine * Math.cos(currentBearing)));

		// The longitude is not wrapped and may go beyond ±180 degrees.
		final double endLngRads = long1 + Math.atan2(
				Math.sin(currentBearing) * distRatioSine * startLatCos,
				distRatioCosine - (startLatSin * Math.sin(endLatRads)));

		//put in array the coordinates of the new position 
		newPos[0] = Math.toDegrees(endLatRads);
		newPos[1] = Math.toDegrees(endLngRads);
		
		return newPos;
	}

	/**
	 * Spherical law of cosines; identical points can produce an argument just over 1.
	 */
	public static double getDistance(double lat1, double long1, double lat2, double long2) {

		double acosArg = Math.sin(lat2 * Math.PI / 180.0) * Math.sin(lat1 * Math.PI / 180.0)
				+ Math.cos(lat2 * Math.PI / 180.0) * Math.cos(lat1 * Math.PI / 180.0)
						* Math.cos(long1 * Math.PI / 180.0 - long2 * Math.PI / 180.0);
		// Rounding can push the argument to 1 or above, where acos gives no usable distance
		if (acosArg >= 1.0) {
			return 0.0;
		}
		return Math.acos(acosArg) * EARTH_RADIUS_METERS;

	}


	/**
	 * Get the initial bearing in degrees starting at pos1 and heading to pos 2
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return bearing in degrees, from 0 up to 360
	 */
	public static double getInitialBearingDegrees(double lat1, double lng1, double lat2, double lng2) {
		double deltaLng = Math.toRadians(lng2) - Math.toRadians(lng1);

		lat1 = Math.toRadians(lat1);
		lat2 = Math.toRadians(lat2);

		double y = Math.sin(deltaLng) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLng);

		// Atan2 returns -180 to 180; adding 360 and taking the remainder gives 0 to under 360, so
		// -90 becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
	}

}
