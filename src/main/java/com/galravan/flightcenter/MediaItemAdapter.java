/*
 * Binds media items to list rows that show a thumbnail, a thumbnail marker, a sync icon and a
 * rating, and opens MediaFragment when a thumbnail is tapped. Thumbnails are decoded off the UI
 * thread by BitmapWorkerTask. loadBitmap first puts an AsyncDrawable that weakly holds the task
 * into the ImageView, so when a recycled row is rebound, cancelPotentialWork can find the earlier
 * task and either keep it for the same file or cancel it. Tapping the sync icon flips the item's
 * flag in place and reports it to the context if the context implements
 * MediaFragment.MediaItemListener.
 */
package com.galravan.flightcenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.model.FileType;
import com.galravan.uav.data.summary.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class MediaItemAdapter extends ArrayAdapter<MediaItem> {
    private static final String TAG = "MediaItemAdapter";
    /**
     * Width in pixels of every list thumbnail; the height follows the source aspect ratio.
     */
    private static final int THUMBNAIL_SIZE = 240;

    private final FragmentManager fragmentManager;
    /**
     * Local name of the item marked as thumbnail; when null, row 0 is treated as the thumbnail.
     */
    private String currentThumb;
    private final Drawable syncIconEnabled;
    private final Drawable syncIconDisabled;
    private final Drawable syncIconSynced;

    /**
     * Builds three variants of one upload icon: plain, grey for sync off, and selected for items
     * that have a UUID.
     */
    public MediaItemAdapter(Context context, List<MediaItem> items, String currentThumb, FragmentManager fragmentManager) {
        super(context, R.layout.media_item, items);
        this.fragmentManager = fragmentManager;
        this.currentThumb = currentThumb;
        Resources resources = context.getResources();
        syncIconEnabled = resources.getDrawable(R.drawable.ic_cloud_upload);
        syncIconDisabled = UiUtils.convertDrawableToGrayScale(
                resources.getDrawable(R.drawable.ic_cloud_upload));
        syncIconSynced = UiUtils.convertDrawableToSelected(
                resources.getDrawable(R.drawable.ic_cloud_upload));
    }

    /**
     * The actual bitmap loader.
     */
    class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final MediaItem item;
        private final WeakReference<ImageView> imageViewRef;
        private final WeakReference<View> missingMessageRef;

        public BitmapWorkerTask(MediaItem item, ImageView imageView, View missingMessageView) {
            this.item = item;
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewRef = new WeakReference<ImageView>(imageView);
            missingMessageRef = new WeakReference<View>(missingMessageView);
        }

        /**
         * Returns null rather than throwing when the data does not decode. Example: 1920 x 1080
         * becomes 240 x 1080 * 240 / 1920 = 135.
         */
        private Bitmap getThumbnailFromImage(File file) throws IOException {
            try (FileInputStream in = new FileInputStream(file)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    return null;
                }
                int height = THUMBNAIL_SIZE * bitmap.getHeight() / bitmap.getWidth();
                return Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE, height, false);
            }
        }

        @SuppressWarnings("deprecation")
        private Bitmap getThumbnailFromVideo(File file) {
            Bitmap bitmap;
            // With no stored position, the platform's quick thumbnail is used; otherwise the frame
            // at the stored position is fetched.
            if (item.getThumbIndex() == null) {
                // Quick static thumbnail
                bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
            } else {
                // User-defined index
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(FileUtils.fileForItem(item).getAbsolutePath());
                // getFrameAtTime takes microseconds, so the stored index is treated as
                // milliseconds: 2500 becomes 2,500,000, which is 2.5 seconds.
                bitmap = retriever.getFrameAtTime(item.getThumbIndex() * 1000L);
            }
            if (bitmap == null) {
                return null;
            }
            // Same width-fixed scaling as for images, applied to whichever frame was obtained.
            int height = THUMBNAIL_SIZE * bitmap.getHeight() / bitmap.getWidth();
            return Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE, height, false);
        }

        /**
         * Lets cancelPotentialWork tell whether a pending task already serves the item being
         * bound.
         */
        public String getItemName() {
            return item.getLocalName();
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Every failure (unreadable file, unknown type, read error or undecodable data) ends
            // as null, which onPostExecute turns into the missing message.
            File file = FileUtils.fileForItem(item);
            if (!file.canRead()) {
                Log.e(TAG, "Cannot find media file " + item.getLocalName());
                return null;
            }
            try {
                if (item.getMediaType() == FileType.IMAGE) {
                    return getThumbnailFromImage(file);
                } else if (item.getMediaType() == FileType.VIDEO) {
                    return getThumbnailFromVideo(file);
                } else {
                    Log.e(TAG, "Unknown media type " + item.getMediaType());
                }
            } catch (IOException e) {
                // Fall through
                Log.e(TAG, "Could not read " + item.getLocalName(), e);
            }
            return null;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread. A cancelled task gets onCancelled instead, so a rebound row
            // is not overwritten by its old load; either weak reference may already be cleared if
            // the row was discarded.
            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            if (missingMessageRef != null) {
                final View missingMessageView = missingMessageRef.get();
                if (missingMessageView != null) {
                    // Shown on null and hidden on success, which also clears a message left in a
                    // recycled row by an earlier item.
                    missingMessageView.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Returns true when a new load should start. A pending task with the same local name already
     * serves this item, so no duplicate starts; a different name means the row was recycled, and
     * the stale task is cancelled.
     */
    private boolean cancelPotentialWork(MediaItem item, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.getItemName().equals(item.getLocalName())) {
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task currently associated with ImageView, or it's the wrong one
        return true;
    }

    /**
     * Use a special drawable that contains the bitmap loader and can return it.
     */
    class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder drawable does not keep a finished or cancelled task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Null unless the view still shows an AsyncDrawable; once a task sets its bitmap the drawable
     * is replaced, so the next bind of that row starts a fresh decode.
     */
    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private void showMedia(MediaItem item, boolean isThumb) {
        // The dialog receives a JSON copy of the item, so its edits reach the list only through
        // the listener.
        MediaFragment.newInstance(item, isThumb).show(fragmentManager, "show.media");
    }

    /**
     * Flips the flag on the list's own item, redraws the icon, then reports; if the context is not
     * a listener, nothing changes.
     */
    private void toggleSync(MediaItem item, boolean isThumb, ViewHolder holder) {
        if (getContext() instanceof MediaFragment.MediaItemListener) {
            MediaFragment.MediaItemListener listener = (MediaFragment.MediaItemListener) getContext();
            item.setSyncOff(!item.isSyncOff());
            updateSync(item, holder);
            listener.itemChanged(item, isThumb);
        }
    }

    private void updateSync(MediaItem item, ViewHolder holder) {
        Log.i(TAG, "Sync is " + item.getSyncOff() + " -> " + item.isSyncOff());
        if (item.isSyncOff()) {
            holder.syncIcon.setImageDrawable(syncIconDisabled);
        } else {
            // A UUID picks the selected icon; without one, the plain enabled icon is used.
            holder.syncIcon.setImageDrawable(item.getUuid() == null ? syncIconEnabled : syncIconSynced);
        }
    }

    /**
     * Setup the view for this item.
     *
     * @param position    row index.
     * @param convertView old view if re-using same.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final MediaItem item = getItem(position);
        final ViewHolder holder;

        // Row views are reused; the holder stored as the tag avoids looking up the child views
        // again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.media_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.media_item_image);
            holder.thumbIcon = convertView.findViewById(R.id.media_thumb);
            holder.syncIcon = convertView.findViewById(R.id.media_sync);
            holder.rating = convertView.findViewById(R.id.media_rating);
            holder.missingMessage = convertView.findViewById(R.id.media_not_available);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Icon
        boolean isThumb = position == 0;  // First item is the thumbnail by default
        // A non-null currentThumb replaces the row-0 default: with currentThumb "b.jpg", only the
        // row named b.jpg shows the marker, and row 0 loses it.
        if (currentThumb != null) {
            isThumb = currentThumb.equals(item.getLocalName());
        }
        holder.thumbIcon.setVisibility(isThumb ? View.VISIBLE : View.GONE);
        updateSync(item, holder);
        if (item.getRating() != null) {
            // intValue drops any fraction, and a missing rating resets the bar so a recycled row
            // does not keep the old value.
            holder.rating.setRating(item.getRating().intValue());
        } else {
            holder.rating.setRating(0);
        }

        // Start an asynchronous task to load the bitmap
        loadBitmap(item, holder.imageView, holder.missingMessage);

        // Copied into a final local for the lambdas; listeners are replaced on each bind so a
        // recycled row acts on its current item.
        final boolean itemIsThumb = isThumb;
        holder.imageView.setOnClickListener(v -> showMedia(item, itemIsThumb));
        holder.syncIcon.setOnClickListener(v -> toggleSync(item, itemIsThumb, holder));

        return convertView;
    }

    public void loadBitmap(MediaItem item, ImageView imageView, View missingMessage) {
        // The placeholder has no bitmap, so the row stays blank until the task finishes; it is
        // also what lets a later bind find this task.
        if (cancelPotentialWork(item, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(item, imageView, missingMessage);
            imageView.setImageDrawable(new AsyncDrawable(getContext().getResources(), null, task));
            // execute runs tasks one at a time on AsyncTask's shared serial executor, so
            // thumbnails load in the order rows were bound.
            task.execute();
        }
    }

    /**
     * Only stores the name; rows show the new marker the next time they are bound.
     */
    public void setCurrentThumb(String currentThumb) {
        this.currentThumb = currentThumb;
    }

    /**
     * Kept as each row's tag so that rebinding skips the view lookups.
     */
    private class ViewHolder {
        ImageView imageView;
        ImageView thumbIcon;
        ImageView syncIcon;
        RatingBar rating;
        View missingMessage;
    }
}
