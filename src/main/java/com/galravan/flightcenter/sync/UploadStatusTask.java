/*
 * Asks the server's uploadStatus endpoint for the status tied to an email, device id and app
 * version, then hands the result to a listener. doInBackground builds a GET request, runs it
 * synchronously off the main thread and parses the JSON body into an UploadStatus. onPostExecute
 * then passes that value, or null on any failure, to the listener on the UI thread. As with any
 * AsyncTask, each instance can be executed only once.
 */
package com.galravan.flightcenter.sync;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightcenter.Configuration;
import com.galravan.flightcenter.client.ClientUtils;
import com.galravan.flightclient.model.UploadStatus;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class UploadStatusTask extends AsyncTask<Void, Void, UploadStatus> {

    public static final String TAG = "UploadStatus";

    public interface StatusListener {
        void gotStatus(UploadStatus status);
    }

    private final String email;
    private final String deviceId;
    private final int appVersion;
    private final StatusListener listener;

    public UploadStatusTask(String email, String deviceId, int appVersion, StatusListener listener) {
        this.email = email;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.listener = listener;
    }

    @Override
    protected UploadStatus doInBackground(Void... voids) {
        try {
            // The builder percent-encodes each query value; if HttpUrl.parse rejects the base URL
            // it returns null, and the resulting NullPointerException lands in the catch below.
            HttpUrl statusUrl = HttpUrl.parse(Configuration.SERVER_BASE + "uploadStatus")
                    .newBuilder()
                    .addQueryParameter("email", email)
                    .addQueryParameter("deviceId", deviceId)
                    .addQueryParameter("appVersion", Integer.toString(appVersion))
                    .build();
            Log.i(TAG, "Checking status");
            Request checkRequest = new Request.Builder().url(statusUrl).get().build();
            ObjectMapper objectMapper = new ObjectMapper();

            Response resp;
            resp = ClientUtils.getClient(null).newCall(checkRequest).execute();
            if (resp.isSuccessful() && resp.body() != null) {
                // string() reads the whole body and closes the response, which is why only the
                // failure path closes it explicitly.
                return objectMapper.readValue(resp.body().string(), new TypeReference<UploadStatus>() {});
            }
            Log.w(TAG, "Failed to get upload status with code " + resp.code());
            resp.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(UploadStatus uploadStatus) {
        // The listener must handle null, which arrives for non-2xx replies, missing bodies,
        // network errors and JSON that doesn't map to UploadStatus.
        if(listener != null) {
            listener.gotStatus(uploadStatus);
        }
    }
}
