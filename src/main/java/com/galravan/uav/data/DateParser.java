package com.galravan.uav.data;

/**
 * Special purpose date parser for telemetry
 */
public interface DateParser {
	/**
	 * Parse date time in the from of yyyyMMdd HH:mm:ss:SSS Support a builder
	 * for performance. If builder is present then the text name of the date
	 * will be appended to the buffer formatted in the way given by the GUI. the
	 * epoch timestamp will be returned.
	 * 
	 * @param dateTime
	 *            the dateTime to parse in the format
	 * @param builder
	 *            optional builder to place text date in.
	 * @return the epoch timestamp
	 */
	public long parseDateTime(String dateTime, StringBuilder builder);
}
