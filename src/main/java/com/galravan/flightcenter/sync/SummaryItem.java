/*
 * Holds the state of one flight summary: telemetry and summary file names, telemetry date, note,
 * remote uuid, sync and generation flags, and the ids of the equipment used. setEquipmentList,
 * toggleEquipment and updateEquipmentIds clear summaryGenerated; addEquipment and removeEquipment
 * leave it as is. getEquipmentListAndMarkGenerated copies the list and sets the flag under one
 * lock, so both happen together.
 */
package com.galravan.flightcenter.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Gson writes and reads these fields by reflection through SummaryHandler, so the field names are
 * the keys in the saved JSON.
 */
public class SummaryItem {
    /**
     * Null until setEquipmentList runs or Gson fills it; the getters and mutators below need it
     * set. Reads hand out copies, so callers can't change it without the lock.
     */
    private List<Long> equipmentList;
    private boolean isSynchronized;
    /**
     * volatile so a value set on one thread is seen on another without locking.
     */
    private volatile boolean processing;
    private String note;
    private String summaryFilename;
    private Date telemetryDate;
    private String telemetryFilename;
    private boolean summaryGenerated;
    private String uuid;

    public synchronized void addEquipment(Long equipmentId) {
        equipmentList.add(equipmentId);
    }

    public List<Long> getEquipmentList() {
        List<Long> copy = new ArrayList<>();
        copy.addAll(equipmentList);
        return copy;
    }

    public synchronized List<Long> getEquipmentListAndMarkGenerated() {
        List<Long> copy = new ArrayList<>();
        copy.addAll(equipmentList);
        summaryGenerated = true;
        return copy;
    }

    public String getNote() {
        return note;
    }

    public String getSummaryFilename() {
        return summaryFilename;
    }

    public Date getTelemetryDate() {
        return telemetryDate;
    }

    public String getTelemetryFilename() {
        return telemetryFilename;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean hasEquipment(Long id) {
        return equipmentList.contains(id);
    }

    public boolean isProcessing() {
        return processing;
    }

    public boolean isSummaryGenerated() {
        return summaryGenerated;
    }

    public boolean isSynchronized() {
        return isSynchronized;
    }

    /**
     * The Long argument selects List.remove(Object), which removes the first equal id rather than
     * an index.
     */
    public synchronized void removeEquipment(Long equipmentId) {
        equipmentList.remove(equipmentId);
    }

    /**
     * Stores a copy, so later changes to the caller's list don't reach this item, and clears
     * summaryGenerated.
     */
    public synchronized void setEquipmentList(List<Long> equipmentList) {
        List<Long> copy = new ArrayList<>();
        copy.addAll(equipmentList);
        this.equipmentList = copy;
        this.summaryGenerated = false;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public void setSummaryFilename(String summaryFilename) {
        this.summaryFilename = summaryFilename;
    }

    public void setSummaryGenerated(boolean summaryGenerated) {
        this.summaryGenerated = summaryGenerated;
    }

    public void setSynchronized(boolean aSynchronized) {
        isSynchronized = aSynchronized;
    }

    public void setTelemetryDate(Date telemetryDate) {
        this.telemetryDate = telemetryDate;
    }

    public void setTelemetryFilename(String telemetryFilename) {
        this.telemetryFilename = telemetryFilename;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns true when the id was present and has now been removed, false when it has just been
     * added.
     */
    public synchronized boolean toggleEquipment(Long equipmentId) {
        boolean contains = equipmentList.contains(equipmentId);
        if (contains) {
            equipmentList.remove(equipmentId);
        } else {
            equipmentList.add(equipmentId);
        }
        summaryGenerated = false;
        return contains;
    }

    /**
     * Each old id found is removed and its replacement appended, so mapping 5 to 9 turns [5, 7]
     * into [7, 9]; only the first occurrence of an id is replaced.
     */
    public synchronized boolean updateEquipmentIds(Map<Long, Long> aReplacementMap) {
        boolean retVal = false;
        for (Map.Entry<Long, Long> entry : aReplacementMap.entrySet()) {
            if (equipmentList.contains(entry.getKey())) {
                equipmentList.remove(entry.getKey());
                equipmentList.add(entry.getValue());
                retVal = true;
            }
        }
        if (retVal) {
            summaryGenerated = false;
        }
        return retVal;
    }
}
