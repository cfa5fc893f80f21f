package com.galravan.uav.data;

/**
 * Kind of a piece of equipment; the order of the values is the order offered when adding one.
 */
public enum EquipmentType
{
    /**
     * Reordering the values changes which type each position in the add list picks.
     */
    CONTROLLER,
    BATTERY
}
