/*
 * Scans the telemetry directory for files of the current drone type and keeps them as FileItems,
 * newest first, in static collections shared by every instance. The instance methods only read
 * those collections, so updateTelemetryList must run before they return anything.
 */
package com.galravan.flightcenter.telemetry;

import android.util.Log;

import com.galravan.flightcenter.FileItem;
import com.galravan.flightcenter.FileList;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.model.DroneType;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Telemetry files content.
 */
public class TelemetryContent implements FileList {
    private static final String TAG = "TelemetryContent";

    private static final List<FileItem> ITEMS = new ArrayList<>();

    private static final Map<String, FileItem> ITEM_MAP = new HashMap<>();

    private static void addItem(FileItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getId(), item);
    }

    /**
     * Populate the list from the actual files.
     */
    public static List<FileItem> updateTelemetryList() {
        // Only the list is cleared; map entries from earlier scans remain, and a rescanned file
        // with the same id replaces its entry.
        ITEMS.clear();
        File telemetryDir = FileUtils.getTelemetryDir();
        DroneType droneType = FileUtils.getDroneType();
        File[] telemetryFiles = telemetryDir.listFiles(file -> FileUtils.isTelemetry(file, droneType));
        // listFiles returns null when the directory can't be listed, so the just-cleared list is
        // returned empty.
        if (telemetryFiles == null) {
            return ITEMS;
        }
        for (File file : telemetryFiles) {
            Date date = new Date(file.lastModified());
            String filename = file.getName();
            // H520 puts the creation timestamp in the filename as the date.
            if(FileUtils.getDroneType() == DroneType.H520) {
                final String TLOG_EXT = ".tlog";
                int length = filename.endsWith(TLOG_EXT) ? filename.length() - TLOG_EXT.length() :
                        filename.length();
                try {
                    date = FileUtils.H520_TELEMETRY_DATE_FORMAT.parse(filename.substring(0, length));
                } catch (ParseException e) {
                    Log.w(TAG, "Could not parse telemetry file date " + filename);
                }
            }
            FileItem fileItem = new FileItem(file, filename, date);
            addItem(fileItem);
        }
        Collections.sort(ITEMS, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem itemA, FileItem itemB) {
                // Comparing B to A sorts by descending date, so the newest file comes first.
                return itemB.getDate().compareTo(itemA.getDate());
            }
        });
        return ITEMS;
    }

    @Override
    public FileItem getFromId(String id) {
        return ITEM_MAP.get(id);
    }

    @Override
    public FileItem getItem(int index) {
        // An index outside 0 to getSize()-1 throws IndexOutOfBoundsException.
        return ITEMS.get(index);
    }

    @Override
    public int getSize() {
        return ITEMS.size();
    }

}
