package com.galravan.uav.data;

/**
 * Lifecycle state of a piece of equipment.
 */
public enum EquipmentStatus
{
    /**
     * Only CURRENT marks equipment that can still be used.
     */
    CURRENT, // fully usable
    RETIRED, // no longer in use, but not sold
    FAILED, // failed, do not use
    SOLD // sold, do not use, no longer in possession
}
