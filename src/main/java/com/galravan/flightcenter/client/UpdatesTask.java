/*
 * Posts the user's equipment list as JSON and fetches an Update from the server, on a background
 * thread. Failures are logged, and an exception is also kept in a field so onPostExecute can
 * report it as well.
 */
package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightcenter.Configuration;
import com.galravan.flightclient.ApiResponse;
import com.galravan.flightclient.model.Update;
import com.galravan.flightclient.model.UpdateRequest;
import com.galravan.uav.data.UserEquipmentDto;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import java.util.List;

/**
 * Task for posting the user's equipment and getting updates from the server.
 */
public class UpdatesTask extends AsyncTask<Void, Void, Update> {
    public static final String TAG = "UpdateTask";

    private final String email;
    private final String deviceId;
    private final List<UserEquipmentDto> equipment;

    private final int appVersion;

    private final UpdateListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes fields set in the
     * background visible to onPostExecute.
     */
    private Exception error;

    public interface UpdateListener {
        void gotUpdate(Update update);
        /**
         * Called only after gotUpdate, and only when an exception was caught.
         */
        void gotError(Exception error);
    }

    public UpdatesTask(String email, String deviceId, List<UserEquipmentDto> equipment,
                       int appVersion, UpdateListener listener) {
        this.email = email;
        this.deviceId = deviceId;
        this.equipment = equipment;
        this.appVersion = appVersion;
        this.listener = listener;
    }

    @Override
    protected Update doInBackground(Void... voids) {
        try {
            Log.i(TAG, "Requesting features list");
            HttpUrl httpUrl = HttpUrl.parse(Configuration.SERVER_BASE + "postUpdate");

            // The request object bundles identity, equipment and app version, and is serialized to
            // JSON as the POST body.
            UpdateRequest equipmentRequest = new UpdateRequest(email, deviceId, equipment, appVersion);

            ObjectMapper mapper = new ObjectMapper();
            Request request = new Request.Builder().url(httpUrl).post(RequestBody.create(
                    ClientUtils.JSON, mapper.writeValueAsString(equipmentRequest))).build();

            OkHttpClient client = ClientUtils.getClient(null);
            Response response = client.newCall(request).execute();

            if (response.isSuccessful() && response.body() != null) {
                ApiResponse<Update> value =
                        mapper.readValue(response.body().string(),
                                new TypeReference<ApiResponse<Update>>() {
                        });

                // Only the inner value is returned; the response status is not inspected.
                return value.getValue();
            } else {
                Log.e(TAG, "Update failed with status " + response.code());
                // A non-success status is logged and the unread response closed, but error stays
                // null, so no gotError follows.
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Only an exception sets error, so gotError fires only for exceptions.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Update update) {
        // gotUpdate is called in every case, with null on any failure.
        listener.gotUpdate(update);
        if (error != null) {
            listener.gotError(error);
        }
    }
}
