/*
 * Works out where drone telemetry, media, missions, cable cam waypoints and per-user summaries
 * live on external storage, and provides helpers for copying, backing up, reading and renaming
 * files. checkDroneType detects the drone type once by probing the data folders in a fixed order,
 * then caches it in a static field. Most path methods call it first and branch on that type.
 * Summary paths also need setEmail to have been called. All state is static, so one detected type
 * and one email serve the whole process.
 */
package com.galravan.flightcenter.components;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galravan.flightcenter.SimpleFileList;
import com.galravan.flightclient.model.DroneType;
import com.galravan.flightclient.model.FileType;
import com.galravan.uav.data.summary.MediaItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class FileUtils {
    public static final String FLIGHT_CENTER_HOME_DIRECTORY = "/flightcenter";
    public static final String UAV_TOOLBOX_HOME_DIRECTORY = "/uavtoolbox";

    public static final String FLIGHT_LOG_PATH = "FlightLog";
    private static final String DATAPILOT_PATH = "DataPilot";
    private static final String FLIGHT_LOG_2_PATH = "Flight2Log";
    private static final String FLIGHT_MODE_PATH = "flightmode";
    private static final String DATAPILOT_VIDEO_DIRECTORY = "Video";
    private static final String DATAPILOT_PHOTO_DIRECTORY = "Photo";
    private static final String TAG = "FileUtils";
    public static final String MISSION_DATA_DIRECTORY = File.separator + "mission_data";
    public static final String MEDIA_DATA_DIRECTORY = File.separator + "media_data";
    public static final String TELEMETRY_DIRECTORY = File.separator + "Telemetry";
    public static final String REMOTE_DIRECTORY = File.separator + "Remote";
    public static final String REMOTE_GPS_DIRECTORY = File.separator + "RemoteGPS";
    private static final String SCREENSHOT_DIRECTORY = "/screenshots";
    private static final String MISSION_DIRECTORY = "/missions";
    private static final String SUMMARY_DIRECTORY = "/summary/";
    private static final String SUMMARY_LIST_FILE = "summary_list.dat";
    private static final String MEDIA_LIST_FILE = "media_list.dat";
    private static final int BUFFER_SIZE = 1024;
    /**
     * Null until the first checkDroneType call, and no method shown here clears it afterwards.
     * Once set, it is never re-detected, even if folders appear later.
     */
    private static DroneType droneType;
    /**
     * Set only through setEmail; getSummaryDir refuses to work while it is null.
     */
    private static String email;
    private static final float HPLUS_TIMELAPSE_SECS = 5.0F;
    private static final float H480_TIMELAPSE_SECS = 1.0f;
    private static final String YUNEEC_MEDIA_DIR = "Yuneec"
            + File.separator + "YuneecImage";

    /**
     * Renames the file to the first free name of the form name.bakN, counting N up from 1. For
     * example, "a.csv" with "a.csv.bak1" already present becomes "a.csv.bak2". Returns the rename
     * result.
     */
    public static boolean backupFile(File file) {
        File parent = file.getParentFile();
        String filename = file.getName();
        int i = 1;
        while (true) {
            File f = new File(parent, filename + ".bak" + i++);
            if (!f.exists()) {
                boolean success = file.renameTo(f);
                Log.i(TAG, "Backup file from " + filename + " to " + f.getName()
                        + " is ok: " + success);
                return success;
            }
        }
    }

    /**
     * Probes H480, then HPLUS, then H520, and picks the first whose data folder exists, falling
     * back to NONE. The folder is returned only on the call that performs the detection; every
     * later call returns null. For that reason getYuneecDir falls back to pathForDroneType.
     */
    private static File checkDroneType() {
        if (droneType == null) {
            File dir = pathForDroneType(DroneType.H480);
            if (dir.exists()) {
                droneType = DroneType.H480;
                return dir;
            }
            dir = pathForDroneType(DroneType.HPLUS);
            if (dir.exists()) {
                droneType = DroneType.HPLUS;
                return dir;
            }
            dir = pathForDroneType(DroneType.H520);
            if (dir.exists()) {
                droneType = DroneType.H520;
                return dir;
            }
            droneType = DroneType.NONE;
        }
        return null;
    }

    /**
     * Moves the old home folder to the new one only when the old folder exists and the new one
     * does not, so existing data is never overwritten. A failed rename is only logged.
     */
    public static void checkStorageSetup() {
        File oldFile = new File(Environment.getExternalStorageDirectory(),
                FLIGHT_CENTER_HOME_DIRECTORY);
        File newFile = getHomeDir();

        if (oldFile.isDirectory() && (!newFile.exists())) {
            if (!oldFile.renameTo(newFile)) {
                Log.w(TAG, "Could not rename flight center directory");
            }
        }

    }

    /**
     * For HPLUS only, if the existing file carries the waypoint suffix, the name is given that
     * suffix too. For example, existing "route.dmw" with name "route 2" yields "route 2.dmw".
     * Names without an existing file, or for other drone types, pass through unchanged.
     */
    public static String checkSuffix(File existingFile, String name) {
        if(existingFile == null) {
            return name;
        }
        checkDroneType();
        if (droneType != DroneType.HPLUS) {
            return name;
        }
        if(existingFile.getName().endsWith(HPLUS_CCC_SUFFIX)) {
            if (name.endsWith(HPLUS_CCC_SUFFIX)) {
                return name;
            }
            return name + HPLUS_CCC_SUFFIX;
        }
        return name;
    }

    public static boolean copyFile(File src, File dest) {
        // Refuses to overwrite, so a false result can mean either that the destination already
        // existed or that the copy failed.
        if (dest.exists()) {
            return false;
        }
        byte[] buf = new byte[4096];
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            // The loop ends when read returns 0 or -1.
            for (int i = 0; (i = in.read(buf)) > 0; ) {
                out.write(buf, 0, i);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    // Ignore
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    // Ignore
                }
            }
            // Removes a partially written destination so a failed copy leaves no truncated file
            // behind.
            if (dest.exists()) {
                dest.delete();
            }
        }
        return false;
    }

    public static boolean directoryExists(File dir) {
        return dir != null && dir.exists() && dir.isDirectory();
    }

    /**
     * Maps a media item to its local file. For H520, images and videos go into separate Photo and
     * Video folders under the data folder, and any other media type throws. For H480 and NONE, the
     * file sits under flightmode/media_data.
     */
    public static File fileForItem(MediaItem item) {
        checkDroneType();
        if (droneType == DroneType.H520) {
            if (item.getMediaType() == FileType.IMAGE) {
                File directory = new File(getYuneecDir(),
                        DATAPILOT_PHOTO_DIRECTORY);
                return new File(directory, item.getLocalName());
            } else if (item.getMediaType() == FileType.VIDEO) {
                File directory = new File(getYuneecDir(),
                        DATAPILOT_VIDEO_DIRECTORY);
                return new File(directory, item.getLocalName());
            } else {
                throw new IllegalArgumentException("Unsupported media type " + item.getMediaType());
            }
        } else if (droneType == DroneType.HPLUS) {
            // HPLUS media is grouped in subfolders named by the first 10 characters of the file
            // name. A name of "abcdefghij_1.jpg" maps to folder "abcdefghij", so null names and
            // names of 10 characters or fewer are rejected.
            if (item.getLocalName() == null || item.getLocalName().length() <= 10) {
                throw new IllegalArgumentException("Cannot find item with name "
                        + item.getLocalName());
            }
            String dirName = item.getLocalName().substring(0, 10);
            File dir = new File(getYuneecMediaDir(), dirName);
            return new File(dir, item.getLocalName());
        } else {
            File dir = new File(getFlightModeDir(), MEDIA_DATA_DIRECTORY);
            return new File(dir, item.getLocalName());
        }
    }

    public static float getCameraTimelapseSecs() {
        checkDroneType();
        // Only H480 uses 1 second; every other type, including NONE and H520, gets 5 seconds.
        switch(droneType) {
            case H480:
                return H480_TIMELAPSE_SECS;
            case HPLUS:
            default:
                return HPLUS_TIMELAPSE_SECS;
        }
    }

    /**
     * Cable cam waypoint files for the H Plus are stored in the location supplied by this method
     *
     * @return directory where cable cam files are stored, or null if it cannot be found
     */
    public static File getCableCamDir(Context context) {
        checkDroneType();
        if (droneType == DroneType.HPLUS) {
            // getExternalFilesDir gives the app's own folder, of the form
            // <storage>/Android/data/<package>/files/test. Climbing three parents reaches
            // <storage>/Android/data, where the other app's folder is looked up. Each missing
            // level returns null.
            File f = context.getExternalFilesDir("test");
            if (f == null) {
                Log.i(TAG, "Cannot find external directory");
                return null;
            }
            for (int i = 0; i < 3; i++) {
                File parent = f.getParentFile();
                if (parent == null) {
                    Log.i(TAG, "No parent for " + f.getAbsolutePath());
                    return null;
                }
                f = parent;
            }
            f = getSubdir(f, HPLUS_EXTERNAL_DIR);
            if (f == null) {
                return null;
            }
            f = getSubdir(f, HPLUS_FILES_DIR);
            if (f == null) {
                return null;
            }
            f = getSubdir(f, HPLUS_CCC_DIR);
            return f;
        } else {
            // Other drone types keep cable cam files under flightmode/mission_data, and that
            // folder is not checked for existence.
            return new File(getFlightModeDir(), MISSION_DATA_DIRECTORY);
        }
    }

    public static DroneType getDroneType() {
        checkDroneType();
        return droneType;
    }

    /**
     * Reads the whole file in 1024-character chunks with the platform default charset. Any
     * failure, including a checked IOException from opening or reading, reaches the caller
     * unchanged as an undeclared exception through rethrowUnchecked.
     */
    public static String getFileContents(File file) {
        InputStreamReader reader;
        try {
            reader = new FileReader(file);
            BufferedReader in = new BufferedReader(
                    reader);
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[BUFFER_SIZE];
            try {
                int numRead;
                while ((numRead = in.read(buffer)) >= 0) {
                    sb.append(buffer, 0, numRead);
                }
                return sb.toString();
            } finally {
                try {
                    reader.close();
                } catch (IOException e2) {
                    // Ignore
                }
                try {
                    in.close();
                } catch (IOException e2) {
                    // Ignore
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }

    }

    public static File getFlightModeDir() {
        return new File(Environment.getExternalStorageDirectory(),
                FLIGHT_MODE_PATH);
    }

    public static File getHomeDir() {
        return new File(Environment.getExternalStorageDirectory(),
                UAV_TOOLBOX_HOME_DIRECTORY);
    }

    /**
     * Media items can be retrieved using the list of files supplied by this method
     *
     * @return List of media items for the current drone
     */
    public static SimpleFileList getMediaFileList() {
        checkDroneType();
        if (droneType == DroneType.H520) {
            return new SimpleFileList(new File(getYuneecDir(),
                    DATAPILOT_VIDEO_DIRECTORY), new File(getYuneecDir(),
                    DATAPILOT_PHOTO_DIRECTORY));
        } else if (droneType == DroneType.HPLUS) {
            File dir = getYuneecMediaDir();
            // Each subfolder of the HPLUS media folder becomes one entry, matching the
            // 10-character grouping used by fileForItem.
            File[] files = dir.listFiles(File::isDirectory);
            return new SimpleFileList(files);
        } else {
            return new SimpleFileList(new File(getFlightModeDir(),
                    FileUtils.MEDIA_DATA_DIRECTORY));
        }
    }

    public static File getMediaItemFile() {
        return new File(getSummaryDir(), MEDIA_LIST_FILE);
    }

    /**
     * Gives location for mission files
     *
     * @return Directory for mission files
     */
    public static File getMissionDir() {
        return new File(getHomeDir(), MISSION_DIRECTORY);
    }

    /**
     * Picks the next free name in the same folder. In bracket mode, "clip (2)" becomes "clip (3)"
     * and "clip" becomes "clip (1)". A non-numeric bracket such as "clip (a)" is still cut off,
     * giving "clip (1)". The number keeps rising while the name is taken.
     */
    public static String getNewFileName(File f) {
        checkDroneType();
        String name = f.getName();
        int num = 1;
        boolean useBrackets;
        if (droneType == DroneType.HPLUS) {
            // HPLUS waypoint files use a space-and-number form instead. "route 4.dmw" loses its
            // 4-character suffix and becomes "route 5", without the suffix; checkSuffix can add
            // the suffix back.
            if (name.endsWith(HPLUS_CCC_SUFFIX) && (name.length() > 4)) {
                useBrackets = false;
                name = name.substring(0, name.length() - 4);
            } else {
                useBrackets = true;
            }
        } else {
            useBrackets = true;
        }
        if (useBrackets) {
            int openBr = name.lastIndexOf("(");
            // openBr > 1 requires at least two characters before the bracket, so a name like "(3)"
            // is numbered from 1 as a whole.
            if (openBr > 1 && name.endsWith(")")) {
                String num_str = name.substring(openBr + 1,
                        name.length() - 1);
                name = name.substring(0, openBr).trim();
                if (num_str.length() > 0) {
                    try {
                        num = 1 + Integer.parseInt(num_str);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } else {
            int index = name.lastIndexOf(" ");
            // The space must leave at least two characters before it and one after it; otherwise
            // the whole name is kept as the base.
            if (index > 1 && index + 1 < name.length()) {
                String num_str = name.substring(index + 1);
                name = name.substring(0, index).trim();
                try {
                    num = 1 + Integer.parseInt(num_str);
                } catch (NumberFormatException e) {
                }
            }
        }
        while (true) {
            String newName = name
                    + (useBrackets ? (" (" + num + ")") : (" " + num));
            File parent = f.getParentFile();
            File newFile = new File(parent, newName);
            if (!newFile.exists()) {
                return newName;
            }
            num++;
        }
    }

    public static File getRemoteTelemetryDir() {
        return new File(getYuneecDir(), REMOTE_DIRECTORY);
    }

    public static File getRemoteGpsTelemetryDir() {
        return new File(getYuneecDir(), REMOTE_GPS_DIRECTORY);
    }

    public static File getScreenshotDir() {
        return new File(getHomeDir(), SCREENSHOT_DIRECTORY);
    }

    /**
     * Returns null rather than a File when the path is missing or is not a folder, letting
     * getCableCamDir stop at the first missing level.
     */
    private static File getSubdir(File f, String name) {
        File dir = new File(f, name);
        if (dir.exists() && dir.isDirectory()) {
            return dir;
        }
        Log.i(TAG, "Not a directory? " + dir.exists() + " "
                + f.getAbsolutePath() + " -> " + name);
        return null;
    }

    /**
     * Each user gets a separate summary folder named by the hex form of the email's hashCode, so a
     * hash of 255 gives "summary/ff". setEmail must be called first.
     */
    public static File getSummaryDir() {
        if (email == null) {
            throw new IllegalStateException("Email has not been set");
        }
        return new File(getHomeDir(), SUMMARY_DIRECTORY
                + Integer.toHexString(email.hashCode()));
    }

    /**
     * Derives the summary file name from a telemetry file name. H480 and HPLUS strip a
     * case-insensitive "telemetry_" prefix and any ".csv" ending, so "Telemetry_00012.csv" becomes
     * "Summary_00012.dat".
     */
    public static String getSummaryFilename(String telemetryFileName) {
        checkDroneType();
        if (droneType == DroneType.H480 || droneType == DroneType.HPLUS) {
            int index = 0;
            if (telemetryFileName.toLowerCase().startsWith("telemetry_")) {
                index = 10;
            }
            int endIndex = telemetryFileName.toLowerCase().indexOf(".csv");
            // When no ".csv" is present, indexOf returns -1 and the name runs to its end.
            if (endIndex <= 0) {
                endIndex = telemetryFileName.length();
            }

            return "Summary_" + telemetryFileName.substring(index, endIndex) + ".dat";
        } else if (droneType == DroneType.H520) {
            // H520 names must be exactly a date and time followed by ".tlog". The 5-character
            // ending is removed, the rest is parsed as UTC, and the result is formatted as
            // yyMMddHHmm in the device's default time zone, since that format has no zone set.
            Pattern p = Pattern.compile("^\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.tlog$");
            if (!p.matches(p.pattern(), telemetryFileName)) {
                throw new IllegalArgumentException("Not a valid telemetry file " + telemetryFileName);
            }
            try {
                Date date = H520_TELEMETRY_DATE_FORMAT.parse(
                        telemetryFileName.substring(0, telemetryFileName.length() - 5));
                return "Summary_" + H520_SHORT_DATE_FORMAT.format(date) + ".dat";
            } catch (ParseException e) {
                Log.e(TAG, "Could not parse telemetry date " + telemetryFileName);
                throw new IllegalArgumentException("Cannot parse telemetry date "
                        + telemetryFileName);
            }
        } else {
            Log.e(TAG, "Unsupported drone type " + droneType);
            throw new IllegalArgumentException("Unsupported drone type " + droneType);
        }
    }

    public static File getSummaryItemFile() {
        return new File(getSummaryDir(), SUMMARY_LIST_FILE);
    }

    /**
     * Get the base directory containing telemetry and other files
     *
     * @return Telemetry files directory
     */
    public static File getTelemetryDir() {
        return new File(getYuneecDir(), TELEMETRY_DIRECTORY);
    }

    /**
     * Get the directory containing the data for the detected drone type:
     * FlightLog, Flight2Log or DataPilot on external storage.
     *
     * @return Directory containing the drone's data files
     */
    private static File getYuneecDir() {
        // Needed because checkDroneType returns a folder only on its first, detecting call.
        File pathForType = checkDroneType();
        if (pathForType != null) {
            return pathForType;
        } else {
            return pathForDroneType(droneType);
        }
    }

    private static File getYuneecMediaDir() {
        return new File(Environment.getExternalStorageDirectory(),
                YUNEEC_MEDIA_DIR);
    }

    public static boolean hasMedia() {
        checkDroneType();
        // Reports whether the media location used by fileForItem and getMediaFileList exists for
        // the detected type. For H520 it is true if either the Photo or the Video folder exists;
        // NONE and other types have no media.
        switch (droneType) {
            case H480:
                return directoryExists(new File(getFlightModeDir(),
                        MEDIA_DATA_DIRECTORY));

            case HPLUS:
                return directoryExists(getYuneecMediaDir());

            case H520:
                return directoryExists(new File(getYuneecDir(),
                        DATAPILOT_PHOTO_DIRECTORY))
                        | directoryExists(new File(getYuneecDir(),
                        DATAPILOT_VIDEO_DIRECTORY));
            default:
                return false;
        }
    }

    /**
     * Classifies by the type passed in, not the detected one; the checkDroneType call only
     * triggers detection. Folders and missing files are never telemetry.
     */
    public static boolean isTelemetry(File file, DroneType type) {
        if (!file.isFile()) {
            return false;
        }
        checkDroneType();
        switch (type) {
            case H480:
            case HPLUS:
                return file.getName().toLowerCase()
                        .startsWith("telemetry_");
            case H520:
                Pattern p = Pattern.compile("^\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.tlog$");
                return p.matches(p.pattern(), file.getName());
            default:
                return false;
        }
    }

    private static File pathForDroneType(DroneType type) {
        switch (type) {
            case H480:
                return new File(Environment.getExternalStorageDirectory(),
                        FLIGHT_LOG_PATH);
            case HPLUS:
                return new File(Environment.getExternalStorageDirectory(),
                        FLIGHT_LOG_2_PATH);
            case H520:
                return new File(Environment.getExternalStorageDirectory(),
                        DATAPILOT_PATH);
            // NONE resolves to the external storage root itself, so H520-style lookups such as
            // getTelemetryDir still produce a path when no data folder was found.
            case NONE:
                return Environment.getExternalStorageDirectory();
            default:
                throw new IllegalArgumentException("Drone type not supported: "
                        + type);
        }
    }

    public static void setEmail(String email) {
        FileUtils.email = email;
    }

    // Rethrows any throwable, including checked exceptions, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * All members are static, so no instances are allowed.
     */
    private FileUtils() {
    }

    public static final String HPLUS_CCC_DIR = "mapWaypoints";
    public static final String HPLUS_EXTERNAL_DIR = "com.yuneec.android.h520c";
    public static final String HPLUS_FILES_DIR = "files";
    public static final String HPLUS_CCC_SUFFIX = ".dmw";
    public static final String H520_TELEMETRY_SUFFIX = ".tlog";
    public static final SimpleDateFormat H520_MEDIA_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
    public static final SimpleDateFormat H520_TELEMETRY_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    public static final SimpleDateFormat H520_SHORT_DATE_FORMAT =
            new SimpleDateFormat("yyMMddHHmm");
    public static final SimpleDateFormat HPLUS_MEDIA_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

    static {
        H520_TELEMETRY_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        H520_MEDIA_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
