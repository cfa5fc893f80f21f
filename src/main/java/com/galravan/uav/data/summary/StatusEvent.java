/*
 * Holds one status message with a time, an optional level and text, and renders it as one line.
 */
package com.galravan.uav.data.summary;

import com.galravan.uav.data.Formatter;

public class StatusEvent {
    private long time;
    private Integer level;
    private String text;

    public StatusEvent() {}

    public Integer getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public long getTime() {
        return time;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String toString() {
        // A null level drops the bracket, so level 2 and text "x" give "Status: (2) @ <time> : x"
        // while a null level gives "Status: @ <time> : x".
        if (level == null) {
            return "Status: @ " + Formatter.DATE.format(time) + " : "+ text;
        }
        return "Status: (" + level + ") @ " + Formatter.DATE.format(time) + " : "+ text;
    }

    public StatusEvent(long timestamp, Integer level, String text) {
        this.time = timestamp;
        this.level = level;
        this.text = text;
    }
}
