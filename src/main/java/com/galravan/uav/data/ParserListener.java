/*
 * A single callback that receives a ParserEvent and the UavPosition it concerns.
 */
package com.galravan.uav.data;

public interface ParserListener {
	public void telemetryEvent(ParserEvent event, UavPosition position);
}
