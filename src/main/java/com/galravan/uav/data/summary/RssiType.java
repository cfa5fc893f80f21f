/*
 * Names how a profile reports signal strength: decibels, percent or raw value.
 */
package com.galravan.uav.data.summary;

public enum RssiType {
    DB, PERCENT, VALUE
}
