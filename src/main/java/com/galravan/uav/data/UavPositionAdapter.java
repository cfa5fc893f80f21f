package com.galravan.uav.data;

import c0.a_2;
import c0.b_2;
import c0.c_2;

import w.w_2;

/**
 * Stores a position as one comma-separated string: time, latitude, longitude, altitude, bearing.
 */
public class UavPositionAdapter extends w_2<UavPosition> {

	private double parseDouble(String str)
	{
	    return Double.parseDouble(str);
	}

	private float parseFloat(String str)
	{
	    return Float.parseFloat(str);
	}

	private String toDouble(double dbl)
	{
		return Double.toString(dbl);
	}

	private String toFloat(float flt)
	{
	    return Float.toString(flt);
	}

	@Override
	public UavPosition read(a_2 jsonReader) 
	{
		if (jsonReader.U() == b_2.NULL) {
			jsonReader.Q();
			return null;
		} else {
			// Read comma seperate values and parse into UavPosition Object
			String[] str = jsonReader.S().split(",");
			long time = Long.parseLong(str[0]);
			double lat = parseDouble(str[1]);
			double lng = parseDouble(str[2]);
			float alt = parseFloat(str[3]);
			float bearing = parseFloat(str[4]);
			return new UavPosition(time, lat, lng, alt, bearing);
		}
	}

	@Override
	public void write(c_2 jsonWriter, UavPosition value) 
	{
		if (value == null) {
			jsonWriter.J();
			return;
		}
		StringBuilder sb = new StringBuilder();
		// The order here must match the order read back in read.
		sb.append(Long.toString(value.getTime())).append(",");
		sb.append(toDouble(value.getLatitude())).append(",");
		sb.append(toDouble(value.getLongitude())).append(",");
		sb.append(toFloat(value.getAltitude())).append(",");
		sb.append(toFloat(value.getBearing()));
		jsonWriter.W(sb.toString());
	}
	
}
