package com.quasavia.app.pilot;

import android.content.ComponentName;
import android.support.v4.content.LocalBroadcastManager;

import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.app.pilot.ruleslist.offerlist.OfferListFragment;
import com.quasavia.app.pilot.venue.VenuePlanFragment;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.SyncService;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.monitoring.config.GlobalScanConfig;
import com.quasavia.wibeat.sdk.monitoring.distance.ArmaRssiFilter;
import com.quasavia.wibeat.sdk.monitoring.service.BeaconScanService;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Application in tests (robolectric.properties). Robolectric keeps static fields from one
 * test to the next, so each test first empties the singletons, as a new process would have them;
 * and binding BeaconScanService gets the service's real binder (Robolectric gives none); unbinding
 * calls no onServiceDisconnected, as on Android (Robolectric's default does).
 */
public class TestApplication extends QuasaviaPilotApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(CredentialsManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(),
                "com.quasavia.wibeat.sdk.cloud.CredentialsManager"), "sInstance", null);
        ReflectionHelpers.setStaticField(RealmHelper.class, "sRealmConfiguration", null);
        // a new LocalBroadcastManager, or the receivers of earlier tests (venue maps, SDK tests) hear
        // this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        OfferListFragment.lastLoadedCategories = null;
        ReflectionHelpers.setStaticField(SyncService.class, "sLastSyncTimestamp", 0L);
        for (String field : new String[]{"sClientId", "sClientSecret", "sThirdPartyId", "sDbHelper", "sVenueManager",
                "sBirthDayCalendar", "sAppVersion", "sDatabaseWrapper"}) {
            ReflectionHelpers.setStaticField(QuasaviaSDK.class, field, null);
        }
        ReflectionHelpers.setStaticField(QuasaviaSDK.class, "sInitialized", false);
        ReflectionHelpers.setStaticField(QuasaviaSDK.class, "sGenderPolicy", CMSRule.GenderPolicies.ANY);
        ReflectionHelpers.setStaticField(QuasaviaSDK.class, "sServerAddress", "demo.example");
        ReflectionHelpers.<HashSet<?>>getStaticField(QuasaviaSDK.class, "sSegments").clear();
        VenuePlanFragment.lastFloor = 0;
        // the scan service's shared RSSI filter and distance calculator, as a new process has them
        ReflectionHelpers.setStaticField(GlobalScanConfig.class, "sRSSIFilter", new ArmaRssiFilter());
        ReflectionHelpers.setStaticField(GlobalScanConfig.class, "sDistanceCalculator", null);
        // a new Picasso: the last one keeps each image it was loading until its threads hear back,
        // and Robolectric drops what is still queued on them when a test ends
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        com.google.android.gms.common.api.GoogleApiClient.setSignedInUser(null);
        com.facebook.AccessToken.setCurrentAccessToken(null);
        com.facebook.Profile.setCurrentProfile(null);

        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, BeaconScanService.class),
                Robolectric.setupService(BeaconScanService.class).onBind(null));
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        super.onCreate();
    }
}
