/*
 * Checks that a rule's daily schedule is read in the server's time rather than the device's. The
 * test gives the server a UTC offset that puts its clock at about noon, moves the device five
 * hours away, schedules the first rule from 11:00 to 13:00, syncs through SyncService and enters a
 * region with AdvertisingNotificationManager, expecting rule 11. tearDown restores the default
 * time zone that the test changes.
 */
package com.quasavia.wibeat.sdk.utils;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.SdkTestSupport;
import com.quasavia.wibeat.sdk.cloud.SyncService;
import com.quasavia.wibeat.sdk.cloud.analytics.AdvertisingNotificationManager;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;
import com.quasavia.wibeat.sdk.monitoring.info.Region;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RuleUtilsTest {
    /**
     * One hour in milliseconds, the unit of the rule's schedule times.
     */
    private static final int HOUR = 3600000;

    @Rule
    public CmsRule cms = new CmsRule();

    /**
     * Read when the test is built, so tearDown can restore the zone the test changes.
     */
    private final TimeZone mDeviceZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(mDeviceZone);
    }

    @Test
    public void ruleScheduledInServerTimeOpensAtThatServerTime() throws Exception {
        // The server's clock reads about noon; the device's is five hours away from it
        int utcMinutes = (int) (System.currentTimeMillis() / 60000 % 1440);
        // If UTC reads 08:00, utcMinutes is 480 and the offset 240, so the server reads 12:00; at
        // 20:00 floorMod gives 960, which the next line turns into -480.
        int serverOffset = Math.floorMod(720 - utcMinutes, 1440);
        // Keeps the offset within [-720, 720) minutes.
        serverOffset = serverOffset >= 720 ? serverOffset - 1440 : serverOffset;
        // The device is 300 minutes off the server, so it reads about 17:00 or 07:00, outside the
        // window; the rule can only open if server time is used.
        int deviceOffset = serverOffset < 300 ? serverOffset + 300 : serverOffset - 300;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(deviceOffset * 60)));
        synchronized (cms.server().getData()) {
            ((ObjectNode) cms.server().getData().get("contents")).put("utcOffset", serverOffset);
            ObjectNode rule = (ObjectNode) cms.server().getData().get("rules").get(0);
            rule.put("scheduleTimeStart", 11 * HOUR);
            rule.put("scheduleTimeEnd", 13 * HOUR);
        }
        Application app = RuntimeEnvironment.getApplication();
        QuasaviaSDK.initialize(app, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        // Registered before the sync starts, so the success broadcast is not missed.
        List<Intent> synced = SdkTestSupport.receiveLocal(SyncService.SYNC_SUCCESSFUL_EVENT);
        QuasaviaSDK.runRuleSynchronization(app);
        SdkTestSupport.runStartedService(SyncService.class);
        TestSupport.idleUntil(() -> !synced.isEmpty());

        final List<CMSRule> detected = new ArrayList<>();
        AdvertisingNotificationManager manager = new AdvertisingNotificationManager(app, new Intent(),
                new Notification.Builder(app), new AdvertisingNotificationManager.AdvertisingNotificationManagerListener() {
            @Override
            public void onError(ScanError error) {
            }

            @Override
            public void onRuleDetected(CMSRule rule) {
                detected.add(rule);
            }
        });
        shadowOf(getMainLooper()).idle();
        manager.onEnterRegion(new Region.Builder(11).setUUID(UUID.fromString("5a4b1c2d-0e3f-4a5b-9c6d-7e8f90a1b2c3"))
                .setProximityZone(ProximityZone.NEAR).addId(1, 2).build(), null);
        // The assertions follow with no idling, so the rule must be reported during onEnterRegion
        // or release.
        manager.release();

        assertEquals(1, detected.size());
        assertEquals(11, detected.get(0).getRule());
    }
}
