package com.galravan.flightcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.model.FileType;
import com.galravan.uav.data.summary.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;

/**
 * The media list reads the media folder, with the length and frame rate of each video, and
 * shows an item.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {
    /**
     * Each file's name and modified time is this value plus 1000 ms for each second of offset.
     */
    private static final long TAKEN = 1673791500000L;

    /** An EBML element: its hex id, a one-byte size and its content. */
    private static byte[] element(String id, byte[]... content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(HexFormat.of().parseHex(id));
        // The size is one byte with its top bit set, so the content must total under 128 bytes or
        // it spills into that bit.
        out.write(0x80 | java.util.Arrays.stream(content).mapToInt(c -> c.length).sum());
        for (byte[] c : content) {
            out.writeBytes(c);
        }
        return out.toByteArray();
    }

    /** A media file named by the time it was taken, as the H480 names them. */
    private static File media(File dir, int seconds, String suffix, byte[] content) throws Exception {
        // Names and times step by 10 s per file, so the list's order and timestamps follow the
        // offsets.
        File file = new File(dir, (TAKEN + seconds * 1000L) + suffix);
        Files.write(file.toPath(), content);
        file.setLastModified(TAKEN + seconds * 1000L);
        // Every suffix but .jpg is given video metadata, including the .txt and .png below.
        if (!suffix.equals(".jpg")) {
            // The host has no video decoder: its stand-in is told each video's size and length,
            // and gives the frame from the middle.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
            // 2,500,000 µs is 2.5 s, half of the 5000 ms length.
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), 2500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        return file;
    }

    @Test
    public void mediaListShowsItemsWithVideoMetadata() throws Exception {
        MapActivityTest.start();
        File dir = new File(FileUtils.getFlightModeDir(), FileUtils.MEDIA_DATA_DIRECTORY);
        dir.mkdirs();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        File photo = media(dir, 0, ".jpg", jpg.toByteArray());
        // 5000 ticks of 1 ms at 33366667 ns a frame.
        byte[] info = element("1549A966", element("2AD7B1", HexFormat.of().parseHex("0F4240")),
                element("4489", ByteBuffer.allocate(4).putFloat(5000f).array()));
        byte[] tracks = element("1654AE6B", element("AE", element("23E383", ByteBuffer.allocate(4).putInt(33366667).array())));
        // Zero-padded to 80 bytes; put throws if the elements grow past that.
        File mkv = media(dir, 10, ".mkv", ByteBuffer.allocate(80).put(element("1A45DFA3", element("4282", "matroska".getBytes())))
                .put(element("18538067", info, tracks)).array());
        MovieHeaderBox header = new MovieHeaderBox();
        header.setTimescale(30);
        // With a timescale of 30, a duration of 300 is 10 s.
        header.setDuration(300);
        header.setCreationTime(new java.util.Date(TAKEN));
        header.setModificationTime(new java.util.Date(TAKEN));
        MovieBox movie = new MovieBox();
        movie.addBox(header);
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        movie.getBox(Channels.newChannel(box));
        File mp4 = media(dir, 20, ".mp4", box.toByteArray());
        // A video whose length can't be read is left out, as is a file of another kind.
        media(dir, 30, ".mp4", new byte[0]);
        media(dir, 40, ".txt", new byte[1]);

        MainActivity list = MapActivityTest.list(MainActivity.ListType.MEDIA);
        ListView rows = (ListView) list.findViewById(R.id.file_list);
        assertEquals(3, rows.getCount());
        String[] names = {photo.getName(), mkv.getName(), mp4.getName()};
        for (int i = 0; i < names.length; i++) {
            MediaItem item = (MediaItem) rows.getItemAtPosition(i);
            assertEquals(names[i], item.getLocalName());
            // The three listed files were taken at 0, 10 and 20 s.
            assertEquals(TAKEN + 10000 * i, item.getTimestamp());
            View row = rows.getChildAt(i);
            // The 640 px photo and the 64 px video frames are all shown 240 px wide.
            assertEquals(240, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.media_item_image)).getDrawable()).getBitmap().getWidth());
            assertEquals(View.GONE, row.findViewById(R.id.media_not_available).getVisibility());
        }
        assertEquals(FileType.IMAGE, ((MediaItem) rows.getItemAtPosition(0)).getMediaType());
        // The MKV's frame rate is whole frames a second, its length in frames.
        MediaItem video = (MediaItem) rows.getItemAtPosition(1);
        assertEquals(FileType.VIDEO, video.getMediaType());
        // 1e9 / 33366667 ns is about 29.97 frames a second, truncated to 29; 5000 ms / 33.37 ms is
        // about 149.85 frames, truncated to 149.
        assertEquals(29, (int) video.getFps());
        assertEquals(149, (int) video.getDuration());
        // The MP4's are its header's time scale and length in that scale.
        video = (MediaItem) rows.getItemAtPosition(2);
        assertEquals(30, (int) video.getFps());
        assertEquals(300, (int) video.getDuration());
        assertTrue(FileUtils.getMediaItemFile().isFile());

        rows.getChildAt(0).findViewById(R.id.media_item_image).performClick();
        MapActivityTest.run();
        DialogFragment shown = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("show.media");
        ImageView image = (ImageView) shown.getDialog().findViewById(R.id.media_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // 512 by 384 keeps the photo's 640 by 480 ratio.
        assertEquals(512, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(384, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // A picture added while the app runs is listed when the list opens again.
        media(dir, 50, ".png", jpg.toByteArray());
        assertEquals(4, ((ListView) MapActivityTest.list(MainActivity.ListType.MEDIA).findViewById(R.id.file_list)).getCount());
    }

    /** Real decoding, so a damaged picture gives no bitmap, as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void damagedMediaShowsAsMissingAndReusedRowsShowTheirOwnItem() throws Exception {
        MapActivityTest.start();
        File dir = new File(FileUtils.getFlightModeDir(), FileUtils.MEDIA_DATA_DIRECTORY);
        dir.mkdirs();
        MediaItem broken = new MediaItem(media(dir, 0, ".jpg", "not a picture".getBytes()).getName(), FileType.IMAGE, TAKEN);
        MediaItem video = new MediaItem(media(dir, 10, ".mp4", new byte[1]).getName(), FileType.VIDEO, TAKEN);
        video.setRating(4);
        MediaItem late = new MediaItem(media(dir, 20, ".mp4", new byte[1]).getName(), FileType.VIDEO, TAKEN);
        late.setThumbIndex(9000);  // past the video's 5 s
        // Any list will do to hold the adapter's rows.
        MainActivity list = MapActivityTest.list(MainActivity.ListType.TELEMETRY);
        ListView rows = (ListView) list.findViewById(R.id.file_list);
        // Built directly, so the test controls which item each row is bound to and when its load
        // runs.
        MediaItemAdapter adapter = new MediaItemAdapter(list, List.of(broken, video, late), null, list.getSupportFragmentManager());

        // A row reused before its video's thumbnail is loaded shows neither that thumbnail nor
        // that rating.
        View row = adapter.getView(1, null, rows);
        adapter.getView(0, row, rows);
        // Runs only the first queued task, the video's thumbnail load, so its result arrives after
        // the row was rebound to the picture.
        MapActivityTest.BACKGROUND.runNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.media_item_image)).getDrawable()).getBitmap());
        // The picture has no rating, so the video's 4 must not remain.
        assertEquals(0, ((RatingBar) row.findViewById(R.id.media_rating)).getRating(), 0);
        // A picture that can't be decoded, and a video with no frame at its thumbnail index,
        // show as not available; the picture opens with no image.
        MapActivityTest.run();
        assertEquals(View.VISIBLE, row.findViewById(R.id.media_not_available).getVisibility());
        View lateRow = adapter.getView(2, null, rows);
        MapActivityTest.run();
        assertEquals(View.VISIBLE, lateRow.findViewById(R.id.media_not_available).getVisibility());
        row.findViewById(R.id.media_item_image).performClick();
        MapActivityTest.run();
        DialogFragment shown = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("show.media");
        assertNull(((ImageView) shown.getDialog().findViewById(R.id.media_image)).getDrawable());
    }

    @Test
    public void videoStopsReportingItsPositionWhenItsViewGoesAway() throws Exception {
        ViewGroup screen = Robolectric.buildActivity(Activity.class).setup().get().findViewById(android.R.id.content);
        SyncVideoView view = new SyncVideoView(screen.getContext());
        int[] reports = {0};
        // An array, so the lambda can change the count.
        view.setSyncListener(millis -> reports[0]++);
        screen.addView(view);
        view.start();
        screen.removeView(view);
        // A report already on its way at removal can still land in this first half second; only
        // the second must add none.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        int reported = reports[0];
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reported, reports[0]);
    }
}
