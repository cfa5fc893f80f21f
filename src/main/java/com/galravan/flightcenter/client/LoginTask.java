/*
 * Registers or logs in a device for a user by POSTing credentials and device details as a form,
 * off the UI thread. Only the status string of the server's ApiResponse is kept, and it reaches
 * the listener in onPostExecute. Every failure path produces the fixed status "ERROR" instead, so
 * the listener gets a string in both cases.
 */
package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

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
 * Task for doing device registration / login.
 */
public class LoginTask extends AsyncTask<Void, Void, String> {
    private final String email;
    private final String password;

    private final String deviceId;
    private final String deviceName;
    private final String deviceMan;
    /**
     * Sent as its String.valueOf text, so a null drone type is sent as "null".
     */
    private final DroneType droneType;

    /**
     * Called unconditionally in onPostExecute, so it must be non-null.
     */
    private final LoginListener listener;

    public interface LoginListener {
        void onLogin(String responseStatus);
    }

    public LoginTask(String email, String password, String deviceId, String deviceName,
                     String deviceMan, DroneType droneType, LoginListener listener) {
        this.email = email;
        this.password = password;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceMan = deviceMan;
        this.droneType = droneType;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            Log.i("LoginTask", "Requesting device login");
            HttpUrl httpUrl = HttpUrl.parse(Configuration.SERVER_BASE + "addDevice");
            // Values go in the form-encoded POST body rather than the URL.
            FormBody form = new FormBody.Builder()
                    .add("email", email)
                    .add("password", password)
                    .add("deviceId", deviceId)
                    .add("deviceName", deviceName)
                    .add("deviceMan", deviceMan)
                    .add("droneType", String.valueOf(droneType)).build();


            Request request = new Request.Builder().url(httpUrl).post(form).build();

            OkHttpClient client = ClientUtils.getClient(null);
            Response response = client.newCall(request).execute();

            ObjectMapper mapper = new ObjectMapper();
            if (response.isSuccessful() && response.body() != null) {
                ApiResponse<String> resp =
                        mapper.readValue(response.body().string(), ApiResponse.class);
                // The server's own status text is passed through unchanged.
                return resp.getStatus();
            } else {
                Log.w("LoginTask", "Response status code was " + response.code());
                // The response is closed here because its body is not read on this path.
                response.close();
            }
        } catch (Exception ioe) {
            Log.e("LoginTask", ioe.getMessage(), ioe);
        }

        // Reached after a non-success status, a missing body or any exception.
        return "ERROR";
    }

    @Override
    protected void onPostExecute(String status) {
        Log.i("LoginTask", "Got status " + status);
        // Runs on the UI thread with either the server status or "ERROR".
        listener.onLogin(status);
    }
}
