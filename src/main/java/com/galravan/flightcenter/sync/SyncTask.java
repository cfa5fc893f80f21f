/*
 * Uploads flight summaries and their media to the flight server as a background AsyncTask,
 * reporting step progress and a final SyncResult to a SyncListener. doInBackground first reads
 * every summary and counts progress steps. It then remaps equipment ids with the server if any are
 * negative. For each summary it uploads the media in timestamp order: images as multipart posts,
 * videos to S3 with server-issued session credentials. After the media it uploads or updates the
 * summary file and its thumbnail. The thumbnail field, progress counters and summaries array are
 * shared across these calls, so needEquipmentSync must run before any upload.
 */
package com.galravan.flightcenter.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightcenter.Configuration;
import com.galravan.flightcenter.Settings;
import com.galravan.flightcenter.client.ClientUtils;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.ApiResponse;
import com.galravan.flightclient.model.FilePermission;
import com.galravan.flightclient.model.FileType;
import com.galravan.flightclient.model.Update;
import com.galravan.flightclient.model.UpdateRequest;
import com.galravan.flightclient.model.UploadResponse;
import com.galravan.flightclient.model.UploadStatus;
import com.galravan.uav.data.UserEquipmentDto;
import com.galravan.uav.data.summary.MediaItem;
import com.galravan.uav.data.yuneec.Summary;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tasks take the summaries to sync, publish progress as a (steps done, steps total) pair and
 * finish with a SyncResult.
 */
public class SyncTask extends AsyncTask<SummaryItem, Integer, SyncResult> {
	/**
	 * Besides thumbnails, uploadMedia also sends every image upload with this content type.
	 */
	public final static MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    public final static MediaType MEDIA_TYPE_JSON = MediaType.get("application/json");

	/**
	 * One progress step per MiB of video; a 3,670,016-byte video counts as 1 + 3 = 4 steps in
	 * needEquipmentSync.
	 */
	private static final long CHUNK_SIZE = 1024 * 1024;
	
	private final UploadStatus status;
	private final SyncListener listener;
	private final String email;
	private final String deviceId;
	private final Context context;
	private final boolean syncImage;
	private final boolean syncVideo;
	private final int appVersion;
	/**
	 * JPEG summary thumbnail for the summary being synced, set by createThumbnail or
	 * sendVideoThumb. doInBackground clears it per summary and sends it after the summary upload.
	 */
	private byte[] thumbnail;
	/**
	 * Starts at two steps per summary and grows in needEquipmentSync by one per image and by the
	 * chunk count per video.
	 */
	private int totalSteps;
	private int progress;
	
	/**
	 * Called through onProgressUpdate and onPostExecute, which AsyncTask runs on the main thread.
	 */
	public interface SyncListener {
		public void onProgress(int stepDone, int stepsTotal);
		public void onComplete(SyncResult result);
	}
	
	private static String TAG = "SyncTask";
	
	/**
	 * The status supplies the image and video quotas. syncImage and syncVideo turn each media kind
	 * on or off, and version is sent with equipment id requests.
	 */
	public SyncTask(boolean syncImage, boolean syncVideo, UploadStatus status, String emailAddress, String deviceId, int version, SyncListener listener, Context context) {
		this.syncImage = syncImage;
		this.syncVideo = syncVideo;
		this.status = status;
		this.email = emailAddress;
		this.deviceId = deviceId;
		this.context = context;
		this.listener = listener;
		this.appVersion = version;
	}
	
	/**
	 * The full image is decoded only to make the summary thumbnail; only a missing file (or a
	 * failed close) gives IMAGE_THUMB_ERROR.
	 */
	private SyncResult createThumbnail(MediaItem mediaItem) {
		File itemFile = FileUtils.fileForItem(mediaItem);
		try (FileInputStream in = new FileInputStream(itemFile)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);			
			
			// The result goes into the shared field rather than being returned, so doInBackground
			// can send it once the summary has a uuid.
			thumbnail = scaleThumbnail(bitmap, true);
		} catch (IOException fex) {
			return SyncResult.IMAGE_THUMB_ERROR;
		}
		return SyncResult.OK;
	}

	/**
	 * With summaryThumb the bitmap becomes a 602-pixel-wide JPEG at quality 80; otherwise it
	 * becomes a fixed 160x120 PNG.
	 */
	private byte[] scaleThumbnail(Bitmap bitmap, boolean summaryThumb) {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		if (summaryThumb) {
			/* Summary thumbnails are 602 pixels wide, keeping the aspect ratio */
			int height = 602 * bitmap.getHeight() / bitmap.getWidth();
			Log.i(TAG, "Summary thumbnail is 602 x " + height + ", was " + bitmap.getWidth() + " x " + bitmap.getHeight());
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 602, height, false);
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, s);
		} else {
			// The fixed size ignores the aspect ratio, so a 4:3 source is not distorted but a 16:9
			// one is squeezed.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 160, 120, false);
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
		}
		
		byte[] bytes = s.toByteArray();
		try {
			s.close();
		} catch (IOException ioex) {	
			Log.w(TAG, "Got exception closing stream", ioex);
		}
		return bytes;
	}
	
	/**
	 * Posts the bytes as a multipart form with the uuid as fileId. It returns true only on a 2xx
	 * status; any exception is logged and gives false.
	 */
	private boolean sendThumb(String uuid, byte[] bytes) {
		HttpUrl endpoint = HttpUrl.get(Configuration.SERVER_BASE + "thumbUpload");
		try {
			Log.i(TAG, "Image bytes is " + bytes.length);
			RequestBody b = RequestBody.create(MEDIA_TYPE_PNG, bytes);
			MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("email", email).addFormDataPart("deviceId", deviceId)
					.addFormDataPart("fileId", uuid).addFormDataPart("file", uuid, b);
			Request request = new Request.Builder()
								.url(endpoint)
								.post(bodyBuilder.build())
								.build();
			
			OkHttpClient client = ClientUtils.getClient(null);
			Log.i(TAG, "Uploading to " + endpoint + " for file " + uuid);
			Response response = client.newCall(request).execute();
			// Closing releases the body; the status code stays readable on the Response object
			// afterwards.
			response.close();
			if (response.isSuccessful()) {
				return true;
			} else {
				Log.e(TAG, "Unexpected response " + response.code());
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception writing thumbnail", ex);
		}
		return false;
	}
	
	/**
	 * Makes the thumbnail from the video and uploads the small PNG version under the given uuid.
	 * When summaryThumb is set, it also keeps the large JPEG for the summary.
	 */
	private SyncResult sendVideoThumb(String uuid, File videoFile, Integer thumbnailTime, boolean summaryThumb) {
		Bitmap bitmap;
		if (thumbnailTime == null) {
			bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
		} else {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoFile.getAbsolutePath());
			// thumbnailTime is in milliseconds while getFrameAtTime takes microseconds, so 2500 ms
			// becomes 2,500,000.
			bitmap = retriever.getFrameAtTime(thumbnailTime * 1000L);
		}
		if (bitmap == null) {
			Log.e(TAG, "Could not create thumbnail for " + videoFile.getAbsolutePath());
			return SyncResult.THUMBNAIL_MISSING;
		}
		if (summaryThumb) {
			thumbnail = scaleThumbnail(bitmap, true);
		}
		// The video's own result is the outcome of the thumbnail upload.
		return sendThumb(uuid, scaleThumbnail(bitmap, false)) ? SyncResult.OK : SyncResult.THUMBNAIL_ERROR;
	}
	
	/**
	 * Overwrites the local summary JSON, named from its telemetry file name, so that uuids just
	 * set on its media items are kept on disk.
	 */
	private boolean storeSummary(Summary summary) {
		File summaryFile = new File(FileUtils.getSummaryDir(), FileUtils.getSummaryFilename(summary.getTelemetryFileName()));
		try (Writer fw = new FileWriter(summaryFile)) {
			summary.toJson(fw);
		} catch (IOException ex) {
			Log.w(TAG, "Couldn't write summary file");
			return false;
		}
		return true;
	}

	/**
	 * Returns a new list sorted by ascending timestamp, or null when the summary has no media. The
	 * list holds the summary's own item objects, so setting a uuid on one changes the summary.
	 */
	private List<MediaItem> getMedia(Summary summary) {
		if (summary.getMedia() == null) {
			return null;
		}
		List<MediaItem> allMedia = new ArrayList<>();
		allMedia.addAll(summary.getMedia());
		Collections.sort(allMedia, (left, right) -> Long.compare(left.getTimestamp(), right.getTimestamp()));
		return allMedia;	
	}

	/**
	 * Scan the list of items to be synced and see if there are any with -ve ids. Also fill the
	 * array of summaries so we do not have to read them again, and count the progress steps.
	 * Returns null if a summary could not be read.
	 */
	private Boolean needEquipmentSync(Long shareAs, SummaryItem[] summaryItems, Summary[] summaries) {
		// A negative share-as id alone is enough to require the equipment id sync.
		boolean changed = shareAs < 0;
		
		for (int i = 0; i < summaryItems.length; i++) {
			SummaryItem si = summaryItems[i];
			try (Reader reader = new FileReader(new File(FileUtils.getSummaryDir(), si.getSummaryFilename()))) {
				Summary summary = Summary.fromJson(reader);
				
				summaries[i] = summary;
				
				if (summary.getEquipment() != null) {
					for (Long id : summary.getEquipment()) {
						if (id < 0) {
							changed = true;
						}
					}
				}
				List<MediaItem> mediaItems = getMedia(summary);
				if (mediaItems != null) {
					// Quotas restart for each summary and only count items not yet uploaded with a
					// readable file, to predict the steps syncMediaItems will take.
					int imgRemaining = status.getImageQuota();
					int vidRemaining = status.getVideoQuota();
					Log.i(TAG, "Counting media items " + imgRemaining + " & " + vidRemaining); 
					for (MediaItem item : mediaItems) {
						File itemFile = FileUtils.fileForItem(item);
						if (item.getUuid() == null && itemFile.canRead()) { 
							if (imgRemaining > 0 && syncImage && item.getMediaType() == FileType.IMAGE) {
								totalSteps++;
								imgRemaining--;
							}
							if (vidRemaining > 0 && syncVideo && item.getMediaType() == FileType.VIDEO) {
								vidRemaining--;
								Log.i(TAG, "Got video, length = " + itemFile.length() + " Step count " + (1 + (itemFile.length() / CHUNK_SIZE)));
								totalSteps += 1 + (itemFile.length() / CHUNK_SIZE);
							}
						}
					}
				}
				// One of the two baseline steps per summary is taken here.
				takeStep();
			} catch (IOException ex) {
				Log.w(TAG, "Couldn't read summary " + si.getSummaryFilename());
				return null;
			}
		}
		return changed;
	}

	/**
	 * Posts the email, device id, equipment list and app version as JSON and unwraps the Update
	 * from the ApiResponse envelope. It returns null on a non-2xx status, and IO or parse errors
	 * propagate to syncEquipmentIds.
	 */
	private Update requestEquipmentIds(List<UserEquipmentDto> equipment) throws IOException {
		Log.i(TAG, "Requesting equipment ids");
		HttpUrl endpoint = HttpUrl.get(Configuration.SERVER_BASE + "postEquipment");
		UpdateRequest request = new UpdateRequest(email, deviceId, equipment, appVersion);
		ObjectMapper mapper = new ObjectMapper();
		RequestBody b = RequestBody.create(ClientUtils.JSON, mapper.writeValueAsBytes(request));
		Request httpRequest = new Request.Builder().url(endpoint).post(b ).build();
		OkHttpClient client = ClientUtils.getClient(null);
		Response response = client.newCall(httpRequest).execute();
		
		if (response.isSuccessful() && response.body() != null) {
			ApiResponse<Update> respData = mapper.readValue(response.body().bytes(), new TypeReference<ApiResponse<Update>>() {});
			return respData.getValue();
		} else {
			Log.w(TAG, "Unexpected response, got status " + response.code());
			response.close();
			return null;
		}
	}
	
	/**
	 * Asks the server to allow a video upload, passing name, size and share-as id as query
	 * parameters. The JSON reply gives the S3 bucket, path, file key and session credentials; any
	 * failure gives null.
	 */
	private UploadResponse requestUpload(MediaItem mediaItem, File mediaFile, Long shareAs) {
		HttpUrl endpoint = HttpUrl.get(Configuration.SERVER_BASE + "videoUpload").newBuilder()
				.addQueryParameter("name", mediaItem.getLocalName())
				.addQueryParameter("email",  email)
				.addQueryParameter("deviceId", deviceId)
				.addQueryParameter("eqId", Long.toString(shareAs))
				.addQueryParameter("perm", String.valueOf(FilePermission.DEFAULT_VALUE))
				.addQueryParameter("size", Long.toString(mediaFile.length()))
				.build();
				
		Request request;
		Log.i(TAG, "Requesting upload for " + mediaItem.getLocalName());
		try {
			request = new Request.Builder().url(endpoint).get().build();
			ObjectMapper mapper = new ObjectMapper();
			OkHttpClient client = ClientUtils.getClient(null);
			Response response = client.newCall(request).execute();
			
			if (response.isSuccessful() && response.body() != null) {
				return mapper.readValue(response.body().bytes(), UploadResponse.class);
			} else {
				Log.w(TAG, "Got unexpected response " + response.code());
				response.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Video upload failed", ex);
		}
		return null;
	}
	
	@Override
    protected SyncResult doInBackground(SummaryItem... summaryItems) {
		// Baseline of two steps per summary: one taken while reading it, one when it is uploaded.
		totalSteps = 2 * summaryItems.length;
		progress = 0;
		Long shareAs = Settings.getShareAs(context);
		Summary summaries[] = new Summary[summaryItems.length];
		// Must run first: it fills summaries and totalSteps for the loop below, and null means a
		// summary file could not be read.
		Boolean gotChange = needEquipmentSync(shareAs, summaryItems, summaries);
		
		if (gotChange == null) {
			return SyncResult.READ_SUMMARY_ERROR;
		}
		
		if (gotChange) {
			// Replaces shareAs with the server-assigned id so the uploads below use it.
			shareAs = syncEquipmentIds();
			if (shareAs == null) {
				return SyncResult.ERROR_EQUIPMENT_ID;
			}
		}
		
		for (int i = 0; i < summaryItems.length; i++) {
			Summary summary = summaries[i];
			SummaryItem summaryItem = summaryItems[i];
			// Cleared so a thumbnail made for the previous summary is never sent with this one.
			thumbnail = null;
			
			/* Copy a changed note into the summary title */
			if (summaryItem.getNote() != null && !summaryItem.getNote().equals(summary.getTitle())) {
				summary.setTitle(summaryItem.getNote());
				storeSummary(summary);
			}
			
			// Media goes first so the uuids that storeSummary writes into the summary file are
			// part of the summary uploaded next.
			SyncResult syncResult = syncMediaItems(summary, shareAs, getMedia(summary));
			
			if (syncResult != SyncResult.OK) {
				return syncResult;
			}
			
			// A summary with a uuid already exists on the server and is updated in place; a new
			// one gets its uuid from syncSummary.
			if (summaryItem.getUuid() != null) {
				syncResult = updateSummary(summaryItem);
			} else {
				syncResult = syncSummary(summaryItem, shareAs);
			}
			if (isCancelled()) {
				return SyncResult.CANCELLED;
			}
			// Sent after the summary because the thumbnail is filed under the summary uuid, which
			// a new summary only gets in syncSummary.
			if (thumbnail != null) {
				if (!sendThumb(summaryItem.getUuid(), thumbnail)) {
					return SyncResult.SUMMARY_THUMB_ERROR;
				}
			}
			if (syncResult != SyncResult.OK) {
				return syncResult;
			}
		}
		return SyncResult.OK;
	}

	/**
	 * Posts the file as multipart form data with email, device id, share-as id, permissions and an
	 * optional comment. The response body text is returned, which callers use as the file's uuid.
	 * A non-2xx status gives null, and IO errors propagate.
	 */
	private String uploadFile(File f, MediaType ct, String comment, int perms, Long shareAs, String url) throws IOException {
		RequestBody b = RequestBody.create(ct, f);
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("email", email).addFormDataPart("deviceId", deviceId)
					.addFormDataPart("eqId", Long.toString(shareAs)).addFormDataPart("perm", Integer.toString(perms))
					.addFormDataPart("file", f.getName(), b);
		if (comment != null) {
			bodyBuilder = bodyBuilder.addFormDataPart("comment", comment);
		}
		Request request = new Request.Builder()
							.url(url)
							.post(bodyBuilder.build())
							.build();
		OkHttpClient client = ClientUtils.getClient(null);
		Log.i(TAG, "Uploading to " + url + " for file " + f);
		Response response = client.newCall(request).execute();
		if (response.isSuccessful() && response.body() != null) {
			return response.body().string();
		} else {
			Log.w(TAG, "File upload got status " + response.code());
			response.close();
			return null;
		}
	}
	
	/**
	 * Uploads an image and records the returned uuid on the item through MediaHandler, so it is
	 * skipped on later syncs.
	 */
	private SyncResult uploadMedia(MediaItem mediaItem, Long shareAs) throws IOException {
		Log.i(TAG, "Uploading media item " + mediaItem.getLocalName());
		File mediaFile = FileUtils.fileForItem(mediaItem);
		String uuid = uploadFile(mediaFile, MEDIA_TYPE_PNG, null, FilePermission.DEFAULT_VALUE, shareAs, Configuration.SERVER_BASE + "imageUpload");
		if (uuid != null) {
			mediaItem.setUuid(uuid);
			MediaHandler.INSTANCE.update(mediaItem);
			Log.i(TAG, "Image uploaded ok");
			return SyncResult.OK;
		} else {
			return SyncResult.UNEXPECTED_RESPONSE;
		}
	}

	/**
	 * Uploads the video to S3 with the session credentials given by the server, waits for the
	 * transfer to finish and then sends the video thumbnail.
	 */
	private SyncResult uploadVideo(MediaItem mediaItem, Long shareAs, boolean genThumbs) {		
		File mediaFile = FileUtils.fileForItem(mediaItem);
		UploadResponse response = requestUpload(mediaItem, mediaFile, shareAs);
		if (response == null) {
			return SyncResult.REQUEST_FAILED;
		}
		BasicSessionCredentials credentials = new BasicSessionCredentials(response.getSessionKey(), response.getSessionSecret(), response.getSessionToken());
		AmazonS3 client = new AmazonS3Client(credentials);
		client.setRegion(Region.getRegion(Regions.US_EAST_1));
		// The system property flightcenter.s3 can redirect uploads to another S3 endpoint.
		client.setEndpoint(System.getProperty("flightcenter.s3", "s3.amazonaws.com"));
		TransferUtility transferUtility = new TransferUtility(client, context.getApplicationContext());
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentType("video/mp4");
		// Path and file key are joined with no separator, so the path from the server must end
		// with its own.
		String key = response.getPath() + response.getFileKey();
		
		Log.i(TAG, "Uploading to " + response.getBucket() + " -> " + key);
		TransferObserver observer = transferUtility.upload(response.getBucket(), key, mediaFile, metadata);
		observer.setTransferListener(new TransferListener() {
			/* Only update progress bar every CHUNK_SIZE */
			long nextStep = CHUNK_SIZE;
			
			@Override
			public void onError(int id, Exception ex) {
				Log.e(TAG, "Transfer error " + id, ex);
			}

			@Override
			public void onProgressChanged(int id, long current, long total) {
				// A single callback can cross several thresholds: at 3.5 MiB with nextStep at 1
				// MiB, three steps are taken and nextStep ends at 4 MiB.
				while (current > nextStep) {
					nextStep += CHUNK_SIZE;
					takeStep();
				}
			}

			@Override
			public void onStateChanged(int id, TransferState state) {
			}
			
		});
		// Polls the transfer state once a second until it reaches a final state or the task is
		// cancelled.
		while(true) {
			switch (observer.getState()) {
				case COMPLETED: 
					takeStep();
					Log.i(TAG, "Uploaded video OK " + mediaItem.getLocalName() + " -> " + key);
					// The S3 file key becomes the item's uuid.
					mediaItem.setUuid(response.getFileKey());
					MediaHandler.INSTANCE.update(mediaItem);
					return sendVideoThumb(response.getFileKey(), mediaFile, mediaItem.getThumbIndex(), genThumbs);
				case FAILED: 
					return SyncResult.UPLOAD_FAILED;
				case CANCELED: {
					Log.i(TAG, "Got cancel event");
					return SyncResult.UPLOAD_CANCELLED;
				}
				// Covers all in-progress and waiting states. On cancellation, every transfer known
				// to this TransferUtility is stopped.
				default: {
					if (isCancelled()) {
						Log.i(TAG, "Cancelling upload");
						transferUtility.cancelAllWithType(TransferType.ANY);
						return SyncResult.UPLOAD_CANCELLED;
					}
					try {
						// An interrupt only shortens the wait; the loop checks the state again.
						Thread.sleep(1000);
					} catch (InterruptedException itex) {
						/* Intentionally ignore. */
					}
				}
			}
		}
	}
	
	/**
	 * Uploads a new summary with its note as the comment. The returned uuid is stored through
	 * SummaryHandler as synchronized, and a step is taken only on success.
	 */
	private SyncResult syncSummary(SummaryItem summaryItem, Long shareAs) {
		Log.i(TAG, "Uploading summary " + summaryItem.getSummaryFilename());
		File summaryFile = new File(FileUtils.getSummaryDir(), summaryItem.getSummaryFilename());
		try {
			String uuid = uploadFile(summaryFile, MEDIA_TYPE_JSON, summaryItem.getNote(), FilePermission.DEFAULT_VALUE, shareAs, Configuration.SERVER_BASE + "summaryUpload");
			if (uuid == null) {
				return SyncResult.UNEXPECTED_RESPONSE;
			}
			summaryItem.setUuid(uuid);
			SummaryHandler.INSTANCE.updateAsSynchronized(summaryItem);
			Log.i(TAG, "Stored summary with Uuid " + uuid);
			takeStep();
		} catch (Exception ex) {
			Log.w(TAG, "Couldn't upload summary", ex);
			return SyncResult.UPLOAD_EXCEPTION;
		}
		return SyncResult.OK;
	}
	
	/**
	 * Pre-increment so the first published value is 1, paired with the current total for
	 * onProgressUpdate.
	 */
	private void takeStep() {
		publishProgress(++progress, totalSteps);
	}

	/**
	 * Uploads each media item that is not yet uploaded, not marked sync-off and readable, within
	 * what remains of the image and video quotas. It stops at the first failure.
	 */
	private SyncResult syncMediaItems(Summary summary, Long shareAs, List<MediaItem> mediaItems) {
		if (!syncImage && !syncVideo) return SyncResult.OK;
		if (mediaItems == null) return SyncResult.OK;
		int imgRemaining = status.getImageQuota();
		int vidRemaining = status.getVideoQuota();
		/* Items already uploaded use up part of the quota */
		for (MediaItem item : mediaItems) {
			if (item.getMediaType() == FileType.IMAGE && item.getUuid() != null) {
				imgRemaining--;
			}
			if (item.getMediaType() == FileType.VIDEO && item.getUuid() != null) {
				vidRemaining--;
			}
		}
		
		/* Set to zero to tell loop to skip images/vids depending on sync configuration */
		if (!syncImage) imgRemaining = 0;
		if (!syncVideo) vidRemaining = 0;
		
		Log.i(TAG, "Uploading " + imgRemaining + " images and " + vidRemaining + " videos");
		// If the summary names no thumbnail, the first eligible item in timestamp order becomes
		// the thumbnail source. For example, with items A then B, only A generates one.
		String mediaThumb = summary.getThumbnail();
		for (MediaItem item : mediaItems) {
			File mediaFile = FileUtils.fileForItem(item);
			
			if (isCancelled()) {
				return SyncResult.CANCELLED;
			}
			// Items past their quota are skipped quietly, not treated as errors.
			if (item.getUuid() == null && !item.isSyncOff() && mediaFile.canRead()) {		

				if (mediaThumb == null) {
					mediaThumb = item.getLocalName();
				}
				/* Only the item named as the summary thumbnail generates it */
				boolean genThumbs = mediaThumb.equals(item.getLocalName());
				
				if (imgRemaining > 0 && item.getMediaType() == FileType.IMAGE) {
					imgRemaining--;
					SyncResult result;
					try {
						result = uploadMedia(item, shareAs);
						if (genThumbs) {
							// Its result is ignored; a failure only leaves the thumbnail field
							// unset.
							createThumbnail(item);
						}
					} catch (Exception ex) {
						Log.e(TAG, "Media upload exception ", ex);
						return SyncResult.UPLOAD_EXCEPTION;
					}
					if (result != SyncResult.OK) {
						return result;
					}
					// The summary is saved after every upload, so a later failure still leaves
					// earlier uuids recorded locally.
					if (!storeSummary(summary)) {
						return SyncResult.SUMMARY_WRITE_ERROR;
					}
					takeStep();
				} else if (vidRemaining > 0 && item.getMediaType() == FileType.VIDEO) {
					vidRemaining--;
					SyncResult result;
					try {
						result = uploadVideo(item, shareAs, genThumbs);
					} catch (Exception ex) {
						Log.e(TAG, "Video upload exception ", ex);
						return SyncResult.UPLOAD_EXCEPTION;
					}
					if (result != SyncResult.OK) {
						return result;
					}
					if (!storeSummary(summary)) {
						return SyncResult.SUMMARY_WRITE_ERROR;
					}
					takeStep();
				}
			} 
		}
		return SyncResult.OK;
	}

	/**
	 * Re-posts an already synced summary file with its uuid and note to the update endpoint.
	 * Unlike syncSummary, it takes no progress step.
	 */
	private SyncResult updateSummary(SummaryItem summaryItem) {
		Log.i(TAG, "Updating summary " + summaryItem.getSummaryFilename());
		File summaryFile = new File(FileUtils.getSummaryDir(), summaryItem.getSummaryFilename());
		RequestBody b = RequestBody.create(ClientUtils.JSON, summaryFile);
		MultipartBody.Builder formData = new MultipartBody.Builder().setType(MultipartBody.FORM)
			.addFormDataPart("email", email).addFormDataPart("deviceId", deviceId)
			.addFormDataPart("uuid", summaryItem.getUuid()).addFormDataPart("file", summaryItem.getSummaryFilename(), b);

		if (summaryItem.getNote() != null) {
			formData.addFormDataPart("comment", summaryItem.getNote());
		}
		Request request = new Request.Builder()
				.url(Configuration.SERVER_BASE + "fileUpdate")
				.post(formData.build())
				.build();
		try {
			
			OkHttpClient client = ClientUtils.getClient(null);
			Log.i(TAG, "Uploading to " + Configuration.SERVER_BASE + "fileUpdate for item " + summaryItem.getSummaryFilename());
			Response response = client.newCall(request).execute();
			response.close();
			if (response.isSuccessful() && response.body() != null) {
				return SyncResult.OK;
			} else {
				Log.w(TAG, "File upload got status " + response.code());
				return SyncResult.UPDATE_ERROR;
			}
		} catch (Exception ex) {
			Log.w(TAG, "Update exception ", ex);
			return SyncResult.UPDATE_EXCEPTION;
		}
	}

	/**
	 * Reads the equipment list and share-as id from Settings again and sends the list to the
	 * server. It applies the returned map from old to new ids locally and saves the remapped
	 * share-as id. An empty reply keeps the current id, while an exception gives null.
	 */
	private Long syncEquipmentIds() {
		List<UserEquipmentDto> equipment;
		Long shareAs;
		
		equipment = Settings.getEquipment(context);
		shareAs = Settings.getShareAs(context);
		
		try {
			Log.i(TAG, "Requesting updated ids for new equipment");
			Update r = requestEquipmentIds(equipment);
			if (r != null && r.getEquipmentIdMap() != null) {
				/* Persist the new ids into settings */
				Map<Long, Long> storedMap = Settings.updateEquipmentIdMap(r.getEquipmentIdMap(), context);

				for (UserEquipmentDto item : equipment) {
					if (storedMap.containsKey(item.getId())) {
						Log.i(TAG, "Updating equipment key from " + item.getId() + " to " + storedMap.get(item.getId()));
						
						item.setId(storedMap.get(item.getId()));
					}
				}
				if (shareAs != null && storedMap.containsKey(shareAs)) {
					shareAs = storedMap.get(shareAs);
					Settings.setShareAs(shareAs, context);
				}
			} else {
				Log.w(TAG, "Got empty response from id update request");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Couldn't sync equipment ids", ex);
			return null;
		}
		return shareAs;
	}

	@Override
	protected void onPostExecute(SyncResult result) {
		if (listener != null) {
			if (result != null) {
				listener.onComplete(result);
			} else {
				listener.onComplete(SyncResult.NO_RESULT);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null && values != null && values.length == 2) {
			listener.onProgress(values[0], values[1]);
		}
	}
	
}
