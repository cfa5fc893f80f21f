package com.galravan.uav.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A Gson adapter that stores a UavPosition as one JSON string, "time,lat,lng,alt,bearing". write
 * and read use the same field order, so each reverses the other, and a null position maps to JSON
 * null. For example, time 1000, lat 51.5, lng -0.1, altitude 100 and bearing 90 are written as
 * "1000,51.5,-0.1,100.0,90.0".
 */
public class UavPositionAdapter extends TypeAdapter<UavPosition> {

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
	public UavPosition read(JsonReader jsonReader) throws IOException
	{
		if (jsonReader.peek() == JsonToken.NULL) {
			jsonReader.nextNull();
			return null;
		} else {
			// Read comma seperate values and parse into UavPosition Object
			String[] str = jsonReader.nextString().split(",");
			long time = Long.parseLong(str[0]);
			double lat = parseDouble(str[1]);
			double lng = parseDouble(str[2]);
			float alt = parseFloat(str[3]);
			float bearing = parseFloat(str[4]);
			return new UavPosition(time, lat, lng, alt, bearing);
		}
	}

	@Override
	public void write(JsonWriter jsonWriter, UavPosition value) throws IOException
	{
		if (value == null) {
			jsonWriter.nullValue();
			return;
		}
		// The toString methods of Double, Float and Long never write a comma, so the separator
		// stays unambiguous.
		StringBuilder sb = new StringBuilder();
		sb.append(Long.toString(value.getTime())).append(",");
		sb.append(toDouble(value.getLatitude())).append(",");
		sb.append(toDouble(value.getLongitude())).append(",");
		sb.append(toFloat(value.getAltitude())).append(",");
		sb.append(toFloat(value.getBearing()));
		jsonWriter.value(sb.toString());
	}
	
}
