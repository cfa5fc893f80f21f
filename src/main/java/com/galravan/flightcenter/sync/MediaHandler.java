/*
 * Keeps a singleton catalogue of image and video files from the drone media folder, saved as a
 * JSON list of MediaItem and matched to flights by time. syncMedia loads the saved list and scans
 * the folder for .jpg, .png, .mp4 and .mkv files. For each name not yet listed, checkAndAdd stores
 * a timestamp taken from the file name and, for videos, frame rate and duration read from the
 * container headers. The list is rewritten only when it grew. addMedia and getForPeriod pick items
 * inside a flight's time window, and update copies a remote uuid back into the stored item.
 */
package com.galravan.flightcenter.sync;

import android.util.Log;

import com.galravan.flightcenter.SimpleFileList;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.model.DroneType;
import com.galravan.flightclient.model.FileType;
import com.galravan.media.mkv.EBMLReader;
import com.galravan.media.mkv.Element;
import com.galravan.media.mkv.FloatElement;
import com.galravan.media.mkv.MatroskaElements;
import com.galravan.media.mkv.Offset;
import com.galravan.media.mkv.UnsignedIntegerElement;
import com.galravan.uav.data.summary.MediaItem;
import com.galravan.uav.data.yuneec.Summary;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

import org.mp4parser.Box;
import org.mp4parser.PropertyBoxParserImpl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@SuppressWarnings("UnusedReturnValue")
public enum MediaHandler {
    INSTANCE;

    /**
     * Divisor for nanosecond values from MKV headers; it is a double so the divisions in
     * readMkvMetadata are floating point, not integer divisions.
     */
    public static final double ONE_SECOND_IN_NANOS = 1000000000;
    /**
     * mp4parser path to the movie header box inside the first moov box, which holds the clip's
     * duration and timescale.
     */
    public static final String MOVIE_HEADER_PATH = "moov[0]/mvhd";
    public static final String EXT_MP4 = ".mp4";
    public static final String EXT_MKV = ".mkv";
    private static final String TAG = "MediaHandler";
    public static final String EXT_JPG = ".jpg";
    public static final String EXT_PNG = ".png";
    /**
     * Gson needs the full generic type so the JSON array is read back as MediaItem objects rather
     * than generic maps.
     */
    private static final Type mediaType = new TypeToken<ArrayList<MediaItem>>() {
    }.getType();
    /**
     * In-memory catalogue shared by every method here; the public synchronized methods, and the
     * private helpers they call, use it under the enum's monitor.
     */
    private final List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * File list obtained once when the enum is initialised; syncMedia refreshes its contents
     * before each scan.
     */
    private SimpleFileList mediaFiles = FileUtils.getMediaFileList();

    /**
     * Picks the parser by a case-sensitive .mkv suffix and treats any other name as MP4. Returns
     * true only when the parser filled in fps and duration. An IOException is logged and gives
     * false; any other throwable reaching here is logged and rethrown to the caller.
     */
    public static boolean addVideoMetadata(MediaItem item, File aFile) {
        Log.d(TAG, "Getting metadata for file " + aFile.getAbsolutePath() + " length " + aFile.length());

        try (FileInputStream fis = new FileInputStream(aFile)) {
            boolean check;
            if (aFile.getName().endsWith(EXT_MKV)) {
                check = readMkvMetadata(item, fis);
            } else {
                check = readMp4Metadata(item, fis);
            }
            if (check) return true;
        } catch (IOException e) {
            Log.w(TAG, "Couldn't read media file " + aFile, e);
        } catch (Throwable e) {
            Log.e(TAG, "File could not be parsed " + aFile, e);
            throw e;
        }
        return false;
    }

    /**
     * Skips a file whose name is already listed, compared case-insensitively, so rescans never add
     * duplicates. The timestamp starts as the file's last-modified time and is replaced by the
     * time parsed from the name without its extension when that parse succeeds; a failed parse is
     * only logged.
     */
    private void checkAndAdd(File aFile, FileType aType) {
        String n = aFile.getName();
        for (MediaItem item : mediaItems) {
            if (n.equalsIgnoreCase(item.getLocalName())) {
                return;
            }
        }
        Date date = new Date(aFile.lastModified());
        String dText = aFile.getName();
        int idx = dText.lastIndexOf(".");
        // A name with no dot is parsed whole.
        if (idx < 0) idx = dText.length();
        DroneType droneType = FileUtils.getDroneType();
        if (droneType == DroneType.H520) {
            try {
                date = FileUtils.H520_MEDIA_DATE_FORMAT.parse(dText.substring(0, idx));
            } catch (ParseException ee) {
                Log.w(TAG, "Could not parse telemetry file date " + dText);
            }
        } else if (droneType == DroneType.HPLUS) {
            try {
                date = FileUtils.HPLUS_MEDIA_DATE_FORMAT.parse(n.substring(0, idx));
            } catch (ParseException ee) {
                Log.w(TAG, "Could not parse telemetry file date " + dText);
            }
        } else {
            try {
                // Other drone types name files by epoch milliseconds, so 12345.jpg gives timestamp
                // 12345.
                date = new Date(Long.parseLong(dText.substring(0, idx)));
            } catch (NumberFormatException ee) {
                Log.w(TAG, "Could not parse telemetry file date " + dText);
            }
        }
        MediaItem item = new MediaItem(n, aType, date.getTime());
        if (aType == FileType.VIDEO) {
            // A video whose headers can't be read is not stored, so it is tried again on the next
            // sync.
            if (!addVideoMetadata(item, aFile)) {
                return;
            }
        }
        mediaItems.add(item);
    }

    /**
     * Replaces the in-memory list with the saved one. An empty file makes Gson return null, which
     * leaves the list empty. Read failures surface as IllegalArgumentException.
     */
    private void readMediaList(File aFile) {
        Gson gson = new GsonBuilder().create();
        try (FileReader fileReader = new FileReader(aFile)) {
            List items = gson.fromJson(fileReader, mediaType);
            mediaItems.clear();
            if (items != null) {
                mediaItems.addAll(items);
                Log.i(TAG, "Read " + items.size());
            }
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("File not found", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("IO Exception", e);
        }
    }

    /**
     * Skips the EBML header, enters Segment, then reads elements until Duration and
     * DefaultDuration have both been seen or the reader climbs back to level 0. Parse errors are
     * only logged, and whatever was found up to that point is checked below.
     */
    private static boolean readMkvMetadata(MediaItem item, InputStream fis) {
        Double duration = null;
        Long timestampScale = null;
        Long defaultDuration = null;
        Offset offset = new Offset();
        try {
            EBMLReader reader = new EBMLReader(EBMLReader.ReadStrategy.READ_EXCEPT_BINARY);
            reader.expectElement("EBML", MatroskaElements::lookupElement, fis, offset).skip(fis);
            reader.expectElement("Segment", MatroskaElements::lookupElement, fis, offset);
            while (reader.getLevel() > 0 && (duration == null || defaultDuration == null)) {
                Element element = reader.nextElement(MatroskaElements::lookupElement, fis, offset);
                switch (element.getName()) {
                    case "Duration":
                        duration = ((FloatElement) element).getValue();
                        break;
                    case "TimestampScale":
                        timestampScale = ((UnsignedIntegerElement) element).getValue();
                        break;
                    case "DefaultDuration":
                        defaultDuration = ((UnsignedIntegerElement) element).getValue();
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading MKV file data", e);
        }
        // All three values are needed. Duration is in TimestampScale units, TimestampScale is
        // nanoseconds per unit, and DefaultDuration is nanoseconds per frame.
        if (duration == null || defaultDuration == null || timestampScale == null) {
            Log.e(TAG, "Could not parse mkv file - missing value " + timestampScale + "/" + duration + "/" + defaultDuration);
            return false;
        }
        // For example, DefaultDuration 33,333,333 gives fps 30.00000003, stored as 30. Duration
        // 10000.0 with TimestampScale 1,000,000 is 10 seconds, so the stored duration is 300
        // frames. Duration divided by fps then gives seconds, just as it does for MP4.
        double fps = ONE_SECOND_IN_NANOS / defaultDuration;
        item.setFps((int) fps);
        double actualDuration = duration;
        actualDuration *= timestampScale;
        actualDuration /= ONE_SECOND_IN_NANOS;
        item.setDuration((int) (fps * actualDuration));
        Log.i(TAG, "Got mkv metadata " + item.getDuration() + "/" + item.getFps());
        return true;
    }

    /**
     * Parses only box headers, skipping the mdat payload, and reads moov/mvhd. Duration is stored
     * in timescale units and the timescale goes into the fps field, so duration over fps is the
     * clip length in seconds.
     */
    private static boolean readMp4Metadata(MediaItem item, FileInputStream fis) throws IOException {
        org.mp4parser.AbstractBoxParser parser = new PropertyBoxParserImpl().skippingBoxes("mdat");
        Box box = org.mp4parser.tools.Path.getPath(new org.mp4parser.IsoFile(fis.getChannel(), parser), MOVIE_HEADER_PATH);
        if (box instanceof MovieHeaderBox) {
            MovieHeaderBox mh = (MovieHeaderBox) box;
            item.setDuration((int) mh.getDuration());
            item.setFps((int) mh.getTimescale());
            Log.i(TAG, "Got movie metadata " + mh.getDuration() + "/" + mh.getTimescale());
            if (FileUtils.getDroneType() == DroneType.HPLUS) {
                // Move the start time back by the clip length in milliseconds
                long adjust = (mh.getDuration() * 1000) / mh.getTimescale();
                // A timescale of 29 is treated as 29.97: duration 2997 gives 100000 ms, where the
                // integer formula above would give 103344 ms.
                if (mh.getTimescale() == 29) {
                    adjust = (long) ((mh.getDuration() * 1000) / 29.97);
                }
                Log.i(TAG, "Adjusting video start by " + adjust);
                // Moves the timestamp parsed from the file name back by the clip length; for
                // example, duration 300 at timescale 30 moves it back 10000 ms.
                item.setTimestamp(item.getTimestamp() - adjust);
            }
            return true;
        } else {
            Log.w(TAG, "Invalid movie header " + box);
        }
        return false;
    }

    /**
     * Serialises the whole list after creating the parent folder. If mkdirs fails it is only
     * logged, and the FileWriter failure then surfaces as IllegalArgumentException.
     */
    private void writeMediaList(File aFile) {
        Gson gson = new GsonBuilder().create();
        if (!aFile.getParentFile().exists()) {
            if (!aFile.getParentFile().mkdirs()) {
                Log.w(TAG, "Could not make parent directory for summaries");
            }
        }
        try (FileWriter fileWriter = new FileWriter(aFile)) {
            gson.toJson(mediaItems, fileWriter);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("File not found", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("IO Exception", e);
        }
    }

    public void addMedia(Summary summary) {
        // For H520 the summary's offset in minutes is converted to milliseconds, so 120 minutes
        // becomes 7,200,000; other drone types use no offset.
        long offset = FileUtils.getDroneType() == DroneType.H520 ? summary.getOffsetMinutes() * 60L * 1000L : 0L;
        summary.setMedia(getForPeriod(summary.getStartTime(), summary.getEndTime(), offset));
    }

    public synchronized MediaItem getForFile(File aFile) {
        String n = aFile.getName();
        for (MediaItem item : mediaItems) {
            if (item.getLocalName().equalsIgnoreCase(n)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a new list of the items whose timestamp, minus offset, lies between start and end
     * inclusive, in stored order.
     */
    public synchronized List<MediaItem> getForPeriod(long start, long end, long offset) {
        List<MediaItem> results = new ArrayList<>();
        for (MediaItem item : mediaItems) {
            long timestamp = item.getTimestamp() - offset;
            Log.i(TAG, "Comparing " + timestamp + " to " + start + " and " + end + " offset is " + offset +
                    " diff is " + (timestamp - start) / 1000 / 60 + " minutes");
            if (timestamp >= start && timestamp <= end) {
                results.add(item);
            }
        }
        return results;
    }

    public synchronized void syncMedia() {
        mediaFiles.updateFileList();
        // With an empty media folder nothing is read or written, and the in-memory list stays as
        // it was.
        if (mediaFiles.getSize() == 0) return;
        File f = FileUtils.getMediaItemFile();
        Log.i(TAG, "Reading media list from " + f.getName());
        if (f.canRead()) {
            readMediaList(f);
        }
        // Size after loading; only additions made by checkAndAdd during the scan can change it and
        // trigger a write.
        int size = mediaItems.size();
        Log.i(TAG, "Processing " + mediaFiles.getSize());
        // Walks from the last entry down to index 0; --i runs before the lookup, so the first
        // index used is size minus one.
        for (int i = mediaFiles.getSize(); i > 0; ) {
            File aFile = mediaFiles.getItem(--i).getFile();
            if (!aFile.isDirectory()) {
                // Lower-casing makes these extension tests case-insensitive, unlike the .mkv test
                // in addVideoMetadata.
                String n = aFile.getName().toLowerCase();
                if (n.endsWith(EXT_PNG) || n.endsWith(EXT_JPG)) {
                    checkAndAdd(aFile, FileType.IMAGE);
                } else if (n.endsWith(EXT_MP4) || n.endsWith(EXT_MKV)) {
                    checkAndAdd(aFile, FileType.VIDEO);
                }
            }
        }
        Log.i(TAG, "Done");
        if (mediaItems.size() != size) {
            writeMediaList(f);
        }
    }

    /**
     * Matches the name exactly, with case, unlike checkAndAdd and getForFile. When the items
     * differ by equals, only the uuid is copied and the file rewritten; other fields of anItem are
     * ignored, and the search stops at the first match.
     */
    public synchronized void update(MediaItem anItem) {
        for (MediaItem item : mediaItems) {
            if (anItem.getLocalName().equals(item.getLocalName())) {
                if (!anItem.equals(item)) {
                    item.setUuid(anItem.getUuid());
                    writeMediaList(FileUtils.getMediaItemFile());
                    break;
                }
            }
        }
    }
}
