/*
 * Sends a payment request to a remote service on a background thread and hands a status string
 * back on the UI thread. doInBackground posts the request with one header added and returns
 * getStatus of the response body. It returns "ERROR" when the status is not OK, the body is
 * missing, or anything throws. onPostExecute then passes that string to the listener.
 */
package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galravan.flightclient.ApiResponse;
import com.galravan.flightclient.model.PaymentRequest;

import e.f.b.e_2;
import e.f.c.c_2;
import e.f.c.d_2;
import e.f.c.g;
import e.f.c.j;
import e.f.c.o;
import e.f.e.a.n;

public class PaymentTask extends AsyncTask<Void, Void, String> {

    private final PaymentListener listener;
    private final PaymentRequest request;
    private final ObjectMapper mapper;

    public interface PaymentListener {
        void paymentResult(String status);
    }

    public PaymentTask(PaymentRequest request, PaymentListener listener) {
        this.request = request;
        this.listener = listener;
        this.mapper = new ObjectMapper();
    }

    @Override
    protected String doInBackground(Void... params) {

        try {
            Log.i("PaymentTask", "Sending payment nonce");
            n restTemplate = ClientUtils.getRestTemplate();

            e_2<ApiResponse<?>> responseType = new e_2<ApiResponse<?>>() {
            };

            d_2 headers = new d_2();
            headers.a(e.f.c.n.e_4);

            c_2 requestEntity = new c_2(request, headers);

            o<ApiResponse<?>> response =
                    restTemplate.a("https://service.example/api/makePayment",
                            g.POST,
                            requestEntity,
                            responseType);

            // Both checks must pass. An OK response with no body falls through to "ERROR" without
            // the warning log, while a non-OK code is logged first.
            if (response.d() == j.OK && response.a() != null) {
                return response.a().getStatus();
            }
            Log.w("PaymentTask", "Response status code was " + response.d());

        } catch (Exception e) {
            Log.e("PaymentTask", e.getMessage(), e);
        }
        // A single failure value covers both exceptions and rejected responses.
        return "ERROR";
    }

    @Override
    protected void onPostExecute(String status) {
        // AsyncTask calls this on the main thread with doInBackground's result.
        listener.paymentResult(status);
    }
}
