package com.galravan.uav.data.stream;

/**
 * The latest value of one logged property and the time it was received.
 */
public class TimestampedValue {
    /**
     * Typed as Object because the logged property decides the type, so readers cast it as they
     * need.
     */
    private Object value;
    private long timestamp;

    public Object getValue() {
        return value;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
