/*
 * Builds the app's storage paths under the external storage root and provides small file helpers:
 * copying without overwrite, picking a free numbered name, renaming to a backup, moving an older
 * home folder into place, and reading a whole text file. The path getters nest. Screenshots,
 * missions and summaries sit under the home folder, and the three telemetry folders sit under
 * FlightLog. The summary folder and its two data files need setEmail to have run first, because
 * the folder name comes from the email's hash. The only mutable state is that static email.
 */
package com.galravan.flightcenter;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {

    public static final String MISSION_DATA_DIRECTORY = File.separator + "mission_data";
    public static final String MEDIA_DATA_DIRECTORY = File.separator + "media_data";
    public static final String TELEMETRY_DIRECTORY = File.separator + "Telemetry";
    public static final String REMOTE_DIRECTORY = File.separator + "Remote";
    public static final String REMOTE_GPS_DIRECTORY = File.separator + "RemoteGPS";
    private static final String TAG = "FileUtils";
    /**
     * File(parent, child) resolves the child against the parent, so the leading slash in these
     * names still yields a path inside the parent.
     */
    private static final String MISSION_DIRECTORY = "/missions";
    private static final String SCREENSHOT_DIRECTORY = "/screenshots";
    /**
     * The trailing slash lets getSummaryDir append the hash so that "summary/<hash>" forms one
     * child path.
     */
    private static final String SUMMARY_DIRECTORY = "/summary/";
    private static final String FLIGHT_MODE_PATH = "flightmode";
    public static final String FLIGHT_LOG_DIRECTORY = "FlightLog";
    private static final String MEDIA_LIST_FILE = "media_list.dat";
    public static final String FLIGHT_CENTER_HOME_DIRECTORY = "/flightcenter";
    public static final String UAV_TOOLBOX_HOME_DIRECTORY = "/uavtoolbox";
    private static final int BUFFER_SIZE = 1024;
    private static final String SUMMARY_LIST_FILE = "summary_list.dat";
    /**
     * Null until setEmail runs; getSummaryDir throws IllegalStateException while it is null.
     */
    private static String email;

    private FileUtils() {
    }

    public static File getFlightModeDir() {
        return new File(Environment.getExternalStorageDirectory(), FLIGHT_MODE_PATH);
    }

    public static File getCableCamDir() {
        return new File(getFlightModeDir(), MISSION_DATA_DIRECTORY);
    }

    public static File getMediaDataDir() {
        return new File(getFlightModeDir(), MEDIA_DATA_DIRECTORY);
    }

    public static File getHomeDir() {
        return new File(Environment.getExternalStorageDirectory(), UAV_TOOLBOX_HOME_DIRECTORY);
    }

    public static File getScreenshotDir() {
        return new File(getHomeDir(), SCREENSHOT_DIRECTORY);
    }

    public static File getMissionDir() {
        return new File(getHomeDir(), MISSION_DIRECTORY);
    }

    /**
     * Goes through getSummaryDir, so it has the same setEmail precondition.
     */
    public static File getMediaItemFile() {
        return new File(getSummaryDir(), MEDIA_LIST_FILE);
    }

    public static void setEmail(String email) {
        FileUtils.email = email;
    }

    /**
     * Each email gets a folder named by its String hashCode in hex, e.g. a hash of 255 gives
     * summary/ff. Emails with equal hashes share a folder, and negative hashes print as eight hex
     * digits.
     */
    public static File getSummaryDir() {
        if (email == null)
            throw new IllegalStateException("Email has not been set");
        return new File(getHomeDir(), SUMMARY_DIRECTORY + Integer.toHexString(email.hashCode()));
    }

    public static File getSummaryItemFile() {
        return new File(getSummaryDir(), SUMMARY_LIST_FILE);
    }

    /**
     * False both when the path is missing and when it is a regular file.
     */
    public static boolean directoryExists(File file) {
        return file.exists() && file.isDirectory();
    }

    /**
     * Returns false at once if the target exists, so nothing is overwritten. On an IOException it
     * closes both streams, ignoring close errors, and tries to delete any partly written target
     * before returning false.
     */
    public static boolean copyFile(File oldLocation, File newLocation) {
        if (newLocation.exists()) {
            return false;
        }
        FileOutputStream destination = null;
        FileInputStream source = null;

        try {
            source = new FileInputStream(oldLocation);
            destination = new FileOutputStream(newLocation);
            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = source.read(buf)) > 0) {
                destination.write(buf, 0, bytesRead);
            }
            destination.close();
            source.close();
            return true;
        } catch (IOException ignored) {
        }
        try {
            if (destination != null)
                destination.close();
        } catch (IOException ignored) {
        }
        try {
            if (source != null)
                source.close();
        } catch (IOException ignored) {
        }
        if (newLocation.exists()) {
            newLocation.delete();
        }
        return false;
    }

    /**
     * Returns only a name for a free sibling, in the form "name (n)". A name already ending in
     * "(k)", with '(' after index 1, is stripped and counting resumes at k+1: "Mission (2)" gives
     * "Mission (3)" if free, while "Mission" gives "Mission (1)". A non-numeric suffix such as
     * "(a)" is still stripped, and counting starts at 1.
     */
    public static String getNewFileName(File oldLocation) {
        String fileName = oldLocation.getName();
        int startIdx = fileName.lastIndexOf("(");
        int count = 1;
        if (startIdx > 1 && fileName.endsWith(")")) {
            String num = fileName.substring(startIdx + 1, fileName.length() - 1);
            fileName = fileName.substring(0, startIdx).trim();
            if (num.length() > 0) {
                try {
                    count = Integer.parseInt(num) + 1;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        String newFileName;
        for (; ; ) {
            newFileName = fileName + " (" + count + ")";
            File newLocation = new File(oldLocation.getParent(), newFileName);
            if (!newLocation.exists()) {
                break;
            }
            count++;
        }
        return newFileName;
    }

    /**
     * Tries name.bak1, name.bak2 and so on, renaming to the first that does not exist, and returns
     * renameTo's result.
     */
    public static boolean backupFile(File oldLocation) {
        File parent = oldLocation.getParentFile();
        String fileName = oldLocation.getName();
        int count = 1;
        for (; ; ) {
            File newLocation = new File(parent, fileName + ".bak" + (count++));
            if (!newLocation.exists()) {
                boolean result = oldLocation.renameTo(newLocation);
                Log.i(TAG, "Backup file from " + fileName + " to " + newLocation.getName() + " is ok: " + result);
                return result;
            }
        }
    }

    /**
     * Acts only when the old flightcenter folder is a directory and the uavtoolbox home is absent.
     * A failed rename is just logged.
     */
    public static void checkStorageSetup() {
        File flightCenter = new File(Environment.getExternalStorageDirectory(), FLIGHT_CENTER_HOME_DIRECTORY);
        File uavToolbox = getHomeDir();
        if (flightCenter.isDirectory() && !uavToolbox.exists()) {
            if (!flightCenter.renameTo(uavToolbox)) {
                Log.w(TAG, "Could not rename flight center directory");
            }
        }
    }

    /**
     * These sit under FlightLog at the storage root, not under the uavtoolbox home.
     */
    public static File getTelemetryDir() {
        return new File(FileUtils.getFlightLogDir(), FileUtils.TELEMETRY_DIRECTORY);
    }

    public static File getRemoteTelemetryDir() {
        return new File(FileUtils.getFlightLogDir(), FileUtils.REMOTE_DIRECTORY);
    }

    public static File getRemoteGpsTelemetryDir() {
        return new File(FileUtils.getFlightLogDir(), FileUtils.REMOTE_GPS_DIRECTORY);
    }

    public static File getFlightLogDir() {
        return new File(Environment.getExternalStorageDirectory(), FileUtils.FLIGHT_LOG_DIRECTORY);
    }

    /**
     * Reads in 1024-char chunks until read returns -1. A failure to open propagates before the try
     * block. Read errors propagate after both readers are closed, and close errors are ignored.
     */
    public static String getFileContents(File file) throws IOException {
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        StringBuilder builder = new StringBuilder();
        char[] buf = new char[BUFFER_SIZE];
        try {
            for (; ; ) {
                int read = br.read(buf);
                if (read < 0) {
                    break;
                }
                builder.append(buf, 0, read);
            }
        } finally {
            try {
                fr.close();
            } catch (IOException ignored) {
            }
            try {
                br.close();
            } catch (IOException ignored) {
            }
        }
        return builder.toString();
    }
}
