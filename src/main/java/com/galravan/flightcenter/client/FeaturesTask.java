package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightclient.ApiResponse;
import com.galravan.flightclient.model.FeatureWithExpiry;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.util.List;

/**
 * Task for getting all current server-side features.
 */
public class FeaturesTask extends AsyncTask<Void, Void, ApiResponse<List<FeatureWithExpiry>>> {
    public static final String TAG = "FeaturesTask";

    private final String email;
    private final String deviceId;
    private final int appVersion;

    private final FeatureListener listener;

    public interface FeatureListener {
        void currentFeatures(ApiResponse<List<FeatureWithExpiry>> response);
    }

    public FeaturesTask(String email, String deviceId, int appVersion, FeatureListener listener) {
        this.email = email;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.listener = listener;
    }


    @Override
    protected ApiResponse<List<FeatureWithExpiry>> doInBackground(Void... voids) {
        Log.i(TAG, "Requesting features list");
        HttpUrl httpUrl = HttpUrl.parse("https://service.example/api/getFeatures")
                .newBuilder()
                .addQueryParameter("email", email)
                .addQueryParameter("deviceId", deviceId)
                .addQueryParameter("appVersion", Integer.toString(appVersion))
                .build();

        try {
            Request request = new Request.Builder().url(httpUrl).get().build();
            OkHttpClient client = ClientUtils.getClient(null);
            Response response = client.newCall(request).execute();

            ObjectMapper mapper = new ObjectMapper();
            mapper.addMixIn(FeatureWithExpiry.class, FeatureMixin.class);
            if (response.isSuccessful() && response.body() != null) {
                return mapper.readValue(response.body().string(),
                        new TypeReference<ApiResponse<List<FeatureWithExpiry>>>(){});
            } else {
                Log.w(TAG, "Response status code was " + response.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "Got exception", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<List<FeatureWithExpiry>> features) {
        if (listener != null) {
            listener.currentFeatures(features);
        }
    }
}
