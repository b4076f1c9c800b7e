/*
 * Caches an access token and a cookie in memory and in shared preferences, and drops either one
 * when the settings it was obtained under no longer match the current SDK settings. The token is
 * stored with the hash codes of the client ID and secret used to get it. The cookie is stored with
 * the birthdate, gender, third-party ID, server address and segments it was issued for.
 * getAccessToken and getCookie compare these against QuasaviaSDK on every call and clear a stale
 * entry before returning, so callers get null and must fetch and save a new value.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.utils.SharedPreferenceUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

class CredentialsManager {
    /**
     * Preference keys under which each value is persisted; renaming one makes the previously saved
     * value unreachable, and the constructor then starts with null or the default.
     */
    private static final String TOKEN_KEY = "4ln9rq3AW6";
    private static final String CLIENT_ID_HASH_KEY = "W88p4072kU";
    private static final String CLIENT_SECRET_HASH_KEY = "WtO9pcd5wH";
    private static final String COOKIE_KEY = "3tQ2Q9VnXw";
    private static final String BIRTHDATE_KEY = "WkrSWCsIgo";
    private static final String GENDER_KEY = "80Mq5q4GdO";
    private static final String THIRD_PARTY_ID_KEY = "2I75Bk3F75";
    private static final String ADDRESS_KEY = "LT27eo8j82";
    private static final String SEGMENTS_KEY = "UkFhJ5DNr6";

    /**
     * Volatile so a thread taking the unlocked fast path in getInstance sees a fully constructed
     * instance.
     */
    private static volatile CredentialsManager sInstance;

    private final SharedPreferences mSharedPreferences;

    private volatile String mToken;
    private volatile String mCookie;
    private volatile int mClientIDHash;
    private volatile int mClientSecretHash;
    private volatile String mBirthdate;
    private volatile String mGender;
    private volatile String mThirdPartyID;
    private volatile String mAddress;
    private volatile Set<String> mSegments;

    /**
     * Double-checked creation: the first read skips locking once the instance exists, and the
     * second read under the class lock stops two threads that both saw null from each building
     * one. Only the first successful call's context is used.
     */
    public static CredentialsManager getInstance(@NonNull Context aContext) {
        CredentialsManager localInstance = sInstance;
        if (localInstance == null) {
            synchronized (CredentialsManager.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    localInstance = new CredentialsManager(aContext);
                    sInstance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private CredentialsManager(@NonNull Context aContext) {
        mSharedPreferences = SharedPreferenceUtils.getSharedPreferences(aContext);
        mToken = mSharedPreferences.getString(TOKEN_KEY, null);
        mClientIDHash = mSharedPreferences.getInt(CLIENT_ID_HASH_KEY, 0);
        mClientSecretHash = mSharedPreferences.getInt(CLIENT_SECRET_HASH_KEY, 0);
        QuasaviaSDK.getLogger().config(
                "Access token loaded from cache. ID hash:" + mClientIDHash + " Secret hash:" + mClientSecretHash);

        mCookie = mSharedPreferences.getString(COOKIE_KEY, null);
        mBirthdate = mSharedPreferences.getString(BIRTHDATE_KEY, null);
        mGender = mSharedPreferences.getString(GENDER_KEY, null);
        mThirdPartyID = mSharedPreferences.getString(THIRD_PARTY_ID_KEY, null);
        mAddress = mSharedPreferences.getString(ADDRESS_KEY, null);
        // Defaults to an empty set so getCookie can call equals on mSegments without a null check.
        mSegments = mSharedPreferences.getStringSet(SEGMENTS_KEY, new HashSet<String>());
        QuasaviaSDK.getLogger().config("Cookies loaded from cache. Birthday:" + mBirthdate
                + " Gender:" + mGender
                + " ThirdPartyID:" + mThirdPartyID
                + " Address:" + mAddress
                + " Segments:" + mSegments);
    }

    @Nullable
    synchronized String getCookie() {
        if (mCookie != null) {
            SDKInfo sdkInfo = getSDKInfoForCookies();

            if (!TextUtils.equals(sdkInfo.birthdate, mBirthdate)
                    || !TextUtils.equals(sdkInfo.gender, mGender)
                    || !TextUtils.equals(sdkInfo.thirdPartyID, mThirdPartyID)
                    || !TextUtils.equals(sdkInfo.address, mAddress)
                    || !mSegments.equals(sdkInfo.segments)) {
                clearCookies();
            }
        }

        return mCookie;
    }

    void saveCookie(@NonNull String aCookie, @NonNull SDKInfo aSDKInfo) {
        mCookie = aCookie;
        mBirthdate = aSDKInfo.birthdate;
        mGender = aSDKInfo.gender;
        mThirdPartyID = aSDKInfo.thirdPartyID;
        mAddress = aSDKInfo.address;
        // Copied into a new set so later changes to the caller's set do not alter what getCookie
        // compares against.
        mSegments = new HashSet<>(aSDKInfo.segments);
        mSharedPreferences.edit()
                .putString(COOKIE_KEY, aCookie)
                .putString(BIRTHDATE_KEY, mBirthdate)
                .putString(GENDER_KEY, mGender)
                .putString(THIRD_PARTY_ID_KEY, mThirdPartyID)
                .putString(ADDRESS_KEY, mAddress)
                .putStringSet(SEGMENTS_KEY, mSegments)
                .apply();
        QuasaviaSDK.getLogger().config("New cookies. Birthday:" + mBirthdate
                + " Gender:" + mGender
                + " ThirdPartyID:" + mThirdPartyID
                + " Address:" + mAddress
                + " Segments:" + mSegments);
    }

    void clearCookies() {
        mCookie = null;
        mBirthdate = null;
        mGender = null;
        mThirdPartyID = null;
        mAddress = null;
        mSharedPreferences.edit()
                .remove(COOKIE_KEY)
                .remove(BIRTHDATE_KEY)
                .remove(GENDER_KEY)
                .remove(THIRD_PARTY_ID_KEY)
                .remove(ADDRESS_KEY)
                .remove(SEGMENTS_KEY)
                .apply();
    }

    /**
     * Builds the snapshot a cookie is tied to. Calendar months are zero-based, so 5 March 1990
     * gives MONTH 2 and becomes "1990-03-05". A gender policy of ANY leaves gender null.
     */
    SDKInfo getSDKInfoForCookies() {
        SDKInfo sdkInfo = new SDKInfo();
        Calendar birthday = QuasaviaSDK.getBirthDay();
        if (birthday != null) {
            sdkInfo.birthdate = String
                    .format(Locale.US, "%d-%02d-%02d", birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH) + 1,
                            birthday.get(Calendar.DAY_OF_MONTH));
        }
        CMSRule.GenderPolicies gender = QuasaviaSDK.getGenderPolicy();
        if (gender != CMSRule.GenderPolicies.ANY) {
            sdkInfo.gender = gender.getStringValue();
        }
        sdkInfo.thirdPartyID = QuasaviaSDK.getThirdPartyId();
        sdkInfo.address = QuasaviaSDK.getServerAddress();
        sdkInfo.segments = QuasaviaSDK.getSegments();
        return sdkInfo;
    }

    @Nullable
    String getAccessToken() {
        // The token is returned only while the current client ID and secret hash to the saved
        // values. If either is null or either hash differs, the token and cookie are cleared and
        // null is returned.
        if (mToken != null) {
            String clientID = QuasaviaSDK.getClientId();
            String clientSecret = QuasaviaSDK.getClientSecret();
            if (clientID == null || clientSecret == null
                    || mClientIDHash != clientID.hashCode()
                    || mClientSecretHash != clientSecret.hashCode()) {
                clearAccessToken();
            }
        }
        return mToken;
    }

    void saveAccessToken(@NonNull String aToken, @NonNull String aClientId, @NonNull String aClientSecret) {
        mToken = aToken;
        mClientIDHash = aClientId.hashCode();
        mClientSecretHash = aClientSecret.hashCode();
        mSharedPreferences.edit()
                .putString(TOKEN_KEY, aToken)
                .putInt(CLIENT_ID_HASH_KEY, mClientIDHash)
                .putInt(CLIENT_SECRET_HASH_KEY, mClientSecretHash)
                .apply();
        QuasaviaSDK.getLogger()
                .config("New token. ID hash:" + mClientIDHash + " Secret hash:" + mClientSecretHash);
    }

    void clearAccessToken() {
        // Dropping the token also drops the cookie and its saved settings, so getCookie returns
        // null until a new cookie is saved.
        clearCookies();

        mToken = null;
        mClientIDHash = 0;
        mClientSecretHash = 0;
        mSharedPreferences.edit()
                .remove(TOKEN_KEY)
                .remove(CLIENT_ID_HASH_KEY)
                .remove(CLIENT_SECRET_HASH_KEY)
                .apply();
    }

    /**
     * Holder for the values a cookie depends on; getSDKInfoForCookies fills it and saveCookie
     * copies it into the cache.
     */
    static class SDKInfo {
        String birthdate;
        String gender;
        String thirdPartyID;
        String address;
        Set<String> segments;
    }
}
