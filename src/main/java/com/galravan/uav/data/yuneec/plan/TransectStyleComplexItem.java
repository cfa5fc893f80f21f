package com.galravan.uav.data.yuneec.plan;

import java.util.List;

/**
 * The camera settings and generated items of a survey or corridor scan; field names follow the
 * JSON keys.
 */
public class TransectStyleComplexItem {
    /**
     * Named as the JSON key, so renaming the field changes which key it reads.
     */
    private CameraCalc CameraCalc;
    private List<Item> Items;

    public CameraCalc getCameraCalc() {
        return this.CameraCalc;
    }

    public List<Item> getItems() {
        return this.Items;
    }
}
