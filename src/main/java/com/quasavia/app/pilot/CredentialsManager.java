/*
 * Process-wide store for login state, user profile fields, tokens and server settings, kept in
 * SharedPreferences. init creates the single instance once and must come before getInstance, which
 * otherwise returns null. User data lives in the default preferences, while the server address and
 * client id and secret live in a separate private file and fall back to string resources. Several
 * setters write with apply and then tell every registered listener which key changed. Age and
 * gender keys carry the current user name as a suffix, so the order of name changes and profile
 * writes matters.
 */
package com.quasavia.app.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class is responsible to save user name and password in shared preferences
 */
public class CredentialsManager {

    /**
     * Preference keys, which are also the strings passed to listeners; LOGIN serves only as a
     * notification key here.
     */
    public final static String GENDER = "1a6ee2a2";
    public final static String AGE = "ab5d6159";
    public final static String ACCESS_TOKEN = "c1f650d0";
    public final static String REFRESH_TOKEN = "b47b22da";
    public final static String USER_NAME = "da9e57df";
    public final static String PASSWORD = "29833633";
    public final static String FIRST_SCAN_STARTED = "f765bbd0";
    public final static String DEMO_USER_NAME = "demo";
    /**
     * Age reported when none is stored for the current user.
     */
    public final static int DEFAULT_AGE = -1;
    public final static String PUSH_NOTIFICATION = "b67ee1c9";
    public final static String CLIENT_ID = "108a96a0";
    public final static String CLIENT_SECRET = "16b9d7df";
    public final static String SOCIAL_NETWORK = "d6eaadb7";
    public final static String LOGIN = "8ba82c39";
    public final static String SERVER_CONFIG = "server_config";

    /**
     * Keys in the server_config file, except THIRD_PARTY and USER_EMAIL, which live in the default
     * preferences.
     */
    private final static String SERVER_IP = "server_ip";
    private final static String THIRD_PARTY = "56bca8ec";
    private final static String SERVER_CLIENT_ID = "server_client_id";
    private final static String SERVER_CLIENT_SECRET = "server_client_secret";
    private final static String USER_EMAIL = "4e39c4c4";

    private static CredentialsManager sInstance;
    private final SharedPreferences mSharedPreferences;
    private Context mContext;
    /**
     * Copy-on-write set: a listener may add or remove listeners while being notified, and adding
     * the same listener twice keeps one entry.
     */
    private Set<PreferenceChangedListener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Keeps the given context for reading resources and opening the server preferences file.
     */
    private CredentialsManager(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Only the first call creates the instance; later calls and their contexts are ignored.
     */
    public synchronized static void init(Context context) {
        if (sInstance == null) {
            sInstance = new CredentialsManager(context);
        }
    }

    public synchronized static CredentialsManager getInstance() {
        return sInstance;
    }

    public void addPreferenceChangedListener(PreferenceChangedListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removePreferenceChangedListener(PreferenceChangedListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Stores the server IP
     */
    public void setServerAddress(String serverIp) {
        getServerSharedPreferences().edit().putString(SERVER_IP, serverIp).apply();
    }

    /**
     * Returns the server IP
     */
    public String getServerAddress() {
        // Falls back to the bundled address string until an address is stored.
        return getServerSharedPreferences().getString(SERVER_IP, mContext.getString(R.string.login_server_address));
    }

    public void setClientId(String clientId) {
        getServerSharedPreferences().edit().putString(SERVER_CLIENT_ID, clientId).apply();
    }

    public String getClientId() {
        return getServerSharedPreferences().getString(SERVER_CLIENT_ID, mContext.getString(R.string.client_id_key));
    }

    public void setClientSecret(String clientSecret) {
        getServerSharedPreferences().edit().putString(SERVER_CLIENT_SECRET, clientSecret).apply();
    }

    public String getClientSecret() {
        return getServerSharedPreferences().getString(SERVER_CLIENT_SECRET, mContext.getString(R.string.client_secret_key));
    }

    public void setThirdPartyId(String thirdPartyId) {
        mSharedPreferences.edit().putString(THIRD_PARTY, thirdPartyId).apply();
    }

    public String getThirdPartyId() {
        // Null until set, and cleared again by logout.
        return mSharedPreferences.getString(THIRD_PARTY, null);
    }

    /**
     * Stores user credentials
     */
    public void addUserCredentials(String clientId, String clientSecret) {
        // Stores both values in one edit but notifies listeners only with CLIENT_ID.
        mSharedPreferences.edit().putString(CLIENT_ID, clientId).putString(CLIENT_SECRET, clientSecret).apply();
        notifyChanged(CLIENT_ID);
    }

    public void saveAccessToken(String accessToken) {
        mSharedPreferences.edit().putString(ACCESS_TOKEN, accessToken).apply();
        notifyChanged(ACCESS_TOKEN);
    }

    public String getAccessToken() {
        return mSharedPreferences.getString(ACCESS_TOKEN, null);
    }

    public void saveRefreshToken(String refreshToken) {
        mSharedPreferences.edit().putString(REFRESH_TOKEN, refreshToken).apply();
        notifyChanged(REFRESH_TOKEN);
    }

    public String getRefreshToken() {
        return mSharedPreferences.getString(REFRESH_TOKEN, null);
    }

    /**
     * Returns user credentials
     */
    public Pair<String, String> getUserCredentials() {
        // Returns null unless both values are stored, so callers never get a half-filled pair.
        String clientId = mSharedPreferences.getString(CLIENT_ID, null);
        String clientSecret = mSharedPreferences.getString(CLIENT_SECRET, null);
        if (clientId != null && clientSecret != null) {
            return new Pair<>(clientId, clientSecret);
        }
        return null;
    }

    public boolean isPushNotificationEnable() {
        // Push notifications count as enabled until they are explicitly turned off.
        return mSharedPreferences.getBoolean(PUSH_NOTIFICATION, true);
    }

    public void setPushNotificationEnable(boolean isEnable) {
        mSharedPreferences.edit().putBoolean(PUSH_NOTIFICATION, isEnable).apply();
        notifyChanged(PUSH_NOTIFICATION);
    }


    public void userStartedScan(boolean isDidIt) {
        mSharedPreferences.edit().putBoolean(FIRST_SCAN_STARTED, isDidIt).apply();
        notifyChanged(FIRST_SCAN_STARTED);
    }

    public boolean isUserStartedScan() {
        return mSharedPreferences.getBoolean(FIRST_SCAN_STARTED, false);
    }

    public void saveUserName(String userName) {
        mSharedPreferences.edit().putString(USER_NAME, userName).apply();
        notifyChanged(USER_NAME);
    }

    public String getUserName() {
        // Returns an empty string, not null, when no user is stored; the per-user age and gender
        // keys then use the bare key.
        return mSharedPreferences.getString(CredentialsManager.USER_NAME, "");
    }

    public void saveUserPassword(String userPassword) {
        mSharedPreferences.edit().putString(PASSWORD, userPassword).apply();
        notifyChanged(PASSWORD);
    }

    public String getUserPassword() {
        return mSharedPreferences.getString(CredentialsManager.PASSWORD, null);
    }

    /**
     * The name is saved first so the age and gender that follow are keyed to the new user;
     * listeners receive USER_NAME, AGE and GENDER, then LOGIN.
     */
    public void login(String name, int age, CMSRule.GenderPolicies gender, int socialNetwork) {
        saveUserName(name);
        setAge(age);
        setGender(gender);
        setLastLogin(socialNetwork);
        notifyChanged(LOGIN);
    }

    /**
     * Resets age and gender under the current name before blanking the name, since afterwards
     * those keys could no longer be reached; the password, tokens and stored client credentials
     * are left in place.
     */
    public void logout() {
        setLastLogin(SocialNetwork.NONE);
        mSharedPreferences.edit().putInt(AGE + getUserName(), DEFAULT_AGE).apply();
        mSharedPreferences.edit().putInt(GENDER + getUserName(), CMSRule.GenderPolicies.ANY.ordinal()).apply();
        mSharedPreferences.edit().putString(USER_NAME, "").apply();
        mSharedPreferences.edit().putString(USER_EMAIL, null).apply();
        mSharedPreferences.edit().putString(THIRD_PARTY, null).apply();
    }

    public void setGender(CMSRule.GenderPolicies gender) {
        // Stored as the enum ordinal, so reordering GenderPolicies would change what stored values
        // mean.
        setGender(gender.ordinal());
    }

    void setGender(int gender) {
        // For the user demo, the key is GENDER followed by demo, and every other user name has its
        // own separate value.
        mSharedPreferences.edit().putInt(GENDER + getUserName(), gender).apply();
        notifyChanged(GENDER);
    }

    public int getGender() {
        return mSharedPreferences.getInt(GENDER + getUserName(), CMSRule.GenderPolicies.ANY.ordinal());
    }

    public void setAge(int age) {
        mSharedPreferences.edit().putInt(AGE + getUserName(), age).apply();
        notifyChanged(AGE);
    }

    public int getAge() {
        return mSharedPreferences.getInt(AGE + getUserName(), DEFAULT_AGE);
    }

    public void setLastLogin(int socialNetwork) {
        // Not announced to listeners; login follows it with a LOGIN notification.
        mSharedPreferences.edit().putInt(SOCIAL_NETWORK, socialNetwork).apply();
    }

    public int getLastLogin() {
        // Defaults to SocialNetwork.NONE, the same value logout writes.
        return mSharedPreferences.getInt(SOCIAL_NETWORK, SocialNetwork.NONE);
    }

    public void setUserEmail(String userEmail) {
        mSharedPreferences.edit().putString(USER_EMAIL, userEmail).apply();
        notifyChanged(USER_EMAIL);
    }

    public String getUserEmail() {
        return mSharedPreferences.getString(USER_EMAIL, null);
    }

    private SharedPreferences getServerSharedPreferences() {
        // Opened by name on each call rather than held in a field.
        return mContext.getSharedPreferences(SERVER_CONFIG, Context.MODE_PRIVATE);
    }

    private void notifyChanged(String key) {
        // Runs synchronously on the caller's thread, in the order the listeners were added.
        for (PreferenceChangedListener l : mListeners) {
            l.onPreferenceChanged(key);
        }
    }

    /**
     * Receives the key string of the preference that changed.
     */
    public interface PreferenceChangedListener {
        public void onPreferenceChanged(String key);
    }
}
