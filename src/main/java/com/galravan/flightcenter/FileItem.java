/*
 * Holds a file together with a display name and date. Its human-readable size is computed once at
 * construction, and the class offers formatted date, full path and a path-derived id.
 */
package com.galravan.flightcenter;

import java.io.File;
import java.util.Date;

public class FileItem
{
    /**
     * Every field formats the same date argument: the abbreviated weekday, the month, the day of
     * the month, then the 24-hour hour and minute.
     */
    public static final String DATE_FORMAT="%1$ta %1$tb %1$td - %1$tH:%1$tM";

    public final File file;
    public final String name;
    public final String size;
    public final Date date;

    public FileItem(File file, String name, Date date) {
        this.file = file;
        this.name = name;
        this.date = date;
        // The size is fixed at construction, so later changes to the file are not reflected. For
        // example, 2621440 bytes gives 2560 KiB, which is not below 1024, so it divides again and
        // produces "   2.5M" (width 6, one decimal).
        double f = file.length();
        f /= 1024;
        if (f < 1024) {
            size = String.format("%6.1fk",f);
        } else {
            f /= 1024;
            size = String.format("%6.1fM",f);
        }
    }

    public Date getDate() {
        return date;
    }

    public String getDateAsString() { return String.format(DATE_FORMAT,date); }

    public File getFile() {
        return file;
    }

    public String getFullPath() {
        return file.getAbsolutePath();
    }

    /**
     * Hex of the path string's hash code, so the same path string always yields the same id.
     */
    public String getId() {
        return Integer.toHexString(file.getPath().hashCode());
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    @Override
    public String toString() {
        return String.format(DATE_FORMAT,date) +"   "+size;
    }
}
