/*
 * Forwards registered properties to a LogListener in batches: register each with listenForValue,
 * then per batch call reset, setTime and newValue in either order, and publish, which stamps early
 * values with the batch time.
 */
package com.galravan.uav.data.stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggingValueListener implements ValueListener {
    private LogListener listener;
    private Map<String,TimestampedValue> logged = new HashMap<>();
    private Map<String,TimestampedValue> updates = new HashMap<>();
    private List<String> unstamped = new ArrayList<>();
    private long timestamp;
    private boolean updated;

    public LoggingValueListener(LogListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isInteresting(String property) {
        return (logged.containsKey(property));
    }

    /**
     * Registering the same property again replaces its holder, so holders returned earlier stop
     * being updated.
     */
    public TimestampedValue listenForValue(String property) {
        TimestampedValue tv = new TimestampedValue();
        logged.put(property, tv);
        return tv;
    }

    @Override
    public void newValue(String property, Object value) {
        TimestampedValue tv = logged.get(property);
        if (tv == null) {
            throw new IllegalStateException("Unexpected value logged " + property);
        }

        updated = true;  // if publish is called

        tv.setValue(value);
        tv.setTimestamp(timestamp);
        updates.put(property, tv);
        // The time is -1 until setTime runs after reset, so these holders are stamped later in
        // publish.
        if (timestamp == -1) {
            unstamped.add(property);
        }
    }

    @Override
    public void publish() {
        if (!updated) {
            return;
        }

        if (timestamp == -1) {
            throw new IllegalStateException("No timestamp recieved for update");
        }

        // patch up timestamps
        if (!unstamped.isEmpty()) {
            for (String property : unstamped) {
                logged.get(property).setTimestamp(timestamp);
            }
        }

        // The map passed is the same one reset clears, so the receiver must copy whatever it
        // keeps.
        listener.logReady(timestamp, updates);
    }

    @Override
    public void reset() {
        timestamp = -1;
        updated = false;
        unstamped.clear();
        updates.clear();
    }

    @Override
    public void setTime(long timestamp) {
        // Only the first time after reset is kept; before any reset the field is 0, so calls are
        // ignored.
        if (this.timestamp == -1) {
            this.timestamp = timestamp;
        }
    }
}
