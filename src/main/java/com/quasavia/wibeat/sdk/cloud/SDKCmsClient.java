/*
 * Declares the calls the SDK makes to the content server. Methods returning Response give a
 * finished result and declare IOException. Methods taking a Callback return the Call, which the
 * caller can keep to cancel the request.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.cloud.model.Contents;
import com.quasavia.wibeat.sdk.cloud.model.ProximityAnalytics;
import com.quasavia.wibeat.sdk.cloud.model.Venue;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.database.model.ProximityAnalytic;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public interface SDKCmsClient {
    Response<Contents> getContents() throws IOException;

    Call<Contents> getContents(@NonNull Callback<Contents> aBaseCallback);

    /**
     * Proximity data can be sent either as database records or as an already built
     * ProximityAnalytics object.
     */
    Response<ResponseBody> sendProximityAnalytics(
            @NonNull List<ProximityAnalytic> aProximityAnalyticList) throws IOException;

    Response<ResponseBody> sendProximityAnalytics(@NonNull
    ProximityAnalytics aProximityAnalytics) throws IOException;

    Call<Venue> getVenue(@NonNull Callback<Venue> aBaseCallback);

    Call<List<WiBeat>> getDevices(@NonNull Callback<List<WiBeat>> aBaseCallback);

    Call<ResponseBody> sendDelivery(int aRuleId, @NonNull Callback<ResponseBody> aBaseCallback);

    Response<ResponseBody> sendView(int aRuleId) throws IOException;
}
