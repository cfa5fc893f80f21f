/*
 * Labels and positions the altitude scale of a graph. setMinMax takes limits in meters and rounds
 * them outward to whole display-unit values for the labels. It also keeps the matching meter
 * values as the scaled range that callers read back. drawVerticalAxis writes the two labels at the
 * left edge, draws the axis line just to their right and returns the width it used.
 */
package com.galravan.flightcenter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.galravan.flightcenter.graphs.VerticalAxis;
import com.galravan.uav.data.DisplayUnits;
import com.galravan.uav.data.Formatter;

public class AltitudeAxis implements VerticalAxis {
    private DisplayUnits units;
    /**
     * These are the rounded limits in display units, and they become the label text.
     */
    private float minUnits, maxUnits;
    /**
     * These are the same limits converted back to meters.
     */
    private float scaledMin, scaledMax;
    private TextPaint textPaint;


    /**
     * @param units
     *     Units used to label the axis
     */
    public AltitudeAxis(DisplayUnits units) {
        this.units = units;
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setTextSize(12f);
    }

    /**
     * Get the smallest round number that is larger than the passed in value and a
     * multiple of 5 or 10.
     *
     * @param limit value in meters to round up
     * @return rounded value in the current display units
     */
    private float getBestOver(float limit) {
        // Metric example: a limit of 37 steps through 25, 30, 35 and 40, so it returns 40. A limit
        // of exactly 40 returns 45, because the loop needs a result strictly above the limit.
        // Below 5 the result is 5, and from 5 upward it is never below 25. In imperial each
        // candidate in feet is converted to meters for the comparison, so any limit from 10 ft up
        // to just under 50 ft gives 50.
        float rounded = 50f;
        if (units == DisplayUnits.IMPERIAL) {
            if (limit < Formatter.feetToMeters(10d)) {
                return 10f;
            } else {
                while (limit >= Formatter.feetToMeters(rounded)) {
                    rounded += 10;
                }
            }
        } else {
            if (limit < 5f) {
                return 5f;
            } else {
                rounded = 25f;
                while (limit >= rounded) {
                    rounded += 5;
                }
            }
        }
        return rounded;
    }

    @Override
    public float drawVerticalAxis(Canvas canvas, RectF drawRect, Paint paint) {
        // Both values are 0 until setMinMax is first called, so until then nothing is drawn and no
        // width is reserved.
        if (minUnits == maxUnits) {
            return 0f;
        }
        // The text size follows the canvas height and replaces the constructor's size of 12 on
        // every draw.
        int textSize = canvas.getHeight() / 7;
        textPaint.setTextSize(textSize);
        // A minimum that is not negative is always labelled "0", since setMinMax sets minUnits to
        // 0 in that case.
        String minMsg = minUnits >= 0 ? "0" : Integer.toString((int) minUnits);
        minMsg = minMsg.concat(units == DisplayUnits.METRIC ? "m" : "ft");
        String maxMsg = Integer.toString((int) maxUnits)
                               .concat(units == DisplayUnits.METRIC ? "m" : "ft");
        float textSpace = Math.max(textPaint.measureText(minMsg), textPaint.measureText(maxMsg));
        canvas.drawText(minMsg, 5, -drawRect.height(), textPaint);
        // Offsetting by the negative font top places the top of the max label at y 0.
        canvas.drawText(maxMsg, 5, -textPaint.getFontMetrics().top, textPaint);
        float newLimit = textSpace + 10;
        canvas.drawLine(newLimit - paint.getStrokeWidth(), drawRect.top,
                newLimit - paint.getStrokeWidth(),
                drawRect.bottom, paint);
        // The caller gets the label width plus 10 of padding, which is the space left of the axis
        // line.
        return newLimit;
    }

    @Override
    public float getScaledMin() {
        return scaledMin;
    }

    @Override
    public float getScaledMax() {
        return scaledMax;
    }

    @Override
    public void setDisplayUnits(DisplayUnits units) {
        // Only the unit is stored here. The limits and the scaled range keep their old values
        // until setMinMax runs again.
        this.units = units;
    }

    @Override
    public void setMinMax(float minMetric, float maxMetric) {
        // Metric example: a min of -3 and a max of 37 give minUnits -5 and maxUnits 40. In metric
        // the scaled values are these same numbers.
        minUnits = minMetric < 0 ? -getBestOver(-minMetric) : 0f;
        maxUnits = getBestOver(maxMetric);
        if (units == DisplayUnits.IMPERIAL) {
            scaledMin = (float) Formatter.feetToMeters(minUnits);
            scaledMax = (float) Formatter.feetToMeters(maxUnits);
        } else {
            scaledMin = minUnits;
            scaledMax = maxUnits;
        }
    }
}
