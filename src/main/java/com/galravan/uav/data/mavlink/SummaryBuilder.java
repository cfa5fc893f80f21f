/*
 * Turns a stream of decoded MAVLink log values into a Summary of telemetry rows and status events.
 * setup must run first: it registers this object as the log listener through a
 * LoggingValueListener, subscribes to the fields the profile needs, and creates the Summary
 * builder. Each subscription returns a TimestampedValue holder that the fields below keep and that
 * logReady reads on every call. logReady scales those values to plain units and adds one telemetry
 * row, plus a status event when a status text arrived. finish returns the summary, with a clock
 * offset when the file name carried a date.
 */
package com.galravan.uav.data.mavlink;

import com.galravan.uav.data.stream.LogListener;
import com.galravan.uav.data.stream.LoggingValueListener;
import com.galravan.uav.data.stream.TimestampedValue;
import com.galravan.uav.data.summary.GpsAccuracyType;
import com.galravan.uav.data.summary.RssiType;
import com.galravan.uav.data.summary.StatusEvent;
import com.galravan.uav.data.summary.TelemetryProfile;
import com.galravan.uav.data.yuneec.ErrorFlag;
import com.galravan.uav.data.yuneec.FlightMode;
import com.galravan.uav.data.yuneec.Summary;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SummaryBuilder implements LogListener
{
	/**
	 * Passed unchanged to every telemetry row; nothing in this class adds to it.
	 */
	private Set<ErrorFlag> errorFlags = new HashSet<>();
	private Summary.Builder builder;
	private TelemetryListener telemetryListener;
	/**
	 * Counts logReady calls, so the first row gets index 1.
	 */
	private int index;
	private TimestampedValue gpsLat;
	private TimestampedValue gpsLong;
	private TimestampedValue alt;
	private TimestampedValue yaw;
	private TimestampedValue battery;
	/**
	 * Stays false until a battery voltage has been seen, so records before the first battery
	 * reading add no row; setup clears it.
	 */
	private boolean batteryReady;
	private TimestampedValue rssi;
	private TimestampedValue eph;
	private TimestampedValue status;
	private TimestampedValue severity;
	/**
	 * Date parsed from the log file name in setup; finish computes an offset only when it is set.
	 */
	private Date dtLogFile;
	private TelemetryProfile profile;

	
	public SummaryBuilder(TelemetryProfile profile)
	{
		super();
		this.profile = profile;
	}


	/**
	 * Needs setup to have created the builder first.
	 */
	public Summary finish()
	{
		Summary summary = builder.getSummary();
		
		if (dtLogFile != null)
		{
			long startEnd;
			
			// The profile chooses whether the file date is matched against the log's end time or
			// its start time.
			if (profile.isSyncToEndOfFile())
				startEnd = summary.getEndTime();
			else
				startEnd = summary.getStartTime();

			System.out.println("Offset from file date " + dtLogFile.getTime() + " to " + startEnd);

			// The difference in minutes between the two.
			long offset = (dtLogFile.getTime() - startEnd) / 60000;

			// Adding or subtracting 5 before the truncating division below rounds half away from
			// zero: 127 becomes 132, then 13, then 130; -127 becomes -132, -13, -130.
			offset = offset > 0 ? offset + 5 : offset - 5;

			// Round to the nearest ten minutes.
			offset = offset / 10;
			
			offset *= 10;

			summary.setOffsetMinutes(offset);
		}

		return summary;
	}
	
	
	@Override
	public void logReady(long timestamp, Map<String, TimestampedValue> values)
	{
		// Every row gets this same flight mode; none is read from the log.
		FlightMode flightMode = FlightMode.PURPLE_SOLID;

		++index;

		double longVal = 0;
		double latVal = 0;
		float altVal = 0;
		float headVal = 0;
		boolean posAvailable = false;

		// Position fields are read only when both latitude and longitude are present; otherwise
		// all four stay 0 and posAvailable stays false.
		if (gpsLat.getValue() != null && gpsLong.getValue() != null)
		{
			// GLOBAL_POSITION_INT lat and lon are degrees times 1e7, so 515000000 becomes 51.5.
			latVal = ((Long) gpsLat.getValue()).longValue() / 1e7;
			longVal = ((Long) gpsLong.getValue()).longValue() / 1e7;
			
			// A zero in either coordinate counts as no position.
			posAvailable = latVal != 0.0 && longVal != 0.0;

			// relative_alt is in millimetres and hdg in hundredths of a degree, so 12500 becomes
			// 12.5 and 9000 becomes 90.0.
			altVal = ((Long) alt.getValue()).longValue() / 1000.0f;

			headVal = ((Long) yaw.getValue()).longValue() / 100.0f;
		}
		
		
		

		float ephVal;
		
		if (eph.getValue() != null)
		{
			// The ABSOLUTE profile's field arrives as a Float and is used as is; the other
			// profile's field arrives as a Long and is divided by 10, so 15 becomes 1.5, while
			// 9999 becomes NaN.
			if (profile.getGpsType() == GpsAccuracyType.ABSOLUTE)
			{
				ephVal = (Float) eph.getValue();
			}
			else
			{
				long precised = ((Long) eph.getValue()).longValue();
				
				if (precised != 9999)
					ephVal = precised / 10.0f;
				else
					ephVal = Float.NaN;
			}
		}
		else
		{
			ephVal = Float.NaN;
		}
		
		

		// Battery voltage arrives in millivolts, so 11800 becomes 11.8; a record whose holder is
		// null passes 0.
		float batVal = 0;

		if (battery.getValue() != null)
		{
			batteryReady = true;

			batVal = ((Long) battery.getValue()).longValue() / 1000.0f;
		}

		int rssiVal;

		if (rssi.getValue() != null)
		{
			// Because && binds tighter than ||, a VALUE reading is always kept and a PERCENT
			// reading only when it is not 255; Integer.MIN_VALUE marks an unknown RSSI.
			long rawRssi = ((Long) rssi.getValue()).longValue();

			// A percentage of 255 means the value is unknown
			if (profile.getRssiType() == RssiType.PERCENT && rawRssi != 255 || profile.getRssiType() == RssiType.VALUE)
			{
				rssiVal = (int) rawRssi;
			}
			else
			{
				rssiVal = Integer.MIN_VALUE;
			}
		}
		else
		{
			rssiVal = Integer.MIN_VALUE;
		}

		if (batteryReady) // Wait for the first battery reading
		{
			builder.includeTelemetry(timestamp, index, batVal,
					rssiVal, latVal, longVal, posAvailable, ephVal, altVal, headVal, errorFlags, flightMode);

			// The listener is optional and gets the position of each row that was added.
			if (telemetryListener != null)
				telemetryListener.received(timestamp, latVal, longVal, altVal);
		}

		// A status event is built only when this record's values contain the status text; the
		// severity holder is read as an EnumValue at the same time.
		boolean gotStatus = values.containsKey("STATUSTEXT.text");

		if (gotStatus)
		{
			StatusEvent event = new StatusEvent(timestamp, ((EnumValue)severity.getValue()).getValue(),
					(String) status.getValue());

			builder.includeStatus(event);
		}
	}

	/**
	 * Must run before logReady or finish; calling it again replaces the builder and clears
	 * batteryReady. listener may be null.
	 */
	public void setup(MavlinkStreamParser parser, long dateEpoch, String fileName, TelemetryListener listener)
	{
		telemetryListener = listener;

		LoggingValueListener valueListener = new LoggingValueListener(this);

		parser.setValueListener(valueListener);

		// A name whose date cannot be parsed only prints a warning and leaves dtLogFile as it was.
		try
		{
			dtLogFile = MavlinkStreamParser.getDateForFilename(fileName);
		}
		catch (ParseException e)
		{
			System.out.println("WARNING: Could not parse date from Mavlink file name " + fileName);
		}

		gpsLat = valueListener.listenForValue("GLOBAL_POSITION_INT.lat");
		gpsLong = valueListener.listenForValue("GLOBAL_POSITION_INT.lon");
		alt = valueListener.listenForValue("GLOBAL_POSITION_INT.relative_alt");
		yaw = valueListener.listenForValue("GLOBAL_POSITION_INT.hdg");

		battery = valueListener.listenForValue("SYS_STATUS.voltage_battery");
		
		// RSSI comes from a different message for each profile; any other RssiType throws
		// IllegalStateException before the builder is created.
		switch (profile.getRssiType()) {
			case PERCENT :
				rssi = valueListener.listenForValue("RC_CHANNELS.rssi");
				break;
				
			case VALUE:
				rssi = valueListener.listenForValue("RADIO_STATUS.rssi");
				break;
				
			default:
				throw new IllegalStateException("Don't know how to parse profile with RssiType " + profile.getRssiType());
		}

		switch (profile.getGpsType())
		{
			case ABSOLUTE:
				eph = valueListener.listenForValue("ESTIMATOR_STATUS.pos_horiz_accuracy");
				break;
			case DILUTION_OF_PRECISION:
				eph = valueListener.listenForValue("GPS_RAW_INT.eph");
				break;
				
			default:
				throw new IllegalStateException("Don't know how to parse profile with GpsType " + profile.getGpsType());
		}

		status = valueListener.listenForValue("STATUSTEXT.text");

		severity = valueListener.listenForValue("STATUSTEXT.severity");

		builder = Summary.builder().forTelemetryFile(fileName).withProfile(profile);

		batteryReady = false;
	}
}
