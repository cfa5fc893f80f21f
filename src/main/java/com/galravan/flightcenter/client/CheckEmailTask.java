/*
 * Asks the server whether an email address is available and hands the resulting status string to a
 * listener. doInBackground sends a GET to checkEmailAvailable under Configuration.SERVER_BASE
 * through the shared client from ClientUtils.getClient(null), then parses the JSON body as an
 * ApiResponse. onPostExecute delivers that status, or null on any failure.
 */
package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightcenter.Configuration;
import com.galravan.flightclient.ApiResponse;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckEmailTask extends AsyncTask<String, Void, String> {

    public interface CheckEmailListener {
        void emailStatus(String status);
    }

    public static final String TAG = "CheckEmailTask";

    private final CheckEmailListener checkEmailListener;

    public CheckEmailTask(CheckEmailListener checkEmailListener) {
        this.checkEmailListener = checkEmailListener;
    }

    @Override
    protected String doInBackground(String... emailParam) {
        // Exactly one argument, the address, is required; calling execute() with none or several
        // yields null.
        if (emailParam == null || emailParam.length != 1) {
            Log.e(TAG, "Invalid email parameter :" + emailParam);
            return null;
        }
        try {
            // addQueryParameter percent-encodes the address, so characters such as + are not read
            // as spaces by the server.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(Configuration.SERVER_BASE + "checkEmailAvailable")
                    .newBuilder()
                    .addQueryParameter("email", emailParam[0]);
            HttpUrl url = urlBuilder.build();
            Log.i(TAG, "Checking email");
            Request request = new Request.Builder()
                    .url(url)
                    .get().build();

            OkHttpClient client = ClientUtils.getClient(null);
            ObjectMapper mapper = new ObjectMapper();
            Response response = client.newCall(request).execute();
            // A non-2xx reply or a missing body gives null; the response is closed here because
            // its body is never read.
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "Failed to check emails, status code " + response.code());
                response.close();
                return null;
            }
            ApiResponse<Object> apiResponse = mapper.readValue(response.body().string(), new TypeReference<ApiResponse<Object>>() {
            });
            return apiResponse.getStatus();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String status) {
        // Runs on the UI thread and always notifies, passing null for every failure path; the
        // listener is used without a check, so the constructor needs a non-null one.
        checkEmailListener.emailStatus(status);
    }

}
