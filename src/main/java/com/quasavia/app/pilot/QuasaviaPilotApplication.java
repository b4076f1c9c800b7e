/*
 * Sets up the app process: it installs the SDK logger, initializes credentials and, once a user
 * has logged in, configures the SDK and builds the notification manager. The manager's listener
 * stores each detected rule in Realm as a Notifications row, with a removal time REMOVE_DELAY days
 * ahead. mManager is the shared state: initQuasaviaSDK builds it, the scan methods forward to it,
 * and releaseSdk clears it. A login preference change reapplies age and gender. A Bluetooth
 * receiver restarts scanning when the adapter comes on after a Bluetooth-off scan error.
 */
package com.quasavia.app.pilot;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.quasavia.app.pilot.db.Notifications;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.login.LoginActivity;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.analytics.AdvertisingNotificationManager;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;
import com.quasavia.wibeat.sdk.utils.SDKLogger;

import io.realm.Realm;

import java.io.IOException;
import java.util.Calendar;

public class QuasaviaPilotApplication extends MultiDexApplication {
    /**
     * A number of days, added to the day of the year in getRemovalTime.
     */
    public static final int REMOVE_DELAY = 7;
    private AdvertisingNotificationManager mManager;
    /**
     * Set by the scan listener when Bluetooth was off; cleared by the receiver when it restarts
     * scanning.
     */
    private boolean wasBluetoothError;
    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // If the logger cannot be created, the IOException is only printed and startup goes on.
        try {
            QuasaviaSDK.setLogger(new SDKLogger(getApplicationContext()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Must run before any getInstance call, including the one inside initQuasaviaSDK below.
        CredentialsManager.init(getApplicationContext());
        CredentialsManager cm = CredentialsManager.getInstance();
        // On this first call the manager is only built, if a login exists, and scanning is not
        // started; a later call with a built manager starts the scan.
        initQuasaviaSDK();

        cm.addPreferenceChangedListener(new CredentialsManager.PreferenceChangedListener() {
            @Override
            public void onPreferenceChanged(String preferenceName) {
                // Only a change to the LOGIN key reapplies the settings; other keys are ignored.
                if (CredentialsManager.LOGIN.equals(preferenceName)) {
                    applyUserSettings();
                }
            }
        });

        // Restart scanning once Bluetooth is turned back on after a scan error
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_ON) {
                        // If the manager was released, nothing restarts and the flag stays set
                        // until a manager exists again.
                        if (wasBluetoothError && mManager != null) {
                            wasBluetoothError = false;
                            startScan();
                        }
                    }
                }
            }
        };
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Has two modes. With a manager already built it only starts scanning. Otherwise, when a login
     * exists, it configures the SDK credentials, server, optional third-party id, app version and
     * user settings, then builds the manager without starting it.
     */
    public void initQuasaviaSDK() {
        if (mManager != null) {
            startScan();
        } else {
            CredentialsManager cm = CredentialsManager.getInstance();
            // With no login, nothing is set up and mManager stays null, so startScan and stopScan
            // do nothing.
            if (cm.getLastLogin() != SocialNetwork.NONE) {
                String clientId = cm.getClientId();
                String clientSecret = cm.getClientSecret();

                QuasaviaSDK.initialize(getApplicationContext(), clientId, clientSecret);
                QuasaviaSDK.setServerAddress(cm.getServerAddress());

                if ("nextGate".equals("nextGate")) {
                    String thirdPartyId = cm.getThirdPartyId();
                    if (!TextUtils.isEmpty(thirdPartyId)) {
                        QuasaviaSDK.setThirdPartyId(thirdPartyId);
                    }
                }

                QuasaviaSDK.setAppVersion(Version.getAppVersion());

                applyUserSettings();

                // The intent to DetailsActivity and the notification builder are handed to the
                // manager together.
                Intent intent = new Intent(getBaseContext(), DetailsActivity.class);
                Notification.Builder builder = new Notification.Builder(QuasaviaPilotApplication.this)
                        .setSmallIcon(R.drawable.ic_logo_push)
                        .setContentTitle(getString(R.string.app_name))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setPriority(Notification.PRIORITY_HIGH);

                mManager = new AdvertisingNotificationManager(getApplicationContext(), intent, builder, new AdvertisingNotificationManager.AdvertisingNotificationManagerListener() {
                    // Shared by every getRemovalTime call and cleared before each use.
                    private Calendar calendar = Calendar.getInstance();

                    @Override
                    public void onRuleDetected(CMSRule cmsRule) {
                        Realm realm = RealmHelper.getInstance(getApplicationContext());
                        Notifications existentNotification = realm.where(Notifications.class).equalTo("cmsRuleId", cmsRule.getRule()).findFirst();
                        if (existentNotification != null) {
                            realm.beginTransaction();
                            existentNotification.setAddedTime(System.currentTimeMillis());
                            existentNotification.setRemovalTime(getRemovalTime());
                            existentNotification.setUrl(cmsRule.getUrl());
                            existentNotification.setRuleType(cmsRule.getType());
                            existentNotification.setDisplayPolicy(cmsRule.getDisplayPolicy());
                            existentNotification.setNotification(cmsRule.getNotification());
                            existentNotification.setBarcode(cmsRule.getBarcode());
                            existentNotification.setSticker(cmsRule.getSticker());
                            existentNotification.setPrice(cmsRule.getPrice());
                            existentNotification.setNotificationLong(cmsRule.getNotificationLong());
                            existentNotification.setItemNumber(cmsRule.getItemNumber());
                            realm.commitTransaction();
                        } else {
                            realm.beginTransaction();
                            Notifications notification = realm.createObject(Notifications.class);
                            notification.setCmsRuleId(cmsRule.getRule());
                            notification.setActive(true);
                            notification.setUrl(cmsRule.getUrl());
                            notification.setRuleType(cmsRule.getType());
                            notification.setDisplayPolicy(cmsRule.getDisplayPolicy());
                            notification.setNotification(cmsRule.getNotification());
                            notification.setAddedTime(System.currentTimeMillis());
                            notification.setRemovalTime(getRemovalTime());
                            notification.setBarcode(cmsRule.getBarcode());
                            notification.setSticker(cmsRule.getSticker());
                            notification.setPrice(cmsRule.getPrice());
                            notification.setNotificationLong(cmsRule.getNotificationLong());
                            notification.setItemNumber(cmsRule.getItemNumber());
                            realm.commitTransaction();
                        }
                    }

                    @Override
                    public void onError(ScanError scanError) {
                        // Only a Bluetooth-off error is remembered; other scan errors are ignored.
                        if (scanError == ScanError.BLUETOOTH_NOT_ENABLE) {
                            wasBluetoothError = true;
                        }
                    }

                    // Adds REMOVE_DELAY days through DAY_OF_YEAR; a lenient Calendar rolls the
                    // overflow into the next year. For example, day 362 plus 7 gives 369, which in
                    // a non-leap year becomes 4 January of the following year.
                    private long getRemovalTime() {
                        calendar.clear();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + REMOVE_DELAY);
                        return calendar.getTimeInMillis();
                    }
                });
                mManager.setProximityAnalyticsEnabled(true);
            }
        }
    }

    public void startScan() {
        if (mManager != null) {
            mManager.startScan();
        }
    }

    public void stopScan() {
        if (mManager != null) {
            mManager.stopScan();
        }
    }

    /**
     * Clearing mManager makes the next initQuasaviaSDK build a new manager.
     */
    public void releaseSdk() {
        if (mManager != null) {
            mManager.release();
            mManager = null;
        }
    }

    /**
     * The stored gender is used as an index into GenderPolicies.values(), so it must lie within
     * the enum's range.
     */
    private void applyUserSettings() {
        CredentialsManager credentialsManager = CredentialsManager.getInstance();
        int age = credentialsManager.getAge();
        int gender = credentialsManager.getGender();

        Log.d(LoginActivity.TAG, "Application.applyUserSettings: age = " + age + ", gender = " + gender);

        QuasaviaSDK.setUserAge(age);
        QuasaviaSDK.setGenderPolicy(CMSRule.GenderPolicies.values()[gender]);
    }
}
