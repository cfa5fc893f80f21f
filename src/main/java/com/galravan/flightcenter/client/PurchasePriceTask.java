/*
 * Fetches the current purchase price with a GET request on a background thread and delivers it to
 * a PriceListener on the UI thread. A value comes back only when the HTTP status is OK and the
 * body's status string equals "OK". Any other outcome, including an exception, yields null, so
 * gotPrice must accept null.
 */
package com.galravan.flightcenter.client;

import android.os.AsyncTask;
import android.util.Log;

import com.galravan.flightclient.ApiResponse;
import com.galravan.flightclient.PurchasePrice;

import e.f.b.e_2;
import e.f.c.g;
import e.f.c.j;
import e.f.c.o;
import e.f.e.a.n;

public class PurchasePriceTask extends AsyncTask<Void, Void, PurchasePrice> {

    private PriceListener listener;

    public interface PriceListener {
        void gotPrice(PurchasePrice price);
    }

    public PurchasePriceTask(PriceListener listener) {
        this.listener = listener;
    }

    @Override
    protected PurchasePrice doInBackground(Void... params) {

        try {
            Log.i("PurchasePriceTask", "Requesting purchase price");
            n restTemplate = ClientUtils.getRestTemplate();

            e_2<ApiResponse<PurchasePrice>> responseType = new e_2<ApiResponse<PurchasePrice>>() {
            };

            o<ApiResponse<PurchasePrice>> response =
                    restTemplate.a("https://service.example/api/purchasePrice",
                            g.GET,
                            null,
                            responseType);

            // The literal is written first so that a null status counts as a failure rather than
            // throwing.
            if (response.d() == j.OK && "OK".equals(response.a().getStatus())) {
                return response.a().getValue();
            }
        } catch (Exception e) {
            Log.e("PurchasePriceTask", e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(PurchasePrice purchasePrice) {

        listener.gotPrice(purchasePrice);
    }
}
