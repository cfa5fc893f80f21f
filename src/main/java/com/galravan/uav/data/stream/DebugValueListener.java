/*
 * Prints property values to standard output and tracks, per property prefix, the gaps between
 * batch times. setTime arms a timing, the next newValue records it under its prefix and disarms
 * it, and publish also disarms it, so at most one value per setTime is timed.
 */
package com.galravan.uav.data.stream;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DebugValueListener implements ValueListener {
    /**
     * Per prefix: last recorded time, summed gaps, and recordings minus one.
     */
    private Map<String,Stat> stats = new HashMap<>();
    private long timestamp;
    /**
     * Null prints every value; otherwise holds the properties already printed.
     */
    private Set<String> seen;

    private class Stat {
        long timestamp;
        int count;
        long difference;
    }

    @Override
    public void setTime(long timestamp) {
        this.timestamp = timestamp;
    }

    private String prettyString(Object o) {
        if (o instanceof String)
            return (String)o;
        else if (o instanceof Float || o instanceof Double || o instanceof Boolean)
            return o.toString();
        else if (o instanceof Number) {
            long lValue = ((Number)o).longValue();
            // Integral numbers show hex then decimal, so 255 gives "0xff (255)".
            return "0x" + Long.toHexString(lValue) + " (" + lValue + ")";
        }
        else
            return (o == null ? null : o.toString());
    }

    @Override
    public void newValue(String property, Object value) {
        if (value != null && value.getClass().isArray()) {
            Object[] oA = (Object[]) value;
            StringBuilder sbuf = new StringBuilder("[");
            for (int i = 0; i < oA.length; i++) {
                if (i > 0)
                    sbuf.append(", ");
                sbuf.append(prettyString(oA[i]));
            }
            sbuf.append("]");
            value = sbuf.toString();
        }

        if (seen == null || !seen.contains(property)) {
            System.out.println("Got "+property+" = " + prettyString(value));
            if (seen != null) {
                seen.add(property);
            }
        }

        // The key ends at the first dot: "gps.lat" gives "gps", while ".x" or a name with no dot
        // stays whole.
        int index = property.indexOf('.');
        if (index <= 0)
            index = property.length();

        String key = property.substring(0, index);
        // Zero is set by publish and -1 right after a recording; both mean no time is armed.
        if (timestamp == 0)
            return;

        if (timestamp == -1)
            return;

        Stat s = stats.get(key);
        if (s == null) {
            s = new Stat();
            s.timestamp = timestamp;
            s.count = 0;
            stats.put(key, s);
        } else {
            s.difference += (timestamp - s.timestamp);
            s.count += 1;
            s.timestamp = timestamp;
        }
        // Disarms timing so later values in the same batch are not counted.
        timestamp = -1;
    }

    @Override
    public void publish() {
        timestamp = 0;
    }

    @Override
    public boolean isInteresting(String property) {
        return true;
    }

    @Override
    public void reset() {

    }

    public void summarise() {
        Iterator<Map.Entry<String, Stat>> it = stats.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Stat> e = it.next();
            Stat s = e.getValue();
            // Times 100, 300 and 600 leave count 2 and difference 500, so this prints 3 values and
            // average 166 by integer division.
            System.out.println("Stat "+e.getKey()+" got "+ (s.count+1)+" values, average delay "+ s.difference/(s.count+1));
        }
    }

    public void showOnlyNewValues(boolean useSet) {
        if (useSet)
            seen = new HashSet<>();
        else
            seen = null;
    }
}
