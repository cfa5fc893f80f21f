package com.galravan.uav.data;

/**
 * One raw line of comma-separated telemetry columns, layered on the UavPosition fields. Subclasses
 * implement parseColumns to fill the position and the extra readings from the parts, using a
 * DateParser. toString joins the parts back with commas.
 */
public abstract class TelemetryLine extends UavPosition {

	/**
	 * This flag defaults to true and is set separately from UavPosition.isLocationValid, which
	 * looks only at the coordinates.
	 */
	private boolean validLocation = true;
	
	/** Column values of the telemetry line */
	private String parts[];
	
	private float gpsAcc;
	
	private float voltage;
	
	private float speed;
	
	private int fsk_rssi;
	
	
	public TelemetryLine(String[] parts) 
	{
		this.parts = parts;
	}
	
	public abstract boolean parseColumns(DateParser dateParser);
	
	public boolean isValidLocation() {
		return validLocation;
	}

	/**
	 * Copies the columns into an array one longer on each call, and returns this so calls can be
	 * chained.
	 */
	public TelemetryLine addColumn(String col) {
		String[] newParts = new String[parts.length + 1];
		System.arraycopy(parts, 0, newParts, 0, parts.length);
		newParts[parts.length] = col;
		parts = newParts;
		return this;
	}
	
	/**
	 * There is no bounds check, so an index outside the parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void set(int index, String value) {
		parts[index] = value;
	}

	public String get(int index) {
		return parts[index];
	}
	
	public float getGpsAcc() {
		return gpsAcc;
	}

	/**
	 * Returns the internal array itself, so writes to it change this line.
	 */
	public String[] getParts() {
		return parts;
	}

	public float getVoltage() {
		return voltage;
	}
	
	public float getSpeed() {
		return speed;
	}
	
	public int getFsk_rssi() {
		return fsk_rssi;
	}

	public void setValidLocation(boolean validLocation) {
		this.validLocation = validLocation;
	}
	
	public void setGpsAcc(float gpsAcc) {
		this.gpsAcc = gpsAcc;
	}

	public void setParts(String[] parts) {
		this.parts = parts;
	}

	public void setVoltage(float voltage) {
		this.voltage = voltage;
	}
	
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	
	public void setFsk_rssi(int fsk_rssi) {
		this.fsk_rssi = fsk_rssi;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String str : parts) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(str);
		}
		return sb.toString();
	}
}
