/*
 * Fetches the ground elevation for one latitude and longitude pair from a REST elevation service
 * and reports it as a Float to a listener on the UI thread. The constructor captures the
 * coordinates and reads an API key from the app manifest. doInBackground builds the query and
 * sends it through the shared client from ClientUtils.getClient(null). It then maps the JSON into
 * the nested LocationResponse, ResourceSet and Resource classes and takes the first elevation of
 * the first resource of the first set. Every failure yields null.
 */
package com.galravan.flightcenter.client;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.osmdroid.tileprovider.util.ManifestUtil;

import java.io.IOException;
import java.util.Locale;

public class ElevationTask extends AsyncTask<Void, Void, Float> {

    private static final String BASE_ELEVATION_URL = System.getProperty("flightcenter.maps", "https://") + "dev.virtualearth.net/REST/v1/Elevation/List";

    private static final String PARAM_KEY = "key";

    /**
     * Sent as the heights parameter to select the ellipsoid height model.
     */
    private static final String GPS_MODEL = "ellipsoid";

    private static final String PARAM_MODEL = "heights";

    private static final String PARAM_POINTS = "points";

    public static final String TAG = "ElevationTask";

    public interface ElevationListener {
        void receivedElevation(Float elevationMeters);
    }

    private final double lat;
    private final double lng;

    private final ElevationTask.ElevationListener listener;
    private final String key;

    /**
     * The key is read once here from the manifest entry BING_KEY, so the Context is needed only
     * during construction.
     */
    public ElevationTask(double lat, double lng, ElevationTask.ElevationListener listener, Context context) {
        this.lat = lat;
        this.lng = lng;
        this.listener = listener;
        this.key = ManifestUtil.retrieveKey(context, "BING_KEY");
    }

    @Override
    protected Float doInBackground(Void... voids) {
        Log.i(TAG, "Getting elevation");
        try {
            OkHttpClient client = ClientUtils.getClient(null);
            // Locale.US keeps a dot as the decimal separator, so the comma between latitude and
            // longitude is unambiguous; %f gives six decimals, e.g. 47.5 and -122.25 become
            // points=47.500000,-122.250000.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_ELEVATION_URL)
                    .newBuilder()
                    .addQueryParameter(PARAM_POINTS, String.format(Locale.US, "%f,%f", lat, lng))
                    .addQueryParameter(PARAM_MODEL, GPS_MODEL)
                    .addQueryParameter(PARAM_KEY, key);
            HttpUrl url = urlBuilder.build();
            Request request = new Request.Builder().url(url)
                    .addHeader("accept", "application/json")
                    .get().build();

            Log.i(TAG, "Requesting " + BASE_ELEVATION_URL);
            Response response = client.newCall(request).execute();

            // HTTP errors and empty bodies give null; the response is closed here because its body
            // is not read.
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                return null;
            }

            // Unknown JSON fields are ignored because the classes below map only the fields read
            // here; a malformed body throws a Jackson exception, which is an IOException and is
            // caught below.
            LocationResponse locationResponse = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(response.body().string(), LocationResponse.class);

            // This is the status code inside the JSON body, separate from the HTTP status already
            // checked; if the field is absent it stays 0, and the result is null.
            if (locationResponse.getStatusCode() != 200) {
                Log.w(TAG, "Unexpected status code for location " + lat + "," + lng + " : " + locationResponse.getStatusDescription());
                return null;
            }
            if (locationResponse.getResourceSets() == null || locationResponse.getResourceSets().length <= 0) {
                Log.e(TAG, "Missing resource set");
                return null;
            }
            // Only the first set, the first resource and the first elevation are used, matching
            // the single point in the request.
            ResourceSet resourceSet = locationResponse.getResourceSets()[0];
            if (resourceSet.getResources() == null || resourceSet.getResources().length <= 0) {
                Log.e(TAG, "Missing resource");
                return null;
            }
            Resource resource = resourceSet.getResources()[0];
            if (resource.getElevations() == null || resource.getElevations().length <= 0) {
                Log.e(TAG, "Missing elevation");
                return null;
            }
            // Elevations are bound as integers and widened to float, e.g. 123 becomes 123.0f.
            return (float) resource.getElevations()[0];
        } catch (IOException e) {
            Log.e(TAG, "Could not retrieve elevation", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Float elevation) {
        // A null listener is tolerated, and a null elevation is passed through so the listener
        // still learns of failures.
        if (listener != null) {
            listener.receivedElevation(elevation);
        }
    }

    /**
     * Jackson binding target for the response body; its setters let the mapper fill the private
     * fields.
     */
    private static class LocationResponse {

        private ResourceSet[] resourceSets;
        private int statusCode;
        private String statusDescription;

        public ResourceSet[] getResourceSets() {
            return resourceSets;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getStatusDescription() {
            return statusDescription;
        }

        public void setResourceSets(ResourceSet[] resourceSets) {
            this.resourceSets = resourceSets;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public void setStatusDescription(String statusDescription) {
            this.statusDescription = statusDescription;
        }
    }

    /**
     * One entry of resourceSets, holding the resources array that is read for elevations.
     */
    private static class ResourceSet {
        private Resource[] resources;

        public Resource[] getResources() {
            return resources;
        }

        public void setResources(Resource[] resources) {
            this.resources = resources;
        }
    }

    /**
     * Holds one resource's elevations list, bound as integers.
     */
    private static class Resource {
        private int[] elevations;

        public int[] getElevations() {
            return elevations;
        }

        public void setElevations(int[] elevations) {
            this.elevations = elevations;
        }
    }
}
