/*
 * Turns a latitude and longitude into a place description on a background thread, then passes it
 * to an optional listener on the UI thread. The lookup itself is delegated to GeocoderNominatim,
 * which is constructed with the user's email, device id and app version.
 */
package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.galravan.flightcenter.maps.GeocoderNominatim;

import java.io.IOException;

/**
 * Task for doing reverse geo-coding.
 */
public class LocationTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "LocationTask";

    private final double latitude;
    private final double longitude;

    private final String email;
    private final String deviceId;
    private final int appVersion;

    private final LocationListener listener;

    public interface LocationListener {
        void gotLocation(String location);
    }

    public LocationTask(String email, String deviceId, int appVersion, double latitude,
                        double longitude, LocationListener listener) {
        this.email = email;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.latitude = latitude;
        this.longitude = longitude;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Log.i(TAG, "Starting search");

        // A new locator is built on each run, carrying the identity values given to this task.
        GeocoderNominatim locator = new GeocoderNominatim(email, deviceId, appVersion);
        try {
            return locator.getFromLocation(latitude, longitude);
        } catch (IOException e) {
            // Only IOException is caught here; any other exception thrown by the lookup is not
            // caught by this method.
            Log.e(TAG, "Failed to get location ", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String location) {
        if (listener != null) {
            // Receives null when the lookup threw an IOException.
            listener.gotLocation(location);
        }
    }
}
