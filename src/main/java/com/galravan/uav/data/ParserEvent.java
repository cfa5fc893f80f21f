/*
 * Event kinds passed to ParserListener together with a UavPosition.
 */
package com.galravan.uav.data;

public enum ParserEvent {
	READ_FILE, FIRST_LOCATION, PROCESSING, PARSE_ERROR, COMPLETE;
}
