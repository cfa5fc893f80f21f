/*
 * Builds a GPX 1.1 document as a string in memory. The constructor writes the gpx root and a
 * metadata block and leaves the root open. addTrack appends one track built from a
 * TelemetrySource's locations, and complete closes every still-open element and returns the text.
 * A stack of open tag names keeps start and end tags paired, so tracks must be added before
 * complete is called.
 */
package com.galravan.flightcenter.telemetry;

import com.galravan.flightcenter.maps.Position;
import com.galravan.uav.data.MapUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Writes file in GPX (1.1) format.
 */
public class GPXWriter {

    private final StringBuilder builder = new StringBuilder();
    private final TimeZone tz = TimeZone.getTimeZone("UTC");
    /**
     * Timestamps are written in UTC with millisecond precision; the constructor sets the time zone
     * on this formatter.
     */
    private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private Stack<String> tags;

    public GPXWriter() {
        df.setTimeZone(tz);
        tags = new Stack<>();
        addHeader();
        addMetadata();
    }

    private void addHeader() {
        startTag("gpx", "xmlns", "http://www.topografix.com/GPX/1/1",
                "creator", "Yuneec ST-16", "version", "1.1",
                "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance",
                "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
    }

    private void addMetadata() {
        startTag("metadata");
        startTag("link", "href", "http://www.telemetrystudio.example/telemetrystudio.html");
        simpleTag("text", "Telemetry Studio");
        endTag();
        simpleTag("time", df.format(new Date()));
        endTag();
    }

    /**
     * attribs alternates names and values, so an odd count leaves attribs[x + 1] out of range;
     * only the values are escaped.
     */
    private void commonTagStart(String tag, String[] attribs) {
        builder.append("<").append(tag);
        if(attribs.length  > 0) {
            for(int x=0; x<attribs.length; x+=2) {
                builder.append(" ").append(attribs[x]).append("=\"").append(escape(attribs[x + 1]))
                        .append("\"");
            }
        }
    }

    private void endTag() {
        if(tags.isEmpty()) {
            throw new IllegalStateException("Unbalanced tags!");
        }
        builder.append("</").append(tags.pop()).append(">\n");
    }

    public static String escape(String original) {
        final String AMPERSAND = "&";
        final String AMPERSAND_ENCODE = "&amp;";
        final String LEFT = "<";
        final String LEFT_ENCODE = "&lt;";
        final String DOUBLE_QUOTE = "\"";
        final String DOUBLE_QUOTE_ENCODE = "&quot;";
        final String SINGLE_QUOTE = "'";
        final String SINGLE_QUOTE_ENCODE = "&apos;";
        final String RIGHT = ">";
        final String RIGHT_ENCODE = "&gt;";
        // The ampersand is replaced first so that the & inside entities added later isn't encoded
        // again: "<" becomes &lt;, not &amp;lt;.
        return original.replace(AMPERSAND, AMPERSAND_ENCODE)
                .replace(LEFT, LEFT_ENCODE)
                .replace(DOUBLE_QUOTE, DOUBLE_QUOTE_ENCODE)
                .replace(SINGLE_QUOTE, SINGLE_QUOTE_ENCODE)
                .replace(RIGHT, RIGHT_ENCODE);
    }

    private void simpleTag(String tag, String value) {
        builder.append("<").append(tag).append(">").append(escape(value))
                .append("</").append(tag).append(">\n");
    }

    private void startTag(String tag, String... attribs) {
        commonTagStart(tag, attribs);
        builder.append(">\n");
        tags.push(tag);
    }

    private void tag(String tag, String... attribs) {
        commonTagStart(tag, attribs);
        builder.append("/>\n");
    }

    public void addTrack(TelemetrySource source) {
        startTag("trk");
        simpleTag("name", "Typhoon H Telemetry");
        startTag("trkseg");
        final Position[] lastPos = new Position[1];
        source.visitLocations((position, time) -> {
            // A point is written only if MapUtils.getDistance puts it more than 1.0 from the last
            // written point; the first point is always written.
            if (lastPos[0] == null || MapUtils.getDistance(lastPos[0].lat, lastPos[0].lng, position.lat, position.lng) > 1.0d) {
                if(lastPos[0] == null) {
                    lastPos[0] = new Position(0, 0);
                }
                // Locale.US keeps a dot as the decimal separator whatever the device locale; lat
                // and lon get six decimals and elevation gets two.
                startTag("trkpt", "lat", String.format(Locale.US, "%1$.6f", position.lat), "lon", String.format(Locale.US, "%1$.6f", position.lng));
                simpleTag("ele", String.format(Locale.US, "%1$.2f", position.getAltitude()));
                simpleTag("time", df.format(time));
                endTag();
                // The coordinates are copied rather than the Position kept, since a source may
                // refill the same object on every visit.
                lastPos[0].lat = position.lat;
                lastPos[0].lng = position.lng;
            }
        });
        endTag();
        endTag();
    }

    public String complete() {
        // Popping from the top of the stack ends inner elements before the gpx root.
        while(!tags.isEmpty()) {
            endTag();
        }
        return builder.toString();
    }
}
