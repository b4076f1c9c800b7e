package com.quasavia.wibeat.sdk.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Token request response (client credentials grant). Only the token is read, and unknown fields
 * are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AccessToken {
    @JsonProperty("access_token")
    private String mAccessToken;

    public String getAccessToken() {
        return mAccessToken;
    }
}
