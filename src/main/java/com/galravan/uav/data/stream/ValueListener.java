/*
 * Callback for named property values, a batch time, publish and reset.
 */
package com.galravan.uav.data.stream;

public interface ValueListener {
    void setTime(long timestamp);
    void newValue(String property, Object value);
    void publish();
    boolean isInteresting(String property);
    void reset();
}
