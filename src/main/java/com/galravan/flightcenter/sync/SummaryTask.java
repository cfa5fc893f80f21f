/*
 * Creates or updates the JSON summary file of each given SummaryItem on a background thread and
 * reports progress as events counted against an expected total. doInBackground first syncs media.
 * Then, for each item not already being processed, process reads the existing summary file or
 * parses the raw telemetry, adds the note, media and equipment, and writes the file back. The
 * summary list is saved when any item was written, and progress and completion are passed to the
 * SummaryListener on the UI thread.
 */
package com.galravan.flightcenter.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.telemetry.TelemetryFactory;
import com.galravan.flightcenter.telemetry.TelemetrySource;
import com.galravan.uav.data.ParserEvent;
import com.galravan.uav.data.ParserListener;
import com.galravan.uav.data.UavPosition;
import com.galravan.uav.data.yuneec.Summary;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import com.google.gson.JsonSyntaxException;

/**
 * Background task for generating summary objects and calculated stats
 */
public class SummaryTask extends AsyncTask<SummaryItem, Integer, Void> {
  private static final String TAG = "SummaryTask";
  /**
   * This count is exact when a summary file already exists: one item gives 1 + 4 = 5 events (media
   * sync, two in readSummary, after reading, after writing). When telemetry is parsed, each
   * READ_FILE event adds one more, so the count can run past the total.
   */
  private static final int EVENTS_PER_ITEM = 4;
  private int eventCount;
  private int expectedEvents;
  private final String userEmail;
  private final SummaryListener listener;

  public interface SummaryListener {

    void complete();
    void progress(int current, int total);

  }

  public SummaryTask( String userEmail, SummaryListener listener ) {
    this.userEmail = userEmail;
    this.listener = listener;
  }

  /**
   * Get summary from the raw telemetry file
   */
  private Summary getSummary( File telemetryFile ) throws IOException {
    Log.i(TAG, "Reading telemetry file " + telemetryFile.getAbsolutePath());
    // Every READ_FILE event reported by the parser advances the progress bar.
    TelemetrySource telemetry = TelemetryFactory.forFile(telemetryFile, FileUtils.getDroneType(),
        new ParserListener() {
          @Override
          public void telemetryEvent(ParserEvent event, UavPosition position) {
            if (event == ParserEvent.READ_FILE) {
              incrementProgress();
            }
          }
        });
    incrementProgress();
    Log.i(TAG, "Got summary " + telemetry.getSummary());
    return telemetry.getSummary();
  }

  private void incrementProgress() {
    // publishProgress hands the values to onProgressUpdate on the UI thread; eventCount itself
    // only changes on the background thread.
    publishProgress(++eventCount, expectedEvents);
  }

  /**
   * Generate summary information for the one item
   */
  private void process( SummaryItem item ) {

    // Create summary file if necessary
    File telemetry = new File(FileUtils.getTelemetryDir(), item.getTelemetryFilename());
    File summaryFile = new File(FileUtils.getSummaryDir(), item.getSummaryFilename());

    Log.i(TAG, "Generating summary for " + item.getSummaryFilename());

    // Create summary info object
    try {
      // A readable summary file is reused, and the telemetry is parsed only when no such file
      // exists.
      final Summary summary = summaryFile.canRead() ? readSummary(summaryFile) : getSummary(telemetry);
      incrementProgress();

      // Add summary information to the object
      summary.setTitle(item.getNote());
      MediaHandler.INSTANCE.addMedia(summary);
      summary.setEquipment(item.getEquipmentListAndMarkGenerated());

      // Write it to file
      try (Writer outputStream = new FileWriter(summaryFile)) {
        summary.toJson(outputStream);
      }
      Log.i(TAG, "Written file, length " + summaryFile.length());
      incrementProgress();
    } catch (IOException e) {
      // Any read, parse or write failure clears the generated flag so the list shows the item as
      // not summarised, and a file that already exists is backed up.
      item.setSummaryGenerated(false);
      if (summaryFile.exists()) {
        Log.w(TAG, "Backing summary file up ");
        FileUtils.backupFile(summaryFile);
      }
    }
  }

  private Summary readSummary(File summaryFile) throws IOException {
    Summary summary;
    Log.i(TAG, "Summary exists, reading file " + summaryFile.getName());
    incrementProgress();
    incrementProgress();
    try (FileReader inputStream = new FileReader(summaryFile)) {
      summary = Summary.fromJson(inputStream);
    } catch (JsonSyntaxException e) {
      // Wrapped so that a malformed file takes the same IOException path in process as a failed
      // read.
      throw new IOException("Could not interpret file " + e );
    }
    return summary;
  }

  /**
   * Main process of task
   * @param params  array of root summary items
   */
  @Override
  protected Void doInBackground( SummaryItem... params ) {
    // One event for the media sync plus four per item, for example 3 items give 13.
    expectedEvents = 1 + ( params.length * EVENTS_PER_ITEM );
    eventCount = 0;

    // Synchronise media
    Log.i(TAG, "Syncing media");
    MediaHandler.INSTANCE.syncMedia();
      incrementProgress();


    Log.i(TAG, "Processing summaries " + params.length);
    int written = 0;
    for( SummaryItem item : params ) {

      // Checked once without the lock and again inside it, so two tasks given the same item
      // process it only once.
      if( !item.isProcessing() ) {

        // Check again under the lock, so the item is only processed once
        synchronized( item ) {
          if( !item.isProcessing() ) {

            item.setProcessing(true);
            process(item);
            written++;
            item.setProcessing(false);
          }
          else {
            Log.w(TAG, "Cannot get lock on item");
          }
        }
      }
      else {
        Log.w(TAG, "Item already processing");
      }
    }

    // The list is saved only when at least one item was processed, since processing can change its
    // generated flag.
    if( written > 0 ) {
      // Write the list back if any updates
      SummaryHandler.INSTANCE.saveList();
    }
    return null;
  }

  @Override
  protected void onPostExecute( Void result ) {
    if( listener != null ) {
      listener.complete();
    }
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    if( listener != null ) {
      listener.progress(values[0], values[1]);
    }
  }

}
