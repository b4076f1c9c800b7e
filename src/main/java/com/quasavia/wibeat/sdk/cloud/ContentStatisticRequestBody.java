/*
 * JSON body for delivery, view and usage reports, serialized as "rules" and "channel". CmsClient
 * passes either the notification or the offer-list channel. The field default is always
 * overwritten by the constructor, even with null.
 */
package com.quasavia.wibeat.sdk.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
class ContentStatisticRequestBody {
    public final static String NOTIFICATIONS_CHANNEL = "notification";
    public final static String OFFER_LIST_CHANNEL = "offer-list";
    @JsonProperty("rules")
    private int[] mRules;
    @JsonProperty("channel")
    private String mChannel = OFFER_LIST_CHANNEL;

    public ContentStatisticRequestBody(int[] rules, String channel) {
        mRules = rules;
        this.mChannel = channel;
    }

    public String getChannel() {
        return mChannel;
    }

    public int[] getRules() {
        return mRules;
    }
}
