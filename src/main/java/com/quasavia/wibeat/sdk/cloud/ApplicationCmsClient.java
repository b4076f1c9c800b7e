package com.quasavia.wibeat.sdk.cloud;

import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Category;
import com.quasavia.wibeat.sdk.cloud.model.Contents;
import com.quasavia.wibeat.sdk.cloud.model.Venue;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Asynchronous CMS calls for the host application. In CmsClient each Call-returning method has
 * already enqueued the call, so use the returned Call only to cancel it and never enqueue it
 * again.
 */
public interface ApplicationCmsClient {
    /**
     * Sets a delivery status for the rule from the offer list.
     * @param ruleId id of the delivered rule
     */
    Call<ResponseBody> sendDeliveryFromOfferList(int ruleId, @NonNull Callback<ResponseBody> callback);
    /**
     * Sets a delivery status for the rules from the offer list.
     * @param ruleIds ids of the delivered rules
     */
    Call<ResponseBody> sendDeliveryFromOfferList(@NonNull int[] ruleIds, @NonNull Callback<ResponseBody> callback);
    /**
     * Sets a view status for the rule from the offer list.
     * @param ruleId id of the viewed rule
     */
    Call<ResponseBody> sendViewFromOfferList(int ruleId, @NonNull Callback<ResponseBody> callback);
    /**
     * Sets a view status for the rules from the offer list.
     * @param ruleIds ids of the viewed rules
     */
    Call<ResponseBody> sendViewFromOfferList(@NonNull int[] ruleIds, @NonNull Callback<ResponseBody> callback);
    /**
     * Sets a used status for the rule.
     * @param ruleId id of the used rule
     */
    Call<ResponseBody> sendUsageFromOfferList(int ruleId, @NonNull Callback<ResponseBody> callback);
    /**
     * Sets a used status for the rules.
     * @param ruleIds ids of the used rules
     */
    Call<ResponseBody> sendUsageFromOfferList(@NonNull int[] ruleIds, @NonNull Callback<ResponseBody> callback);

    /**
     * Results arrive on the given Callback. The returned Call is the same object.
     */
    Call<List<WiBeat>> getDevices(@NonNull Callback<List<WiBeat>> callback);
    Call<List<Category>> getCategories(@NonNull Callback<List<Category>> callback);
    Call<Contents> getContents(@NonNull Callback<Contents> callback);
    Call<Venue> getVenue(@NonNull Callback<Venue> callback);
    /**
     * Returns nothing that can be cancelled. The result or the failure arrives only through the
     * CacheCallback.
     */
    void getRulesCache(@NonNull CacheCallback<List<CMSRule>> callback);
}
