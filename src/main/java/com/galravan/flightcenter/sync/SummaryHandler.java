/*
 * Keeps a singleton list of SummaryItem records, one per telemetry file, saved as a JSON file.
 * refreshList loads the saved list, adds an entry for each telemetry file it doesn't know yet,
 * sorts newest first and saves when entries were added. The other methods find items by telemetry
 * or summary file name and change notes, equipment, uuid or sync state. They rewrite the whole
 * file after each change.
 */
package com.galravan.flightcenter.sync;

import android.content.Context;
import android.util.Log;

import com.galravan.flightcenter.NoteManager;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.model.DroneType;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

@SuppressWarnings("UnusedReturnValue")
public enum SummaryHandler {
    INSTANCE;

    private static final String TAG = "SummaryHandler";
    private static final Type summaryType = new TypeToken<ArrayList<SummaryItem>>() {
    }.getType();
    /**
     * Live list that getItems also hands out, so callers see and can change it directly.
     */
    private final List<SummaryItem> summaryItems = new ArrayList<>();
    /**
     * Directory created before each write; it is read once when the enum initialises.
     */
    private File summaryDir = FileUtils.getSummaryDir();
    private File telemetryDir = FileUtils.getTelemetryDir();

    /**
     * A known telemetry name only gets its note refreshed, and only when NoteManager has one. A
     * new name gets an item stamped with the file's last-modified time, the given equipment and a
     * summary file name derived from the telemetry name.
     */
    private void checkAndAdd(File aFile, List<Long> aList, Context aContext) {
        String tName = aFile.getName();
        String note = NoteManager.getNoteFor(aFile.getAbsolutePath(), aContext);
        for (SummaryItem item : summaryItems) {
            if (item.getTelemetryFilename().equals(tName)) {
                if (note != null) item.setNote(note);
                return;
            }
        }
        SummaryItem item = new SummaryItem();
        item.setTelemetryFilename(tName);
        item.setTelemetryDate(new Date(aFile.lastModified()));
        item.setEquipmentList(aList);
        if (note != null) item.setNote(note);
        item.setSummaryFilename(FileUtils.getSummaryFilename(tName));
        summaryItems.add(item);
    }

    /**
     * clear runs only after a successful parse, so after a JSON syntax error the in-memory list
     * stays as it was and the next write replaces the broken file.
     */
    private void readSummaryList(File aFile) {
        Gson gson = new GsonBuilder().create();
        try (FileReader fileReader = new FileReader(aFile)) {
            List items = gson.fromJson(fileReader, summaryType);
            summaryItems.clear();
            if (items != null) {
                summaryItems.addAll(items);
            }
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "Syntax exception reading file - recreating ", e);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("File not found", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("IO Exception", e);
        }
    }

    private void writeSummaryList(File aFile) {
        Gson gson = new GsonBuilder().create();
        if (!summaryDir.exists()) {
            if (!summaryDir.mkdirs()) {
                Log.w(TAG, "Could not make parent directory for summaries");
            }
        }
        try (FileWriter fileWriter = new FileWriter(aFile)) {
            gson.toJson(summaryItems, fileWriter);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("File not found", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("IO Exception", e);
        }
    }

    public SummaryItem getItemFor(String name) {
        for (SummaryItem item : summaryItems) {
            if (item.getTelemetryFilename().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public List<SummaryItem> getItems() {
        return summaryItems;
    }

    /**
     * Clears the flag on every item sharing the summary file name, writing the file once for each
     * item that was synchronized.
     */
    public void markUnsynced(SummaryItem aChanged) {
        for (SummaryItem item : summaryItems) {
            if (item.getSummaryFilename().equals(aChanged.getSummaryFilename())) {
                if (item.isSynchronized()) {
                    item.setSynchronized(false);
                    writeSummaryList(FileUtils.getSummaryItemFile());
                }
            }
        }
    }

    public synchronized void refreshList(List<Long> anEquipmentList, Context aContext) {
        File f = FileUtils.getSummaryItemFile();

        if (f.canRead()) {
            readSummaryList(f);
        }

        int count = summaryItems.size();
        // This local shadows the field and reads the directory afresh on each refresh.
        File telemetryDir = FileUtils.getTelemetryDir();
        DroneType droneType = FileUtils.getDroneType();
        File[] files = telemetryDir.listFiles(f1 -> FileUtils.isTelemetry(f1, droneType));
        // listFiles returns null when the directory is missing or can't be listed; the loaded list
        // is then kept unsorted and unsaved.
        if (files == null) return;
        for (File aFile : files) {
            checkAndAdd(aFile, anEquipmentList, aContext);
        }

        Collections.sort(summaryItems, (o1, o2) ->
                o2.getTelemetryDate().compareTo(o1.getTelemetryDate())
        );

        // Only a change in count saves here; the new order and any refreshed notes are written by
        // the next save.
        if (summaryItems.size() != count) {
            writeSummaryList(f);
        }
    }

    public synchronized void saveList() {
        writeSummaryList(FileUtils.getSummaryItemFile());
    }

    /**
     * Compares the stored list by containsAll plus size, so [1, 2] and [2, 1] count as equal and
     * return false without writing. On a change, both anItem and the stored item get the list and
     * flag. setSummaryGenerated must follow setEquipmentList, which clears the flag.
     */
    public boolean setEquipment(SummaryItem anItem, List<Long> equipmentList, boolean generated) {
        for (SummaryItem item : summaryItems) {
            if (item.getSummaryFilename().equals(anItem.getSummaryFilename())) {

                List<Long> loaded = item.getEquipmentList();
                if (loaded == null || !loaded.containsAll(equipmentList) || loaded.size() != equipmentList.size()) {
                    anItem.setEquipmentList(equipmentList);
                    anItem.setSummaryGenerated(generated);
                    item.setEquipmentList(equipmentList);
                    item.setSummaryGenerated(generated);
                    writeSummaryList(FileUtils.getSummaryItemFile());
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void updateAsSynchronized(SummaryItem anItem) {
        for (SummaryItem item : summaryItems) {
            if (item.getSummaryFilename().equals(anItem.getSummaryFilename())) {
                // Acts only when the uuid differs; anItem's uuid must be non-null because equals
                // is called on it.
                if (!anItem.getUuid().equals(item.getUuid())) {
                    item.setUuid(anItem.getUuid());
                    item.setSynchronized(true);
                    writeSummaryList(FileUtils.getSummaryItemFile());
                }
            }
        }
    }

    public synchronized boolean updateEquipmentIds(Map<Long, Long> aReplacementMap) {
        boolean retVal = false;
        if (aReplacementMap != null) {
            for (SummaryItem item : summaryItems) {
                // The compound |= evaluates the call for every item; a short-circuit || would stop
                // updating after the first change.
                retVal |= item.updateEquipmentIds(aReplacementMap);
            }
        }
        if (retVal) saveList();
        return retVal;
    }

    /**
     * Matches on the last path segment only, so a full path or a bare name both work. Each
     * matching item is marked unsynchronized and the file is written.
     */
    public void updateNote(String aFileName, String aNote) {
        String compFileName = new File(aFileName).getName();
        for (SummaryItem item : summaryItems) {
            if (item.getTelemetryFilename().equals(compFileName)) {
                item.setNote(aNote);
                item.setSynchronized(false);
                writeSummaryList(FileUtils.getSummaryItemFile());
            }
        }
    }
}
