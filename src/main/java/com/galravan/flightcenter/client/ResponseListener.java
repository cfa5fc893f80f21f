/*
 * Callback through which a task returns a parsed ApiResponse carrying a value of type T.
 */
package com.galravan.flightcenter.client;

import com.galravan.flightclient.ApiResponse;

public interface ResponseListener<T> {
    void handleResponse(ApiResponse<T> response);
}
