/*
 * Receives the batch time and updated values when a logged batch is published.
 */
package com.galravan.uav.data.stream;

import java.util.Map;

public interface LogListener {
    void logReady(long timestamp, Map<String, TimestampedValue> values);
}
