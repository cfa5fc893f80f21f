package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightclient.ApiResponse;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.util.Arrays;

/**
* Task for marking an event read.
*/
public class EventTask extends AsyncTask<Long, Void, Void> {
    private final String email;
    private final String deviceId;

    public EventTask(String email, String deviceId) {
        this.email = email;
        this.deviceId = deviceId;
    }

    @Override
    protected Void doInBackground(Long... eventIds) {
        try {
            HttpUrl httpUrl =
                    HttpUrl.parse("https://service.example/api/markRead").newBuilder()
                            .addQueryParameter("email", email)
                            .addQueryParameter("deviceId", deviceId)
                            .addQueryParameter("eventIds", Arrays.toString(eventIds)).build();

            Request request = new Request.Builder().url(httpUrl).get().build();
            Log.i("EventTask", "Marking message as read " + Arrays.toString(eventIds));

            OkHttpClient client = ClientUtils.getClient(null);
            Response response = client.newCall(request).execute();

            ObjectMapper mapper = new ObjectMapper();
            if (response.isSuccessful() && response.body() != null) {
                mapper.readValue(response.body().string(), ApiResponse.class);
            } else {
                Log.i("EventTask", "Couldn't send read message");
            }
        } catch (Exception e) {
            Log.i("EventTask", "Couldn't send read message", e);
        }

        return null;
    }
}
