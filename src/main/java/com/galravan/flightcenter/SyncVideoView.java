/*
 * Extends VideoView so that, during playback, it reports the position to a SyncListener about five
 * times a second. start launches a background AsyncTask that loops until cancelled, and each
 * iteration posts a position read to the main thread, where getCurrentPosition and the listener
 * run. pause, stopPlayback and detaching from the window cancel and drop the task, so the next
 * start creates a new one.
 */
package com.galravan.flightcenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class SyncVideoView extends VideoView {

  private static final String TAG = "SyncVideoView";
  private MapAsync mapAsync;
  private MediaController controller;
  private SyncListener syncListener;

  /**
   * Receives the current playback position in milliseconds, on the main thread.
   */
  public interface SyncListener {
    void videoAtTime(int millis);
  }

  // Reports the playback position to the listener on the main thread every 200ms
  private class MapAsync extends AsyncTask<Void, Long, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Each position is read inside a posted runnable, so the VideoView call runs on the main
      // looper rather than on this worker thread.
      Handler handler = new Handler(Looper.getMainLooper());
      try {
        do {
          handler.post(new Runnable() {
            @Override
            public void run() {
              int currentPosition = getCurrentPosition();
              if (syncListener != null) {
                syncListener.videoAtTime(currentPosition);
              }
            }
          });
          try {
            // The 200 ms gap gives about five reports a second. cancel(true) interrupts this
            // sleep, and the loop then ends at the isCancelled check.
            Thread.sleep(200);
          } catch (InterruptedException e) {
            // not likely
          }
        } while (!isCancelled());
      } catch (IllegalStateException e) {
        Log.w(TAG, "Caught state exception in playback");
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
      super.onProgressUpdate(values);
    }
  }

  public SyncVideoView(Context context) {
    super(context);
  }

  public SyncVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SyncVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void pause() {
    if (mapAsync != null) {
      mapAsync.cancel(true);
      mapAsync = null;
    }
    super.pause();
  }

  @Override
  public void setMediaController(MediaController controller) {
    super.setMediaController(controller);
    this.controller = controller;
  }

  public void setSyncListener(SyncListener listener) {
    this.syncListener = listener;
  }

  @Override
  public void start() {
    super.start();
    // A new task starts only when none is running, so repeated start calls don't stack polling
    // loops.
    if (mapAsync == null || mapAsync.isCancelled()) {
      mapAsync = new MapAsync();
      mapAsync.execute();
    }
  }

  @Override
  public void stopPlayback() {
    if (mapAsync != null) {
      mapAsync.cancel(true);
      mapAsync = null;
    }
    super.stopPlayback();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stops reporting, which would otherwise outlive the view; the next start() reports again.
    pause();
    super.onDetachedFromWindow();
  }
}
