/*
 * Lists screenshot files for a FileList consumer. The constructor and each updateList call first
 * move any screenshots from a legacy folder on external storage into FileUtils.getScreenshotDir,
 * then rebuild the list from that directory. Only regular files whose names start with
 * SCREENSHOT_PREFIX and are longer than 15 characters are taken, both when moving and when
 * listing.
 */
package com.galravan.flightcenter;

import android.os.Environment;
import android.util.Log;

import com.galravan.flightcenter.components.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScreenshotList implements FileList {

    private static final String TAG = "ScreenshotList";

    /**
     * The prefix is 11 characters long, so the length check on file names demands at least five
     * more characters after it.
     */
    public static final String SCREENSHOT_PREFIX = "Screenshot_";

    private List<FileItem> screenshots = new ArrayList<>();

    public ScreenshotList() {
        updateList();
    }

    @Override
    public FileItem getFromId(String id) {
        // Linear scan by id; it returns null when no item matches.
        for (FileItem shot : screenshots) {
            if (shot.getId().equals(id)) {
                return shot;
            }
        }
        return null;
    }

    @Override
    public FileItem getItem(int i) {
        return screenshots.get(i);
    }

    @Override
    public int getSize() {
        return screenshots.size();
    }

    private static File getOldScreenshotDir() {
        return new File(Environment.getExternalStorageDirectory(), "/screenshots");
    }

    private void migrateScreenshots() {

        File oldDir = getOldScreenshotDir();
        File newDir = FileUtils.getScreenshotDir();
        // listFiles gives null for a folder that cannot be listed; it is then left alone.
        File[] oldFiles = oldDir.listFiles();

        if (oldDir.exists() && oldDir.isDirectory() && oldFiles != null) {

            if (!newDir.exists()) {
                if (!newDir.mkdirs()) {
                    Log.w(TAG, "Couldn't create new screenshot directory");
                    // If the new directory cannot be created, nothing is moved, and the next
                    // updateList call tries again.
                    return;
                }
            }

            int copied = 0;
            for (File file : oldFiles) {
                String filename = file.getName();

                // Uses the same filter as updateList, so only files the list would show are moved.
                if (file.isFile() && filename.startsWith(SCREENSHOT_PREFIX) && filename.length() > 15) {
                    File newFile = new File(newDir, filename);
                    if (!FileUtils.copyFile(file, newFile)) {
                        Log.w(TAG, "Failed to copy file to screenshot directory");
                        // A failed copy stops the whole migration; files already moved stay moved,
                        // and the rest remain in the old folder for a later attempt.
                        return;
                    }

                    // The copy has already succeeded, so a failed delete leaves a duplicate in the
                    // old folder but is still counted as moved.
                    if (!file.delete()) {
                        Log.w(TAG, "Could not delete file from screenshot directory " + filename);
                    }
                    ++copied;
                }
            }

            // The old folder is removed only when nothing is left in it, including any files that
            // did not match the filter.
            if (oldDir.listFiles().length == 0) {
                if (!oldDir.delete()) {
                    Log.w(TAG, "Could not delete old directory");
                }
                else {
                    Log.i(TAG, "Deleted old screenshot directory successfully");
                }
            }
            else {
                Log.w(TAG, "Old screenshot directory still contains files");
            }
            Log.i(TAG, "Moved " + copied + " screenshots to new directory");
        }
    }

    public void updateList() {

        migrateScreenshots();

        File dir =  FileUtils.getScreenshotDir();

        // Returning here keeps the previous list contents rather than emptying them.
        if (dir == null) {
            return;
        }
        screenshots.clear();

        File[] files = dir.listFiles();
        if (dir.exists() && dir.isDirectory() && files != null) {
            for (File file : files) {
                String filename = file.getName();

                if (file.isFile() && filename.startsWith(SCREENSHOT_PREFIX) && filename.length() > 15) {
                    // Entries follow the order of listFiles, which is not sorted; each entry takes
                    // its file's modification time as its date.
                    screenshots.add(new FileItem(file, filename, new Date(file.lastModified())));
                }
            }
        }
    }
}
