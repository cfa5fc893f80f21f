/*
 * Choice of measurement system for shown values: metric or imperial.
 */
package com.galravan.uav.data;

public enum DisplayUnits {
	METRIC,
	IMPERIAL
}
