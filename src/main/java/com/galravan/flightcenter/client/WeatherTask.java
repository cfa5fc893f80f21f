package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.uav.data.summary.Weather;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

/**
 * Task for retrieving weather proxy from server.
 */
public class WeatherTask extends AsyncTask<Void, Void, Weather> {
    private static final String TAG = "LocationTask";
    private static final String WEATHER_URL = "https://service.example/api/weather";

    private final double latitude;
    private final double longitude;

    private final String email;
    private final String deviceId;
    private final int appVersion;

    private final long time;

    private final WeatherListener listener;

    public interface WeatherListener {
        void receivedWeather(Weather weather);
    }

    public WeatherTask(String email, String deviceId, int appVersion, double latitude,
                       double longitude, long time, WeatherListener listener) {
        this.email = email;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.listener = listener;
    }

    @Override
    protected Weather doInBackground(Void... voids) {
        Log.i(TAG, "Starting search");

        try {
            HttpUrl httpUrl =
                    HttpUrl.parse(WEATHER_URL).newBuilder()
                            .addQueryParameter("email", email)
                            .addQueryParameter("deviceId", deviceId)
                            .addQueryParameter("appVersion", Integer.toString(appVersion))
                            .addQueryParameter("lat", Double.toString(latitude))
                            .addQueryParameter("lng", Double.toString(longitude))
                            .addQueryParameter("time", Long.toString(time)).build();


            Request request = new Request.Builder().url(httpUrl).get().build();

            OkHttpClient client = ClientUtils.getClient(null);
            ObjectMapper mapper = new ObjectMapper();

            Response response = client.newCall(request).execute();

            if (response.isSuccessful() && response.body() != null) {
                return mapper.readValue(response.body().string(), Weather.class);
            } else {
                Log.w(TAG, "Request failed with status code " + response.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not complete weather request", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Weather weather) {
        if (listener != null) {
            listener.receivedWeather(weather);
        }
    }
}
