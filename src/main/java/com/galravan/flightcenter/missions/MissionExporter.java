/*
 * Writes a mission's waypoints to disk in the format for one drone type, as one file or as several
 * files cut at breakpoint indexes. exportMission turns the breakpoints into end indexes, slices
 * the waypoint list, and passes each slice to saveCableCam for H480 (pretty-printed JSON of edited
 * copies) or to saveDMW for HPLUS (a WaypointRoute written by MissionUtils). Next to each other,
 * slices share their boundary waypoint. doFilesExist checks ahead of time for the ".dmw" names
 * that a split export would use.
 */
package com.galravan.flightcenter.missions;

import android.util.Log;

import com.galravan.flightcenter.cablecam.Waypoint;
import com.galravan.flightclient.model.DroneType;
import com.galravan.uav.data.yuneec.mission.MissionUtils;
import com.galravan.uav.data.yuneec.mission.WaypointInfo;
import com.galravan.uav.data.yuneec.mission.WaypointRoute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.gson.annotations.SerializedName;

public class MissionExporter {
    private static final String TAG = "Exporter";

    /**
     * Wraps the list so that Gson writes it as an array under the "way_points" key.
     */
    private static class WaypointContainer {
        @SerializedName("way_points") private List<Waypoint> waypoints;

        WaypointContainer(List<Waypoint> waypoints) {
            this.waypoints = waypoints;
        }
    }

    // Check if the export files already exist
    public static boolean doFilesExist(String filename, File saveDir, List<Integer> breakpoints) {
        // The length test keeps a name that is exactly ".dmw" from being trimmed to an empty
        // string.
        if (filename.endsWith(".dmw") && filename.length() > 4) {
            // Trim suffix from name
            filename = filename.substring(0, filename.length() - 4);
        }
        if (!breakpoints.isEmpty()) {
            // n breakpoints make n+1 files, so this checks name_1.dmw up to name_(n+1).dmw; for
            // example, breakpoints [3, 7] checks _1, _2 and _3. It stops at the first one that
            // exists.
            for (int i=1; i <= (breakpoints.size()+1); i++) {
                String splitfile = filename + "_" + i + ".dmw";
                File f = new File(saveDir, splitfile);
                if (f.exists()) {
                    return true;
                }
            }
        } else {
            // With no breakpoints, only the single unsuffixed name.dmw is checked.
            return new File(saveDir, filename+".dmw").exists();
        }
        return false;
    }

    // Export waypoints to Drone specific format, either as a single file, or a set of files split at the breakpoints
    public static void exportMission(String filename, File saveDir, DroneType type, List<Waypoint> waypoints, List<Integer> breakpoints,
                                     float missionSpeed, Float missionAltitude) {
        List<Integer> breaks;
        // The last index is added as a final break so that the last slice runs to the end of the
        // list. An empty waypoint list gives break -1 and one empty slice, subList(0, 0).
        if (breakpoints != null && !breakpoints.isEmpty()) {
            // Copied so that adding the final index leaves the caller's list unchanged.
            breaks = new ArrayList<>(breakpoints);
            breaks.add(waypoints.size() - 1);
        } else {
            breaks = Collections.singletonList(waypoints.size() - 1);
        }

        int start = 0;
        for (int i=0; i<breaks.size(); i++) {
            String splitfile = filename;
            // The "_n" suffix is added only when the export makes more than one file.
            if (breaks.size() > 1) {
                splitfile += "_" + (i+1);
            }
            // subList's end is exclusive, so adding 1 includes the break waypoint. With 10
            // waypoints and breakpoints [4], breaks is [4, 9], and the slices are indexes 0..4 and
            // 4..9.
            List<Waypoint> waypointList = waypoints.subList(start, breaks.get(i) + 1);

            Log.i(TAG, "Saving file " + splitfile + " from " + start + " to " + (breaks.get(i) + 1));
            switch (type) {
                case H480:
                    saveCableCam(splitfile, waypointList, saveDir);
                    break;
                case HPLUS:
                    // A null altitude means no height adjustment.
                    saveDMW(splitfile, waypointList, saveDir, missionSpeed, missionAltitude == null ? 0 : missionAltitude);
                    break;
                default:
                    Log.w(TAG, "Unknown drone type for export " + type);
                    break;
            }
            // The next slice starts at this break rather than after it, so the break waypoint ends
            // one file and starts the next.
            start = breaks.get(i);
        }
    }

    // Save as a Cable Cam file
    @SneakyThrows
    private static void saveCableCam(String filename, List<Waypoint> waypoints, File saveDir) {
        // The name is used as given, with no extension added, unlike saveDMW.
        File locFile = new File(saveDir, filename);

        List<Waypoint> list = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            try {
                // The edits below are made on the clone, so the passed waypoints keep their yaw,
                // features and index.
                waypoint = (Waypoint) waypoint.clone();
                // Use the gimbal yaw as the yaw
                waypoint.setYaw(waypoint.getGimbalYaw());
                // Remove features
                waypoint.setFeatures(null);
                // Ensure correct indexes
                waypoint.setIndex(list.size());
                list.add(waypoint);
            } catch (Exception e) {
                // Any failure while cloning or editing becomes an IOException. @SneakyThrows lets
                // it leave this method without a throws clause.
                throw new IOException("Clone not supported for cable cam");
            }
        }

        WaypointContainer container = new WaypointContainer(list);
        Gson json = new GsonBuilder().setPrettyPrinting().create();
        try (FileWriter writer = new FileWriter(locFile)) {
            json.toJson(container, writer);
        }
    }

    // Save as a YUNEEC DMW file
    @SneakyThrows
    private static void saveDMW(String filename, List<Waypoint> waypoints, File saveDir, float speed, float altitudeAdjust) {
        // The same trim as in doFilesExist, so that ".dmw" is not doubled when it is added below.
        if (filename.endsWith(".dmw") && filename.length() > 4) {
            // Trim suffix from name
            filename = filename.substring(0, filename.length() - 4);
        }

        File locFile = new File(saveDir, filename + ".dmw");
        WaypointRoute mWaypointList = new WaypointRoute();

        // Counts positions within this slice, so each split file numbers its waypoints from 0.
        short index = 0;
        for (Waypoint waypoint : waypoints) {
            WaypointInfo info = new WaypointInfo();
            info.setLat(waypoint.getLatitude());
            info.setLon(waypoint.getLongitude());
            info.setRheight((float) waypoint.getAltitude() + altitudeAdjust);
            info.setmIndex(index);
            // Every entry carries the slice size as its count, cast to short.
            info.setmCount((short) waypoints.size());
            info.setmUavYawDegrees((float) waypoint.getSafeGimbalYaw());
            // Maps gimbal pitch linearly: 0 gives -1, 45 gives 0 and 90 gives 1.
            info.setmGimbalPitch((((float) waypoint.getGimbalPitch()) / 45) - 1);

            Log.i(TAG, "Camera pos is " + waypoint.getSafeGimbalYaw() + " " + info.getmGimbalPitch());

            // Every waypoint in the file gets the same mission speed.
            info.setmVelocity(speed);

            mWaypointList.add(info);
            index++;
        }

        // try-with-resources closes the stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(locFile)) {
            MissionUtils.writeWaypointRoute(out, mWaypointList);
        }
    }
}
