/*
 * Deserializes an HTTP error body into an APIError with Jackson, from a Retrofit Response, an okio
 * BufferedSource or an OkHttp ResponseBody; any failure yields null instead of an exception.
 */
package com.quasavia.wibeat.sdk.utils;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quasavia.wibeat.sdk.cloud.model.APIError;

import okhttp3.ResponseBody;

import okio.BufferedSource;

import retrofit2.Response;

public class ErrorUtils {

    public static APIError parseError(@NonNull Response<?> response) {
        // Passes errorBody(), which is null for successful responses; the other overload then
        // fails inside its try and returns null.
        return parseError(response.errorBody());
    }

    public static APIError parseError(@NonNull BufferedSource body) {
        APIError error = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Reads the whole source into memory, consuming it.
            byte [] bodyByteArray = body.readByteArray();
            error = mapper.readValue(bodyByteArray, APIError.class);
        } catch (Exception ignored) { }
        return error;
    }

    public static APIError parseError(@NonNull ResponseBody body) {
        APIError error = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            error = mapper.readValue(body.byteStream(), APIError.class);
        } catch (Exception ignored) { }
        return error;
    }

}
