/*
 * Holds the fields of a cookie request that Jackson turns into JSON. The five constructor values
 * are sent as given, while the annotated getters add device and SDK details read from Build and
 * QuasaviaSDK each time the object is serialized.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.os.Build;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.quasavia.wibeat.sdk.QuasaviaSDK;

@JsonIgnoreProperties(ignoreUnknown = true)
class CookieRequestBody {
    @JsonProperty("advertisingId")
    private String mAdvertisingId;

    @JsonProperty("thirdPartyId")
    private String mThirdPartyId;

    /**
     * Birthdate and gender are left out of the JSON when null, so an unset value sends no key at
     * all; the other fields follow the mapper's default inclusion rule.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("birthdate")
    private String mBirthdate;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("gender")
    private String mGender;

    @JsonProperty("segments")
    private String[] mSegments;

    public CookieRequestBody(String aAdvertisingId, String aThirdPartyId, String aBirthdate, String aGender,
            String[] aSegments) {
        mAdvertisingId = aAdvertisingId;
        mThirdPartyId = aThirdPartyId;
        mBirthdate = aBirthdate;
        mGender = aGender;
        mSegments = aSegments;
    }

    /**
     * Read at serialization time, so the value reflects the device running the code, not anything
     * passed to the constructor.
     */
    @JsonProperty("os_version")
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @JsonProperty("vendor")
    public String getVendor() {
        return Build.BRAND;
    }

    @JsonProperty("model")
    public String getModel() {
        return Build.MODEL;
    }

    @JsonProperty("app_version")
    public String getAppVersion() {
        return QuasaviaSDK.getAppVersion();
    }

    @JsonProperty("sdk_version")
    public String getSDKVersion() {
        return QuasaviaSDK.SDK_VERSION;
    }

    @JsonProperty("platform")
    public String getPlatform() {
        return "android";
    }
}
