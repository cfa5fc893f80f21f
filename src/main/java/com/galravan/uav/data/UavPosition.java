/*
 * A time-stamped fix made of latitude, longitude, altitude and bearing. equals and hashCode
 * compare all five fields by their bit patterns. compareTo orders only by time, so two fixes with
 * the same time compare as 0 yet can be unequal, and a sorted set keeps just one of them.
 */
package com.galravan.uav.data;

public class UavPosition implements Comparable<UavPosition> {
	private long time;
	private double longitude;
	private double latitude;
	private float altitude;
	private float bearing;
	
	/**
	 * Leaves every field at zero, which isLocationValid reports as no location.
	 */
	public UavPosition() {
		
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UavPosition other = (UavPosition) obj;
        // Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0.
        if (Float.floatToIntBits(altitude) != Float.floatToIntBits(other.altitude))
            return false;
        if (Float.floatToIntBits(bearing) != Float.floatToIntBits(other.bearing))
            return false;
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
            return false;
        if (time != other.time)
            return false;
        return true;
    }

    public float getAltitude() {
		return altitude;
	}

	public float getBearing() {
		return bearing;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getTime() {
		return time;
	}

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(altitude);
        result = prime * result + Float.floatToIntBits(bearing);
        long temp;
        temp = Double.doubleToLongBits(latitude);
        // Folds the 64-bit pattern into 32 bits by XOR-ing its high and low halves.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // The hash uses the same fields as equals, so equal positions always hash alike.
        result = prime * result + (int) (time ^ (time >>> 32));
        return result;
    }

    public boolean isLocationValid() {
        // Only exactly (0, 0) counts as invalid; a fix with either coordinate non-zero passes.
        return this.latitude != 0 || this.longitude != 0;
    }
    
	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Latitude comes before longitude here, even though the fields are declared the other way
	 * round.
	 */
	public UavPosition(long time, double latitude, double longitude, float altitude, float bearing) {
		this.time = time;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.bearing = bearing;
	}

	@Override
	public int compareTo(UavPosition o) {
		// Long.compare avoids the overflow that subtracting the two times could cause.
		return Long.compare(time, o.time);
	}

}
