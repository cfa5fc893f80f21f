/*
 * Shows one media item in a dialog and lets the user change its rating, sync flag, thumbnail
 * marker and video thumbnail position. newInstance puts the item into the arguments as JSON, and
 * onCreateView parses it back, so the dialog always edits its own copy. The file is then shown as
 * a scaled image, as a video with play, rewind and seek controls, or as a missing notice. Edits
 * wait in fields until OK, when announceChanges writes them into the copy and passes it to the
 * hosting activity if that activity implements MediaItemListener; Cancel drops them. onCreate must
 * run before onCreateView, because the icon drawables it builds are used there.
 */
package com.galravan.flightcenter;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.model.FileType;
import com.galravan.uav.data.summary.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class MediaFragment extends DialogFragment {

    private static final String TAG = "MediaFragment";
    private static final String MEDIA_KEY = "mediaItem";
    private static final String THUMB_KEY = "thumbnail";
    /**
     * Width in pixels that a decoded image is scaled to; the height follows the source aspect
     * ratio.
     */
    private static final int IMAGE_WIDTH = 512;

    /**
     * Private copy parsed from the arguments; changes to it reach the rest of the app only through
     * the listener.
     */
    private MediaItem item;
    /**
     * Whether this item is marked as the thumbnail; it starts from the arguments and is flipped by
     * the thumb icon.
     */
    private boolean isThumb;
    private SyncVideoView videoView;
    private ImageView syncIcon;
    /**
     * Pending sync-off value, seeded from the item and compared with the item's stored flag in
     * announceChanges to detect a change.
     */
    private boolean syncOff;
    private Drawable syncIconEnabled;
    private Drawable syncIconDisabled;
    private Drawable syncIconSynced;
    private Drawable thumbSet;
    private Drawable thumbOff;
    /**
     * Video position captured by the set-thumbnail control; it stays null until the user taps it.
     */
    private Integer thumbIndex;
    /**
     * Rating picked by the user; null means the bar was never touched, so the item's stored rating
     * is kept.
     */
    private Integer newRating = null;
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Callbacks through which the host activity receives the result; MediaItemAdapter also calls
     * itemChanged when sync is toggled in the list.
     */
    interface MediaItemListener {
        void itemChanged(MediaItem item, boolean isThumb);

        void thumbChanged(String itemName, boolean isThumb);
    }

    /**
     * If rating, thumbnail index or sync changed, copies them into the item and reports
     * itemChanged; otherwise only thumbChanged is sent with the item's name. isThumb goes out on
     * both paths, so a thumbnail-marker toggle alone still reaches the listener. The dialog closes
     * even when the activity is not a listener.
     */
    private void announceChanges() {
        if (getActivity() instanceof MediaItemListener) {
            MediaItemListener listener = (MediaItemListener) getActivity();
            // Sync counts as changed only against the stored flag, so toggling it twice is no
            // change.
            if (newRating != null || thumbIndex != null || syncOff != item.isSyncOff()) {
                if (newRating != null) {
                    item.setRating(newRating);
                }
                if (thumbIndex != null) {
                    item.setThumbIndex(thumbIndex);
                }
                // Written on every change, but it equals the stored value when only rating or
                // thumbnail moved.
                item.setSyncOff(syncOff);
                Log.i(TAG, "Updated item " + newRating + " sync " + syncOff);
                listener.itemChanged(item, isThumb);
            } else {
                Log.i(TAG, "Thumbnail changed " + isThumb);
                listener.thumbChanged(item.getLocalName(), isThumb);
            }
        } else {
            Log.w(TAG, "No-one to talk to");
        }
        dismiss();
    }

    /**
     * The item travels as a JSON string and the thumb flag as a boolean, so the fragment can be
     * rebuilt from its arguments alone.
     */
    public static MediaFragment newInstance(MediaItem item, boolean thumbnail) {
        Bundle args = new Bundle();
        args.putString(MEDIA_KEY, GSON.toJson(item));
        args.putBoolean(THUMB_KEY, thumbnail);
        MediaFragment fragment = new MediaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setThumbPosition() {
        // Reads the player's current position; it is written to the item only when OK is pressed.
        thumbIndex = new Integer(videoView.getCurrentPosition());
        Toast.makeText(getContext(), R.string.set_thumb_index, Toast.LENGTH_LONG).show();
    }

    /**
     * Wires play/pause, rewind and a seek bar to the video view. The bar's maximum is set to the
     * duration once the player is prepared, and SyncVideoView's time callback moves it during
     * playback. User drags are passed straight to seekTo, so the bar works in the player's time
     * units.
     */
    private void setupVideoView(View view, File file) {
        videoView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.video_control).setVisibility(View.VISIBLE);
        SeekBar seekBar = view.findViewById(R.id.video_progress);
        final ImageView playImage = view.findViewById(R.id.video_play);
        playImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playImage.setImageResource(R.drawable.ic_play_arrow);
                } else {
                    videoView.start();
                    playImage.setImageResource(R.drawable.ic_pause);
                }
            }
        });
        view.findViewById(R.id.video_rewind).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playImage.setImageResource(R.drawable.ic_play_arrow);
                }
                // Resets the bar here, then seeks to the same start position used at the end of
                // setup.
                seekBar.setProgress(0);
                videoView.seekTo(1);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from the sync callback also fires this method with fromUser false;
                // seeking only on user drags keeps playback from being pushed back into itself.
                if (fromUser) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playImage.setImageResource(R.drawable.ic_play_arrow);
                    }
                    videoView.seekTo(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Duration is known only after preparation, so until then the bar keeps its layout
                // default range.
                seekBar.setMax(mp.getDuration());
            }
        });
        videoView.setSyncListener(new SyncVideoView.SyncListener() {
            public void videoAtTime(int time) {
                seekBar.setProgress(time);
            }
        });
        // Places the video surface above the dialog's window so it is not drawn behind it.
        videoView.setZOrderOnTop(true);
        videoView.setVideoURI(Uri.fromFile(file));
        videoView.requestFocus();
        // Positions the freshly set video at its start before the user presses play.
        videoView.seekTo(1);
    }

    private void toggleSync() {
        syncOff = !syncOff;
        updateSyncIcon();
    }

    private void toggleThumb(ImageView thumbIcon) {
        isThumb = !isThumb;
        thumbIcon.setImageDrawable(isThumb ? thumbSet : thumbOff);
    }

    /**
     * Three states: grey when sync is off, the plain upload icon when sync is on but the item has
     * no UUID, and the selected variant when it has one. Example: syncOff false with a non-null
     * UUID gives syncIconSynced.
     */
    private void updateSyncIcon() {
        if (syncOff) {
            syncIcon.setImageDrawable(syncIconDisabled);
        } else {
            if (item.getUuid() == null) {
                syncIcon.setImageDrawable(syncIconEnabled);
            } else {
                syncIcon.setImageDrawable(syncIconSynced);
            }
        }
    }

    /**
     * Builds every icon variant from one resource each; onCreateView and the toggle methods rely
     * on these fields being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getContext().getResources();
        syncIconEnabled = resources.getDrawable(R.drawable.ic_cloud_upload);
        syncIconDisabled = UiUtils.convertDrawableToGrayScale(
                resources.getDrawable(R.drawable.ic_cloud_upload));
        syncIconSynced = UiUtils.convertDrawableToSelected(
                resources.getDrawable(R.drawable.ic_cloud_upload));
        thumbSet = resources.getDrawable(R.drawable.ic_camera_alt);
        thumbOff = UiUtils.convertDrawableToGrayScale(
                resources.getDrawable(R.drawable.ic_camera_alt));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // item, isThumb and syncOff are reset from the arguments each time the view is created.
        item = GSON.fromJson(getArguments().getString(MEDIA_KEY), MediaItem.class);
        isThumb = getArguments().getBoolean(THUMB_KEY);
        syncOff = item.isSyncOff();
        getDialog().setTitle(item.getLocalName());
        View view = inflater.inflate(R.layout.fragment_media_view, container, false);
        File file = FileUtils.fileForItem(item);
        videoView = view.findViewById(R.id.media_video);
        ImageView media_image = view.findViewById(R.id.media_image);
        // An unreadable file shows only the missing notice; a readable file of any type other than
        // image or video shows no media at all.
        if (!file.canRead()) {
            Log.i(TAG, "Cannot read file");
            view.findViewById(R.id.media_missing).setVisibility(View.VISIBLE);
        } else if (item.getMediaType() == FileType.IMAGE) {
            media_image.setVisibility(View.VISIBLE);
            try (FileInputStream in = new FileInputStream(file)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Cannot decode image");
                }
                // Example: a 4000 x 3000 image gives 512 * 3000 / 4000 = 384 pixels high;
                // multiplying before dividing keeps integer rounding to one step.
                int height = IMAGE_WIDTH * bitmap.getHeight() / bitmap.getWidth();
                media_image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, IMAGE_WIDTH, height, false));
                Log.i(TAG, "Got bitmap " + bitmap.getWidth() + " x " + bitmap.getHeight() + " -> " +
                        IMAGE_WIDTH + " x " + height);
            } catch (IOException e) {
                // A failed read or decode is only logged; the image view stays visible and empty.
                Log.e(TAG, "Could not read image " + item.getLocalName(), e);
            }
        } else if (item.getMediaType() == FileType.VIDEO) {
            setupVideoView(view, file);
        }

        ImageView thumb = view.findViewById(R.id.media_thumb);
        // Initial icon follows the argument; toggleThumb keeps it in step afterwards.
        thumb.setImageDrawable(isThumb ? thumbSet : thumbOff);
        thumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleThumb(thumb);
            }
        });

        syncIcon = view.findViewById(R.id.media_sync);
        updateSyncIcon();
        syncIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSync();
            }
        });

        RatingBar ratingBar = view.findViewById(R.id.media_rating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    // The float rating is truncated, so 3.5 stars is stored as 3.
                    newRating = new Integer((int) rating);
                }
            }
        });
        // Set after the listener is attached, but with fromUser false, so newRating stays null.
        if (item.getRating() != null) {
            ratingBar.setRating(item.getRating().floatValue());
        }

        // Each tap replaces the pending thumbnail index with the current position.
        view.findViewById(R.id.video_thumb).setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                setThumbPosition();
            }
        });

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                announceChanges();
            }
        });

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes without calling the listener, so every pending edit is lost.
                dismiss();
            }
        });

        return view;
    }

    /**
     * Stops playback however the dialog closes; the null check covers dismissal before a view was
     * created.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
