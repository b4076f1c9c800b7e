/*
 * Holds the key names stored in the SDK's own preference file and returns that file for a given
 * Context.
 */
package com.quasavia.wibeat.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {
    /**
     * Each key string equals its constant's name, so changing a string stops reading what earlier
     * runs saved under it.
     */
    public static final String LAST_NOTIFICATION_DAY_KEY = "LAST_NOTIFICATION_DAY_KEY";
    public static final String UTC_OFFSET_KEY = "UTC_OFFSET_KEY";
    public static final String CALIBRATED_DEVICE_KEY = "CALIBRATED_DEVICE_KEY";
    public static final String CALIBRATED_TX_POWER_KEY = "CALIBRATED_TX_POWER_KEY";
    public static final String CALIBRATED_RSSI_COEFFICIENT_KEY = "CALIBRATED_RSSI_COEFFICIENT_KEY";
    public static final String CALIBRATED_ATTENUATION_COEFFICIENT_KEY = "CALIBRATED_ATTENUATION_COEFFICIENT_KEY";
    public static final String IMMEDIATE_ZONE_DISTANCE_KEY = "IMMEDIATE_ZONE_DISTANCE_KEY";
    public static final String NEAR_ZONE_DISTANCE_KEY = "NEAR_ZONE_DISTANCE_KEY";
    public static final String COUNT_OF_SHOWS_KEY = "COUNT_OF_SHOWS_KEY";
    public static final String MAX_NOTIFICATION_PER_DAY_KEY = "MAX_NOTIFICATION_PER_DAY_KEY";

    /** preference name */
    private static final String PREFERENCE_NAME = "quasaviaSdkPref";

    public static SharedPreferences getSharedPreferences(Context context) {
        // Fails here with a named message rather than at the call below.
        if (context == null) throw  new NullPointerException("context == null");
        // MODE_PRIVATE keeps the file readable only by this app, and the same name returns the
        // same shared instance within a process.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
