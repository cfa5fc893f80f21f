/*
 * Callback that receives the time, position and altitude of each telemetry row.
 */
package com.galravan.uav.data.mavlink;

public interface TelemetryListener
{
	void received(long timestamp, double latVal, double longVal, float altVal);
}
