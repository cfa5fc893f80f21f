/*
 * Submits a new user registration, with credentials, locale, device details, drone type and
 * whether payment was offered, as a form POST on a background thread. A successful reply is parsed
 * into an ApiResponse whose value is a Boolean. That response, or null when the request or parsing
 * fails, is delivered to the ResponseListener on the UI thread.
 */
package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightcenter.Configuration;
import com.galravan.flightclient.ApiResponse;
import com.galravan.flightclient.model.DroneType;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

/**
 * Task for submitting new user registrations to the server.
 */
public class RegistrationTask extends AsyncTask<Void, Void, ApiResponse<Boolean>> {
    public static final String TAG = "RegistrationTask";

    private final String email;
    private final String password;
    private final String locale;

    private final String deviceId;
    private final String deviceName;
    private final String deviceMan;
    private final DroneType droneType;

    /**
     * Sent to the server as the paymentOffered field, as "true" or "false".
     */
    private final boolean purchase;

    /**
     * Called without a null check in onPostExecute, so it must be supplied.
     */
    private final ResponseListener<Boolean> listener;

    public RegistrationTask(String email, String password, String locale, String deviceId,
                            String deviceName, String deviceMan, boolean purchase, DroneType droneType,
                            ResponseListener<Boolean> listener) {
        this.email = email;
        this.password = password;
        this.locale = locale;

        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceMan = deviceMan;

        this.purchase = purchase;
        this.droneType = droneType;
        this.listener = listener;
    }

    @Override
    protected ApiResponse<Boolean> doInBackground(Void... voids) {
        try {
            HttpUrl httpUrl = HttpUrl.parse(Configuration.SERVER_BASE + "registerTyphoonUser");
            // All fields go in a form-encoded POST body; droneType is sent as String.valueOf text,
            // so null becomes "null".
            FormBody form = new FormBody.Builder()
                    .add("email", email)
                    .add("password", password)
                    .add("locale", locale)
                    .add("deviceId", deviceId)
                    .add("deviceName", deviceName)
                    .add("deviceMan", deviceMan)
                    .add("paymentOffered", Boolean.toString(purchase))
                    .add("droneType", String.valueOf(droneType)).build();

            Log.i(TAG, "Requesting registration");
            Request request = new Request.Builder().url(httpUrl).post(form).build();
            OkHttpClient client = ClientUtils.getClient(null);
            Response response = client.newCall(request).execute();

            ObjectMapper mapper = new ObjectMapper();
            if (response.isSuccessful() && response.body() != null) {
                ApiResponse<Boolean> value =
                        mapper.readValue(response.body().string(),
                                new TypeReference<ApiResponse<Boolean>>() {
                                });

                return value;
            }

            // A non-success status or a missing body ends here; the unread response is closed
            // before returning null.
            Log.w(TAG, "Failed registration request " + response.code());
            response.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<Boolean> result) {
        // Gets null for a failed status, missing body or exception, so the listener must handle
        // null.
        listener.handleResponse(result);
    }

}
