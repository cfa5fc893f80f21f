/*
 * Builds the list of saved missions: the files in FileUtils.getMissionDir() whose names start with
 * MISSION_PREFIX, each wrapped as a FileItem with its last-modified date. The constructor fills
 * the list at once, and refresh rebuilds it whenever it is called again. getFromId returns null
 * for any id.
 */
package com.galravan.flightcenter.missions;

import com.galravan.flightcenter.FileItem;
import com.galravan.flightcenter.FileList;
import com.galravan.flightcenter.components.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MissionList implements FileList {

    public static final String MISSION_PREFIX = "Mission_";

    private List<FileItem> missions = new ArrayList<>();

    public MissionList() {
        refresh();
    }

    @Override
    public FileItem getItem(int index) {
        return missions.get(index);
    }

    @Override
    public int getSize() {
        return missions.size();
    }

    public void refresh() {
        // Cleared first, so that calling refresh again does not duplicate entries.
        missions.clear();
        File mdir = FileUtils.getMissionDir();
        // If the directory is missing, the list is left empty.
        if (mdir.exists() && mdir.isDirectory()) {
            File[] files = mdir.listFiles();
            for (File missionFile : files) {
                if (missionFile.getName().startsWith(MISSION_PREFIX)) {
                    FileItem missionItem = new FileItem(missionFile, missionFile.getName(),
                            new Date(missionFile.lastModified()));
                    missions.add(missionItem);
                }
            }
        }
        // Sorts by name in descending order as plain strings: "Mission_2" comes before
        // "Mission_10" because the character '2' sorts after '1'.
        Collections.sort(missions, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem fileItem, FileItem fileItem1) {
                return fileItem1.getName().compareTo(fileItem.getName());
            }
        });
    }

    @Override
    public FileItem getFromId(String missionId) {
        return null;
    }
}
