package com.galravan.flightcenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of FileList that makes a list of files from one or more directories.
 * Files won't be checked for validity.
 * Calling updateFileList will rescan directories.
 */
public class SimpleFileList implements FileList {
    /**
     * Directories scanned in order; entries that are missing or not directories are skipped.
     */
    private final File[] directory;
    /**
     * ITEMS gives positional order, ITEM_MAP lookup by id; addItem keeps both filled together.
     */
    private final List<FileItem> ITEMS = new ArrayList<>();
    private final Map<String, FileItem> ITEM_MAP = new HashMap<>();
    private String stripSuffix;

    public SimpleFileList(File... directory) {
        this.directory = directory;
        stripSuffix = null;
        updateFileList();
    }

    /**
     * Create a file list based on a collection of directories.
     * This will not check if the files within are valid, it just makes a big list.
     * @param stripSuffix Suffix to remove from displayed strings.
     * @param directory Directories to scan for files.
     */
    public SimpleFileList(String stripSuffix, File... directory) {
        this.directory = directory;
        this.stripSuffix = stripSuffix;
        updateFileList();
    }

    // Go through all files in one directory and add items to the list
    private void addFromDir(File baseDir) {
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            return;
        }

        // listFiles returns null when the directory cannot be read; it is then skipped.
        File[] files = baseDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }

            // Unreadable files are left out rather than failing later when opened.
            if (!f.canRead()) {
                continue;
            }

            addItem(new FileItem(f, displayName(f.getName()), new Date(f.lastModified())));
        }
    }

    private void addItem(FileItem item) {
        ITEMS.add(item);
        // Files sharing an id replace each other in the map, while both remain in the list.
        ITEM_MAP.put(item.getId(), item);
    }

    private String displayName(String name) {
        if (stripSuffix == null) {
            return name;
        }

        // The length check keeps a name that is exactly the suffix from becoming empty, e.g.
        // ".txt" stays ".txt".
        if (name.endsWith(stripSuffix) && name.length() > stripSuffix.length()) {
            name = name.substring(0, name.length() - stripSuffix.length());
        }

        return name;
    }

    @Override
    public FileItem getFromId(String id) {
        return ITEM_MAP.get(id);
    }

    @Override
    public FileItem getItem(int position) {
        return ITEMS.get(position);
    }

    @Override
    public int getSize() {
        return ITEMS.size();
    }

    /**
     * Rebuilds the list from disk and returns the live internal list, not a copy.
     */
    public List<FileItem> updateFileList() {
        ITEMS.clear();
        ITEM_MAP.clear();
        if (directory != null && directory.length > 0) {
            for (File f : directory) {
                addFromDir(f);
            }
        }

        // Sort by date, newest first
        Collections.sort(ITEMS, (x, y) -> {
            // Arguments swapped to sort descending, newest first.
            return y.getDate().compareTo(x.getDate());
        });

        return ITEMS;
    }
}
