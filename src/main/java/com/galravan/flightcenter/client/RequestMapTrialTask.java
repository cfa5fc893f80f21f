package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightclient.ApiResponse;
import com.galravan.flightclient.LoginStatus;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

public class RequestMapTrialTask extends AsyncTask<Void, Void, LoginStatus> {
    private static final String TAG = "RequestMapTrialTask";

    private final String email;
    private final String deviceId;
    private final int appVersion;

    private final RequestMapTrialListener listener;

    public interface RequestMapTrialListener {
        void trialRequestResponse(LoginStatus status);
    }

    public RequestMapTrialTask(String email, String deviceId, int appVersion,
                               RequestMapTrialListener listener) {
        this.email = email;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.listener = listener;
    }

    @Override
    protected LoginStatus doInBackground(Void... voids) {
        HttpUrl httpUrl =
                HttpUrl.parse("https://service.example/api/requestMappingTrial").newBuilder()
                        .addQueryParameter("email", email)
                        .addQueryParameter("deviceId", deviceId)
                        .addQueryParameter("appVersion", Integer.toString(appVersion))
                        .build();
        Log.i(TAG, "Requesting mapping trial");
        try {
            Request request = new Request.Builder().url(httpUrl).get().build();
            OkHttpClient client = ClientUtils.getClient(null);
            Response response = client.newCall(request).execute();

            ObjectMapper mapper = new ObjectMapper();
            if (response.isSuccessful() && response.body() != null) {
                ApiResponse<String> respObj = mapper.readValue(response.body().string(),
                        new TypeReference<ApiResponse<String>>() { });
                return LoginStatus.valueOf(respObj.getStatus());
            } else {
                Log.w(TAG, "Response status code was " + response.code());
            }
        } catch (IllegalArgumentException iae) {
            Log.w(TAG, "Unknown response code?", iae);
        } catch (Exception e) {
            Log.e(TAG, "Got exception", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoginStatus loginStatus) {
        if (listener != null) {
            listener.trialRequestResponse(loginStatus);
        }
    }
}
