/*
 * Mission section of a plan holding speeds, firmware and vehicle type numbers, a planned home
 * position, a version and the ordered item list, bound by Gson from same-named JSON keys. Items
 * arrive through ItemDeserialiser as SimpleItem, CorridorScan or Survey objects, so code walking
 * the list must check each element's class.
 */
package com.galravan.uav.data.yuneec.plan;

import java.util.List;
import java.util.stream.Collectors;

public class Mission {
    /**
     * Speeds are ints, so a fractional JSON value makes the parse fail.
     */
    private int cruiseSpeed;
    private int firmwareType;
    private int hoverSpeed;
    private List<Item> items;
    private double[] plannedHomePosition;
    private int vehicleType;
    private int version;

    public int getCruiseSpeed() {
        return this.cruiseSpeed;
    }

    public int getFirmwareType() {
        return this.firmwareType;
    }

    public int getHoverSpeed() {
        return this.hoverSpeed;
    }

    public List<Item> getItems() {
        return this.items;
    }

    public double[] getPlannedHomePosition() {
        return this.plannedHomePosition;
    }

    public int getVehicleType() {
        return this.vehicleType;
    }

    public int getVersion() {
        return this.version;
    }

    public void setCruiseSpeed(int cruiseSpeed) {
        this.cruiseSpeed = cruiseSpeed;
    }

    public void setFirmwareType(int firmwareType) {
        this.firmwareType = firmwareType;
    }

    public void setHoverSpeed(int hoverSpeed) {
        this.hoverSpeed = hoverSpeed;
    }

    /**
     * Stores the given list itself, so later changes made through the caller's reference show
     * here.
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    public void setPlannedHomePosition(double[] plannedHomePosition) {
        this.plannedHomePosition = plannedHomePosition;
    }

    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Puts each item on its own line, indented two spaces; a null list prints No items, while
        // an empty one leaves only a trailing indented blank line.
        return "Mission for " + firmwareType + "/" + vehicleType + " :\n  " +
                (items != null ? items.stream().map(Object::toString).collect(Collectors.joining("\n  ")) : "No items");
    }
}
