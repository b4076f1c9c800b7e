/*
 * Jackson target for the cookie response: reads the "cookieId" field and ignores all other fields.
 */
package com.quasavia.wibeat.sdk.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
class Cookie {
    @JsonProperty("cookieId")
    private String mCookieId;

    public String getCookieId() {
        return mCookieId;
    }
}
