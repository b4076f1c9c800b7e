/*
 * Retrofit interface mapping each server endpoint to a Call. Paths resolve against the base URL
 * given to the Retrofit builder, and each Call is executed or enqueued by the caller.
 */
package com.quasavia.wibeat.sdk.cloud;

import com.quasavia.wibeat.sdk.cloud.model.Category;
import com.quasavia.wibeat.sdk.cloud.model.Contents;
import com.quasavia.wibeat.sdk.cloud.model.ProximityAnalytics;
import com.quasavia.wibeat.sdk.cloud.model.Venue;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

interface QuasaviaService {

    /**
     * Sends the grant type, client ID and secret as form fields in the request body rather than as
     * JSON.
     */
    @FormUrlEncoded
    @POST("public/token")
    Call<AccessToken> accessToken(@Field("grant_type") String aGrantType, @Field("client_id") String aClientId, @Field("client_secret") String aClientSecret);

    /**
     * The body goes through the converter registered with Retrofit, so CookieRequestBody's
     * annotated getters add device and version fields to what is sent.
     */
    @POST("mobile-sdk/cookies")
    Call<Cookie> cookies(@Body CookieRequestBody aCookieRequestBody);

    @GET("mobile-sdk/geo/locations")
    Call<Venue> locations();

    @GET("mobile-sdk/geo/devices")
    Call<List<WiBeat>> devices();

    @GET("mobile-sdk/cookies/{cookieId}/content")
    Call<Contents> contents();

    @POST("mobile-sdk/cookies/{cookieId}/content/view")
    Call<ResponseBody> contentView(@Body ContentStatisticRequestBody aStatisticRequestBody);

    @POST("mobile-sdk/cookies/{cookieId}/content/delivery")
    Call<ResponseBody> contentDelivery(@Body ContentStatisticRequestBody aStatisticRequestBody);

    @POST("mobile-sdk/cookies/{cookieId}/content/usage")
    Call<ResponseBody> contentUsage(@Body ContentStatisticRequestBody aStatisticRequestBody);

    @POST("mobile-sdk/cookies/{cookieId}/proximity")
    Call<ResponseBody> proximityAnalytics(@Body ProximityAnalytics aProximityAnalytics);

    /**
     * Same endpoint as the overload above, but takes a prebuilt RequestBody so the caller controls
     * the exact bytes and content type.
     */
    @POST("mobile-sdk/cookies/{cookieId}/proximity")
    Call<ResponseBody> proximityAnalytics(@Body RequestBody aRequestBody);

    @GET("mobile-sdk/categories")
    Call<List<Category>> categories();
}
