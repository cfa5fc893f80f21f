/*
 * Adds complexItemType, the JSON value ItemDeserialiser reads to pick CorridorScan or Survey.
 */
package com.galravan.uav.data.yuneec.plan;

public class ComplexItem extends Item {
    private String complexItemType;

    public String getComplexItemType() {
        return this.complexItemType;
    }

    public void setComplexItemType(String complexItemType) {
        this.complexItemType = complexItemType;
    }
}
