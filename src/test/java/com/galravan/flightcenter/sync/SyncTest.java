package com.galravan.flightcenter.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.galravan.flightcenter.R;
import com.galravan.flightcenter.Settings;
import com.galravan.flightcenter.SummaryActivity;
import com.galravan.flightcenter.SummaryActivityTest;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.telemetry.TelemetryFactory;
import com.galravan.flightclient.model.DroneType;
import com.galravan.flightclient.model.FileType;
import com.galravan.stubs.S3StandIn;
import com.galravan.stubs.ServiceStandIn;
import com.galravan.stubs.SyncStandIn;
import com.galravan.uav.data.EquipmentStatus;
import com.galravan.uav.data.UserEquipmentDto;
import com.galravan.uav.data.summary.MediaItem;
import com.galravan.uav.data.yuneec.Summary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * A summary with an image and a video uploaded from the summary list through the sync dialog,
 * to the service stand-in and, for the video, the S3 stand-in; then the rules it rests on. The app
 * opens these screens after its licence check: the tests start behind it, with share-as equipment
 * set and a telemetry log, its summary and media on storage.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Application context;
    private SyncStandIn server;
    private S3StandIn s3;
    private Summary summary;
    private File image;
    private File video;

    @Before
    public void flightWithMedia() throws Exception {
        server = ServiceStandIn.forApp().sync;
        s3 = S3StandIn.forApp();
        server.files.clear();
        server.videos.clear();
        // The quotas leave room for the one image and one video added below. Some tests lower
        // them.
        server.imageQuota = 10;
        server.videoQuota = 2;
        context = RuntimeEnvironment.getApplication();
        File csv = SummaryActivityTest.putLog("Telemetry_00001.csv", SummaryActivityTest.FLIGHT);
        // mkdirs returns false if the folder is already there, so the test needs fresh storage.
        assertTrue(new File(FileUtils.getFlightModeDir(), "media_data").mkdirs());
        Settings.setDeviceId("typhoon-1", context);
        UserEquipmentDto drone = new UserEquipmentDto();
        // A locally made id. The upload test expects share-as to hold a positive server id
        // afterwards.
        drone.setId(Settings.getNewEquipmentId(context));
        drone.setName("Typhoon H");
        drone.setShortName("TH");
        drone.setStatus(EquipmentStatus.CURRENT);
        Settings.storeEquipment(List.of(drone), context);
        Settings.setShareAs(drone.getId(), context);

        summary = TelemetryFactory.forFile(csv, DroneType.H480, null).getSummary();
        // A mutable list, so addMedia can append to it.
        summary.setMedia(new ArrayList<>());
        summary.setEquipment(List.of(drone.getId()));
        // The offsets put the media 1 s and 2 s into the flight, so the image comes first in the
        // media list.
        image = addMedia(FileType.IMAGE, 1000);
        video = addMedia(FileType.VIDEO, 2000);
        assertTrue(FileUtils.getSummaryDir().mkdirs());
        writeSummary();
        // The summary list as SummaryTask leaves it once the summary is written.
        SummaryHandler.INSTANCE.refreshList(List.of(drone.getId()), context);
        SummaryHandler.INSTANCE.getItems().get(0).getEquipmentListAndMarkGenerated();
        SummaryHandler.INSTANCE.saveList();

        // The network is Wi-Fi and connected. online() then broadcasts the change.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A photo, or a video with its thumbnail chosen at 2 s, taken offset ms into the flight. */
    private File addMedia(FileType type, long offset) throws IOException {
        long time = summary.getStartTime() + offset;
        // The capture time also names the file. For example, a start of 1,000,000 plus 1000 gives
        // "1001000.jpg".
        MediaItem item = new MediaItem(time + (type == FileType.IMAGE ? ".jpg" : ".mp4"), type, time);
        File file = FileUtils.fileForItem(item);
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        if (type == FileType.IMAGE) {
            try (OutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else {
            // "video frames " is 13 bytes, so 5000 repeats make 65,000 bytes. It is not a real
            // video.
            Files.write(file.toPath(), "video frames ".repeat(5000).getBytes());
            // The thumbnail is taken at 2000 ms. MediaMetadataRetriever times are in microseconds,
            // so the frame is registered at 2,000,000.
            item.setThumbIndex(2000);
            // Robolectric decodes no video: the frame the app asks for is the host's part.
            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 2_000_000L, frame);
        }
        summary.getMedia().add(item);
        return file;
    }

    private void writeSummary() throws IOException {
        try (Writer out = new FileWriter(new File(FileUtils.getSummaryDir(), "Summary_00001.dat"))) {
            // The summary is written again after media is added, so storage matches the in-memory
            // summary.
            summary.toJson(out);
        }
    }

    @Test
    public void summaryWithImageAndVideoReachesStandIns() throws Exception {
        SummaryListActivity list = online(SummaryListActivity.class, null);
        // This status appears only after the connectivity broadcast in online().
        assertEquals("Uploads open", text(list.getWindow().getDecorView(), R.id.server_status));
        View dialog = syncDialog(list, rowSyncButton(list));
        assertEquals("Upload 1 image", text(dialog, R.id.sync_image_prompt));
        assertEquals("Upload 1 video", text(dialog, R.id.sync_video_prompt));
        upload(dialog, true);

        assertEquals("Upload complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        SummaryItem item = SummaryHandler.INSTANCE.getItems().get(0);
        assertTrue(item.isSynchronized());
        // The new equipment got its server id before anything was sent as it.
        long shareAs = Settings.getShareAs(context);
        assertTrue(shareAs > 0);
        // Uploads are keyed by uuid, and the summary's key is its list item's uuid.
        SyncStandIn.Upload sent = server.files.get(item.getUuid());
        assertEquals("summaryUpload", sent.path);
        assertEquals(Long.toString(shareAs), sent.fields.get("eqId"));
        // The uploaded summary carries the media uuids, with the image at index 0 and the video at
        // 1.
        List<MediaItem> media = Summary.fromJson(new String(sent.bytes)).getMedia();
        assertArrayEquals(Files.readAllBytes(image.toPath()), server.files.get(media.get(0).getUuid()).bytes);
        String key = media.get(1).getUuid();
        assertEquals(Long.toString(shareAs), server.videos.get(key).get("eqId"));
        // The S3 key is the bucket, then the device id set in setup, then the video's uuid.
        assertArrayEquals(Files.readAllBytes(video.toPath()), s3.objects.get("/flightcenter-media/typhoon-1/" + key));
        // Thumbnails go up for the video and for the summary.
        assertTrue(server.thumbs.containsKey(key) && server.thumbs.containsKey(item.getUuid()));
    }

    @Test
    public void quotasLimitWhatIsSentAndSentMediaIsSkipped() throws Exception {
        // With the extra image below there are two images against a quota of one, and no video is
        // allowed.
        server.imageQuota = 1;
        server.videoQuota = 0;
        addMedia(FileType.IMAGE, 1500);
        writeSummary();
        Intent intent = new Intent(context, SummaryActivity.class).putExtra(SummaryActivity.SUMMARY_FILE_EXTRA, "Summary_00001.dat");
        SummaryActivity screen = online(SummaryActivity.class, intent);
        View dialog = syncDialog(screen, screen.findViewById(R.id.btnSync));
        assertEquals("Upload 1 of 2 images (quota)", text(dialog, R.id.sync_image_prompt));
        assertEquals("Video uploads are not available", text(dialog, R.id.sync_video_prompt));
        // The video box is disabled. upload() still ticks it, but the test expects nothing to be
        // sent.
        assertFalse(dialog.findViewById(R.id.sync_video_check).isEnabled());
        upload(dialog, false);

        // Only the first image fits the quota, and no video is asked for.
        assertEquals("Upload complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // One entry for the summary and one for the image that fit the quota.
        assertEquals(2, server.files.size());
        assertTrue(server.videos.isEmpty());
        // The first entry is the image, because media goes up before the summary.
        assertArrayEquals(Files.readAllBytes(image.toPath()), server.files.values().iterator().next().bytes);
        // Again: the image sent uses up the quota, and the summary sent is updated in place.
        upload(syncDialog(screen, screen.findViewById(R.id.btnSync)), false);
        // Nothing new fits the quota, and the summary keeps its key, so the count stays at 2.
        assertEquals(2, server.files.size());
        assertEquals(List.of("imageUpload", "fileUpdate"), server.files.values().stream().map(upload -> upload.path).collect(Collectors.toList()));
    }

    @Test
    public void failedVideoUploadIsReported() throws Exception {
        // Binding and then closing a free port leaves an address that refuses connections, so the
        // video upload to S3 fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("flightcenter.s3", "http://127.0.0.1:" + closed.getLocalPort());
        }
        SummaryListActivity list = online(SummaryListActivity.class, null);
        upload(syncDialog(list, rowSyncButton(list)), true);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upload failed", shadowOf(alert).getTitle().toString());
        assertEquals("Upload failed: Upload failed", shadowOf(alert).getMessage().toString());
        assertFalse(SummaryHandler.INSTANCE.getItems().get(0).isSynchronized());
        // The image sent before the video keeps its uuid in the summary, so a retry skips it.
        Summary kept = Summary.fromJson(new FileReader(new File(FileUtils.getSummaryDir(), "Summary_00001.dat")));
        // Only the image reached the server. The summary is not sent after the failure.
        assertEquals(Set.of(kept.getMedia().get(0).getUuid()), server.files.keySet());
    }

    @Test
    public void truncatedSummaryIsReported() throws Exception {
        // Cut-off JSON, so reading the summary for the dialog fails.
        Files.write(new File(FileUtils.getSummaryDir(), "Summary_00001.dat").toPath(), "{\"version\":1,\"media\":[".getBytes());
        SummaryListActivity list = online(SummaryListActivity.class, null);
        View dialog = syncDialog(list, rowSyncButton(list));
        assertEquals("Summary error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Cancel stays usable, so the failed dialog can be closed.
        assertTrue(dialog.findViewById(R.id.cancel_button).isEnabled());
    }

    /** Opens the screen and brings it the upload status with a network change on Wi-Fi. */
    private <T extends FragmentActivity> T online(Class<T> type, Intent intent) throws InterruptedException {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // The broadcast makes the screen fetch the upload status, which background tasks then
        // bring in.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        finishTasks();
        return screen;
    }

    private static View rowSyncButton(SummaryListActivity list) {
        return ((ListView) list.findViewById(R.id.summary_list)).getChildAt(1).findViewById(R.id.sync_button);
    }

    /** Opens the sync dialog with a click and waits for it to show its summary's counts. */
    private View syncDialog(FragmentActivity activity, View button) throws InterruptedException {
        button.performClick();
        finishTasks();
        return ((SyncFragment) activity.getSupportFragmentManager().findFragmentByTag("sync.fragment")).getView();
    }

    /** Ticks the media boxes and clicks OK; runs the transfer service if a video goes. */
    private void upload(View dialog, boolean video) throws InterruptedException {
        ((CheckBox) dialog.findViewById(R.id.sync_image_check)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.sync_video_check)).setChecked(true);
        dialog.findViewById(R.id.ok_button).performClick();
        if (video) {
            // TransferUtility starts its service, which the host only records: run it as the device would.
            waitFor(() -> shadowOf(context).peekNextStartedService() != null);
            ServiceController<TransferService> transfer = Robolectric.buildService(TransferService.class,
                    shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
            finishTasks();
            // Destroying the service keeps it from running on into the next test.
            transfer.destroy();
        } else {
            finishTasks();
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for the app's background tasks, run one at a time in order, and what they post to the main thread. */
    private static void finishTasks() throws InterruptedException {
        // Main-thread work runs first, so the tasks it queues are in place before the marker
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The executor is serial, so this marker runs only after every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        // Runs what the finished tasks posted back, such as their onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what background work posts to the main thread until done, for up to 20 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
