/*
 * Survey mission item holding an angle, an entry location, a flyAlternateTransects flag, polygon
 * vertices and a nested transect-style item, bound by Gson when complexItemType is lowercase
 * survey.
 */
package com.galravan.uav.data.yuneec.plan;

import java.util.List;

public class Survey extends ComplexItem {
    /**
     * angle and entryLocation are ints, so fractional JSON values make the parse fail.
     */
    private int angle;
    private int entryLocation;
    private boolean flyAlternateTransects;
    /**
     * Each inner list holds one vertex's numbers from a nested JSON array.
     */
    private List<List<Double>> polygon;
    private TransectStyleComplexItem TransectStyleComplexItem;

    public int getAngle() {
        return this.angle;
    }

    public int getEntryLocation() {
        return this.entryLocation;
    }

    public List<List<Double>> getPolygon() {
        return this.polygon;
    }

    public TransectStyleComplexItem getTransectStyleComplexItem() {
        return this.TransectStyleComplexItem;
    }

    public boolean isFlyAlternateTransects() {
        return this.flyAlternateTransects;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setEntryLocation(int entryLocation) {
        this.entryLocation = entryLocation;
    }

    public void setFlyAlternateTransects(boolean flyAlternateTransects) {
        this.flyAlternateTransects = flyAlternateTransects;
    }

    public void setPolygon(List<List<Double>> polygon) {
        this.polygon = polygon;
    }

    public void setTransectStyleComplexItem(TransectStyleComplexItem transectStyleComplexItem) {
        this.TransectStyleComplexItem = transectStyleComplexItem;
    }

    @Override
    public String toString() {
        // A missing transect item prints as null rather than failing.
        return "Survey angle " + angle + " " + TransectStyleComplexItem;
    }
}
