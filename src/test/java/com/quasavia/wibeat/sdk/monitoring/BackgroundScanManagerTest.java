/*
 * Checks region monitoring end to end. A BackgroundScanManager is bound to the scan service
 * through the consumer from BeaconPackets, packets are fed to the scan callbacks held by
 * Robolectric's BLE scanner, and a MonitoringListener records enter and exit events as strings.
 * The listener and the region are set before bind. The main looper is idled after bind so the
 * service connection exists before any packet arrives. Time is then advanced on the main looper so
 * the manager can report entry and, after silence, exit.
 */
package com.quasavia.wibeat.sdk.monitoring;

import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;
import com.quasavia.wibeat.sdk.monitoring.listeners.MonitoringListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static android.os.Looper.getMainLooper;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.eddystone;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.iBeacon;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.receive;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Instrumented, so that the monitoring's own clock (System.currentTimeMillis) follows Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quasavia.wibeat.sdk.monitoring")
public class BackgroundScanManagerTest {
    /**
     * Two beacons of the same region that differ only in their last address byte; only NEAR is
     * placed close enough to fall within the region's NEAR zone.
     */
    private static final String NEAR = "C4:7A:1B:00:00:02";
    private static final String FAR = "C4:7A:1B:00:00:03";

    @Test
    public void enteringAndLeavingARegionsZoneAreReported() throws Exception {
        BeaconPackets.deviceReady();
        final List<String> events = new ArrayList<>();
        BackgroundScanManager manager = new BackgroundScanManager(RuntimeEnvironment.getApplication(), BeaconPackets.consumer());
        manager.setMonitoringListener(new MonitoringListener() {
            @Override
            public void onEnterRegion(Region region, BaseFrame frame) {
                events.add("enter " + region.getRegionId() + " " + frame.getBluetoothDevice().getAddress());
            }

            @Override
            public void onExitRegion(Region region, BaseFrame frame) {
                events.add("exit " + region.getRegionId());
            }
        });
        manager.addMonitoringRegion(new Region.Builder(7).addAddress(NEAR).addAddress(FAR)
                .setProximityZone(ProximityZone.NEAR).build());
        manager.bind();
        shadowOf(getMainLooper()).idle();

        // 10 ^ ((-59 - rssi) / 20.5): 18.6 m, then 1.6 m
        receive(FAR, -85, iBeacon(UUID.randomUUID(), 1, 3, -59));
        // FAR is in the region's address list but about 18.6 m away, so hearing it alone must not
        // enter the NEAR zone.
        assertEquals(Collections.emptyList(), events);
        receive(NEAR, -63, iBeacon(UUID.randomUUID(), 1, 2, -59));
        // the same beacon's telemetry carries no distance
        receive(NEAR, -63, eddystone(0x20, 0x00, 0x0A, 0x28, 0x19, 0x80, 0, 0, 1, 0, 0, 0, 0x8C, 0xA0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(Collections.singletonList("enter 7 " + NEAR), events);

        // nothing heard for more than 30 s
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(35));
        // The exit event records only the region id, and the enter is not reported a second time.
        assertEquals(Arrays.asList("enter 7 " + NEAR, "exit 7"), events);
    }
}
