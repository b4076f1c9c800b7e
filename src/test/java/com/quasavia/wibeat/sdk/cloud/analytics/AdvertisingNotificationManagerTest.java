package com.quasavia.wibeat.sdk.cloud.analytics;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.DetailsActivity;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.app.pilot.db.Notifications;
import com.quasavia.app.pilot.db.RealmHelper;
import com.quasavia.stubs.cms.CmsServer;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.VenueManager;
import com.quasavia.wibeat.sdk.cloud.SyncService;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.monitoring.BeaconPackets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static com.quasavia.wibeat.sdk.SdkTestSupport.runStartedService;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.eddystone;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.iBeacon;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification manager as the app builds it at login, with rules and WiBeats from the CMS
 * stand-in and beacon packets from {@link BeaconPackets}.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingNotificationManagerTest {
    /**
     * The iBeacon UUID of the powermote, whose packet in signInAndSyncRules sets off the rule
     * synchronization.
     */
    private static final UUID POWER_MOTES = UUID.fromString("85a99e33-bbbe-4763-a66b-4d3a3edec09b");
    /**
     * The iBeacon UUID of the rule beacons and WiBeats. Major and minor pick the beacon, so major
     * 1 with minor 2 is the one whose events show WiBeat id 2.
     */
    private static final UUID WIBEATS = UUID.fromString("5a4b1c2d-0e3f-4a5b-9c6d-7e8f90a1b2c3");
    /**
     * The MAC address lacks its last digit, and each call appends one by string concatenation, so
     * MAC + 2 gives "C4:7A:1B:00:00:02". The digit keeps each beacon's address distinct.
     */
    private static final String MAC = "C4:7A:1B:00:00:0";

    @Rule
    public CmsRule cms = new CmsRule();

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        // Called before the application is fetched, so that receive() can deliver packets in every
        // test.
        BeaconPackets.deviceReady();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void ruleBeaconAtTheRulesEventPostsTheRule() throws Exception {
        signInAndSyncRules();

        // rule 11, "From Far to Near", powermote 1/2: 1.6 m away
        receive(MAC + 2, -63, iBeacon(WIBEATS, 1, 2, -59));

        List<Notification> posted = shadowOf(mNotifications).getAllNotifications();
        // Exactly one notification: the rule beacon posts one, and the powermote packet posts
        // none.
        assertEquals(1, posted.size());
        // Android 8 and later drop a notification without a channel from an app that targets 26 or later
        assertTrue(posted.get(0).getChannelId() != null || mApp.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O);
        assertEquals("10% off headphones", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification is also written to Realm, keyed by cmsRuleId, so the history can be
        // looked up by rule id.
        Notifications history = RealmHelper.getInstance(mApp).where(Notifications.class).equalTo("cmsRuleId", 11).findFirst();
        assertEquals("10% off headphones", history.getNotification());
        // "[11]" is Arrays.toString of the rule ids in the delivery report sent on the
        // notification channel.
        assertEquals("[11]", awaitStatistic(CmsServer.STATISTIC_DELIVERY));

        // Sending the content intent stands for a tap. The main looper must then idle before the
        // activity start is recorded and getNextStartedActivity can return it.
        posted.get(0).contentIntent.send();
        shadowOf(getMainLooper()).idle();
        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tapped rule reaches DetailsActivity as a parcelable under RULE_KEY.
        assertEquals(11, ((CMSRule) details.getParcelableExtra(AdvertisingNotificationManager.RULE_KEY)).getRule());
        // The view report is sent only when this service is run by hand. The second awaitStatistic
        // waits until that report arrives.
        runStartedService(AnalyticsIntentService.class);
        assertEquals("[11]", awaitStatistic(CmsServer.STATISTIC_VIEW));
    }

    @Test
    public void rulesOutsideTheirScheduleOrOverTheDailyLimitPostNothing() throws Exception {
        ObjectNode data = cms.server().getData();
        synchronized (data) {
            ((ObjectNode) data.get("contents")).put("maxImpressionsPerDay", 1);
            ObjectNode rule11 = (ObjectNode) data.get("rules").get(0);
            ObjectNode rule14 = (ObjectNode) data.get("rules").get(3);
            // Rule 14 takes rule 11's days and a window from 0 to 86399999. That leaves the daily
            // limit as the only thing that can hold it back.
            rule14.set("scheduleDays", rule11.get("scheduleDays"));
            rule14.put("scheduleTimeStart", 0).put("scheduleTimeEnd", 86399999);
            // Rule 11 is limited to the day three days ahead, written as a short US day name, so
            // its schedule never includes today.
            rule11.putArray("scheduleDays").add(LocalDate.now().plusDays(3).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US));
        }
        signInAndSyncRules();

        // rule 11 at 1.6 m (not today), rule 12 "On Enter to Far" at 18.6 m, rule 14 at 0.4 m
        receive(MAC + 2, -63, iBeacon(WIBEATS, 1, 2, -59));
        receive(MAC + 3, -85, iBeacon(WIBEATS, 1, 3, -59));
        receive(MAC + 4, -50, iBeacon(WIBEATS, 2, 1, -59));

        // Rule 11 fails its schedule and rule 12 posts first. Rule 14 arrives after rule 12 has
        // used the single daily impression, so only [12] is shown.
        assertEquals(Arrays.asList(12), activeNotifications());
    }

    /** The CMS picks the rules by the user's gender and age that come with the cookie. */
    @Test
    public void rulesForAnotherGenderOrAgePostNothing() throws Exception {
        ObjectNode data = cms.server().getData();
        synchronized (data) {
            ObjectNode rule11 = (ObjectNode) data.get("rules").get(0);
            ObjectNode rule14 = (ObjectNode) data.get("rules").get(3);
            // Rule 11 is set to men only. Rule 14 gets a full schedule but a maxAge of 30, so only
            // the user's gender and age can keep these two rules off.
            rule11.put("gender", "Male");
            rule14.set("scheduleDays", rule11.get("scheduleDays"));
            rule14.put("scheduleTimeStart", 0).put("scheduleTimeEnd", 86399999).put("maxAge", 30);
        }
        // Ada Lovelace, a woman in her thirties
        signInAndSyncRules();

        // rule 11 (for men) at 1.6 m, rule 12 (for women of 18-45) at 18.6 m, rule 14 (up to 30) at 0.4 m
        receive(MAC + 2, -63, iBeacon(WIBEATS, 1, 2, -59));
        receive(MAC + 3, -85, iBeacon(WIBEATS, 1, 3, -59));
        receive(MAC + 4, -50, iBeacon(WIBEATS, 2, 1, -59));
        // With a woman in her thirties, rule 11 fails on gender and rule 14 on age, leaving [12].
        assertEquals(Arrays.asList(12), activeNotifications());

        // a man now (the app hands its settings to the SDK at login): a new cookie gets rule 11, a minute on
        QuasaviaSDK.setGenderPolicy(CMSRule.GenderPolicies.MALE);
        // Sets the static last-sync time by reflection to sixty seconds in the past. The new
        // synchronization then starts as a started service, which the test runs by hand.
        ReflectionHelpers.setStaticField(SyncService.class, "sLastSyncTimestamp", System.currentTimeMillis() - 60000);
        QuasaviaSDK.runRuleSynchronization(mApp);
        runStartedService(SyncService.class);
        receive(MAC + 2, -63, iBeacon(WIBEATS, 1, 2, -59));
        // Rule 12's notification is still active, and rule 11 now posts because the new cookie
        // carries the male gender, giving [11, 12].
        assertEquals(Arrays.asList(11, 12), activeNotifications());
    }

    @Test
    public void zoneChangesOfKnownWiBeatsAreStoredAndUploaded() throws Exception {
        // A one-element array lets the anonymous receiver set the flag, which a local boolean
        // could not be.
        final boolean[] wiBeatsSynced = {false};
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wiBeatsSynced[0] = true;
            }
        }, new IntentFilter(VenueManager.WI_BEATS_UPDATED_ACTION));
        TestSupport.signIn();
        // Waits for the WiBeats broadcast before any packet arrives, because only zone changes of
        // known WiBeats are stored.
        TestSupport.idleUntil(() -> wiBeatsSynced[0]);

        // WiBeat 2 at 1.6 m, with its telemetry (no distance); WiBeat 1 at 18.6 m
        receive(MAC + 2, -63, iBeacon(WIBEATS, 1, 2, -59));
        receive(MAC + 2, -63, eddystone(0x20, 0x00, 0x0A, 0x28, 0x19, 0x80, 0, 0, 1, 0, 0, 0, 0x8C, 0xA0));
        receive(MAC + 1, -85, iBeacon(WIBEATS, 1, 1, -59));
        // ten minutes on, the upload
        shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        runStartedService(ProximityAnalyticsIntentService.class);

        List<String> uploaded = new ArrayList<>();
        for (CmsServer.ProximityEvent event : cms.server().getProximityEvents()) {
            uploaded.add(event.getFormat() + " " + event.getMac() + " " + event.getWiBeatId() + " " + event.getEvent());
        }
        // Three events in arrival order. The telemetry packet from the same MAC adds none, and
        // WiBeat 2 passes through Far before Near.
        assertEquals(Arrays.asList("csv " + MAC + "2 2 On Enter to Far", "csv " + MAC + "2 2 From Far to Near",
                "csv " + MAC + "1 1 On Enter to Far"), uploaded);
    }

    /**
     * Signs in, then sends a powermote packet to start the rule sync and runs the SyncService it
     * starts. Tests that edit CMS data must do so before calling this.
     */
    private void signInAndSyncRules() throws Exception {
        TestSupport.signIn();
        // a powermote nearby: the rules are synchronized
        receive(MAC + 9, -70, iBeacon(POWER_MOTES, 1, 1, -59));
        runStartedService(SyncService.class);
    }

    /** The ids (rule ids) of the notifications shown, in id order. */
    private List<Integer> activeNotifications() {
        List<Integer> posted = new ArrayList<>();
        for (StatusBarNotification notification : mNotifications.getActiveNotifications()) {
            posted.add(notification.getId());
        }
        // Sorted so the assertions do not depend on the order in which notifications were posted.
        Collections.sort(posted);
        return posted;
    }

    /** The reports of this kind from the notifications (not the offer list) that reach the stand-in. */
    private String awaitStatistic(String kind) throws InterruptedException {
        List<String> received = new ArrayList<>();
        // idleUntil repeats this check until it returns true. The list grows across passes, but
        // the passes before the first match add nothing, so only the first non-empty pass fills
        // it.
        TestSupport.idleUntil(() -> {
            for (CmsServer.Statistic statistic : cms.server().getStatistics(kind)) {
                // Reports from the offer list use another channel and are skipped.
                if ("notification".equals(statistic.getChannel())) {
                    received.add(Arrays.toString(statistic.getRules()));
                }
            }
            return !received.isEmpty();
        });
        // Several matching reports come back joined as "[11], [12]".
        return String.join(", ", received);
    }
}
