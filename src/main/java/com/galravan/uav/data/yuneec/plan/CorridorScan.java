/*
 * Corridor-scan mission item holding a width, an entry point, polyline vertices and a nested
 * transect-style item, bound by Gson from matching JSON keys and chosen by ItemDeserialiser when
 * complexItemType is CorridorScan.
 */
package com.galravan.uav.data.yuneec.plan;

import java.util.List;

public class CorridorScan extends ComplexItem {
    private float CorridorWidth;
    private int EntryPoint;
    private TransectStyleComplexItem TransectStyleComplexItem;
    /**
     * Each inner list holds one vertex's numbers from a nested JSON array.
     */
    private List<List<Double>> polyline;

    public float getCorridorWidth() {
        return this.CorridorWidth;
    }

    public int getEntryPoint() {
        return this.EntryPoint;
    }

    public List<List<Double>> getPolyline() {
        return this.polyline;
    }

    public TransectStyleComplexItem getTransectStyleComplexItem() {
        return this.TransectStyleComplexItem;
    }

    public void setCorridorWidth(float corridorWidth) {
        this.CorridorWidth = corridorWidth;
    }

    public void setEntryPoint(int entryPoint) {
        this.EntryPoint = entryPoint;
    }

    public void setPolyline(List<List<Double>> polyline) {
        this.polyline = polyline;
    }

    public void setTransectStyleComplexItem(TransectStyleComplexItem transectStyleComplexItem) {
        this.TransectStyleComplexItem = transectStyleComplexItem;
    }

    @Override
    public String toString() {
        // A missing transect item prints as null rather than failing.
        return "Corridor scan, width " + CorridorWidth + " " + TransectStyleComplexItem;
    }
}
