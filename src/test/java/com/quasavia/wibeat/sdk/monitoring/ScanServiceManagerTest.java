/*
 * Exercises ScanServiceManager against the scan service. setUp readies the adapter and permission,
 * builds the manager and collects every frame its ScanListener gets into mFrames. Each test then
 * binds, idles the main looper so the service connects, injects packets with receive and asserts
 * on the frames. receive returns only after the parser pool has finished and the main looper has
 * run, so frames arrive in the order the packets were sent. Other tests call
 * AdvertisingFrameParser or BeaconScanService directly, or install a global distance calculator or
 * RSSI filter before binding.
 */
package com.quasavia.wibeat.sdk.monitoring;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.quasavia.wibeat.sdk.monitoring.config.GlobalScanConfig;
import com.quasavia.wibeat.sdk.monitoring.config.ScanConfig;
import com.quasavia.wibeat.sdk.monitoring.distance.DefaultDistanceCalculator;
import com.quasavia.wibeat.sdk.monitoring.distance.DynamicArmaRssiFilter;
import com.quasavia.wibeat.sdk.monitoring.info.AdvertisingFrameParser;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.EddystoneEIDFrame;
import com.quasavia.wibeat.sdk.monitoring.info.EddystoneTlmFrame;
import com.quasavia.wibeat.sdk.monitoring.info.EddystoneUIDFrame;
import com.quasavia.wibeat.sdk.monitoring.info.EddystoneUrlFrame;
import com.quasavia.wibeat.sdk.monitoring.info.FrameType;
import com.quasavia.wibeat.sdk.monitoring.info.IBeaconFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;
import com.quasavia.wibeat.sdk.monitoring.listeners.RawScanListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.RangingListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.ScanListener;
import com.quasavia.wibeat.sdk.monitoring.service.BeaconScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import static android.os.Looper.getMainLooper;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.eddystone;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.iBeacon;
import static com.quasavia.wibeat.sdk.monitoring.BeaconPackets.receive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceManagerTest {
    private static final UUID WIBEATS = UUID.fromString("5a4b1c2d-0e3f-4a5b-9c6d-7e8f90a1b2c3");
    /**
     * Address prefix without its last hex digit; tests append 1 to 7, so MAC + 1 is
     * C4:7A:1B:00:00:01 and each suffix is a distinct beacon.
     */
    private static final String MAC = "C4:7A:1B:00:00:0";

    private final List<BaseFrame> mFrames = new ArrayList<>();
    private ScanServiceManager mManager;

    @Before
    public void setUp() {
        // No bind here: tests that set a scan mode, regions or further listeners do so before
        // calling bind themselves.
        BeaconPackets.deviceReady();
        mManager = new ScanServiceManager(RuntimeEnvironment.getApplication(), BeaconPackets.consumer());
        mManager.setScanListener(new ScanListener() {
            @Override
            public void onScanResult(BaseFrame frame) {
                mFrames.add(frame);
            }
        });
    }

    @Test
    public void packetsGiveFramesOfTheirKind() throws Exception {
        mManager.bind();
        shadowOf(getMainLooper()).idle();

        receive(MAC + 1, -70, iBeacon(WIBEATS, 1, 2, -59));
        // UID frame: 0xEC is the signed TX power -20 (236 - 256), followed by 10 namespace bytes
        // and 6 instance bytes, matching the assertions below.
        receive(MAC + 2, -70, eddystone(0x00, 0xEC, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
        // URL frame: TX power 0xEC, then an encoded URL that the parser is expected to expand to
        // the full URL asserted below.
        receive(MAC + 3, -70, eddystone(0x10, 0xEC, 0x02, 'q', 'u', 'a', 's', 'a', 'v', 'i', 'a', 0x07));
        // 2600 mV, 25.5 °C (8.8 fixed point), 256 packets, 3600.0 s since power-up
        receive(MAC + 4, -70, eddystone(0x20, 0x00, 0x0A, 0x28, 0x19, 0x80, 0, 0, 1, 0, 0, 0, 0x8C, 0xA0));
        // EID frame: TX power, then an 8-byte ephemeral identifier.
        receive(MAC + 5, -70, eddystone(0x30, 0xEC, 8, 7, 6, 5, 4, 3, 2, 1));

        // Exactly one frame per packet, so indexes 0 to 4 are the packets in send order.
        assertEquals(5, mFrames.size());
        IBeaconFrame iBeacon = (IBeaconFrame) mFrames.get(0);
        assertEquals(Arrays.asList(WIBEATS, 1, 2, -59, MAC + 1), Arrays.<Object>asList(iBeacon.getUuid(),
                iBeacon.getMajor(), iBeacon.getMinor(), iBeacon.getTxPower(), iBeacon.getBluetoothDevice().getAddress()));
        EddystoneUIDFrame uid = (EddystoneUIDFrame) mFrames.get(1);
        assertEquals(-20, uid.getTxPower());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, uid.getNamespace());
        assertArrayEquals(new byte[]{11, 12, 13, 14, 15, 16}, uid.getInstance());
        EddystoneUrlFrame url = (EddystoneUrlFrame) mFrames.get(2);
        assertEquals("http://quasavia.com", url.getURL());
        EddystoneTlmFrame tlm = (EddystoneTlmFrame) mFrames.get(3);
        assertEquals(FrameType.EDDYSTONE_TLM, tlm.getType());
        assertEquals(2600, tlm.getVoltage());
        assertEquals(18.75f, tlm.getBatteryLevel(), 0.001f);
        assertEquals(25.5f, tlm.getTemperature(), 0.01f);
        assertEquals(256, tlm.getAdvertismentCount());
        // The uptime field 0x00008CA0 is 36000, which is 3600.0 s counted in tenths; the getter is
        // expected to return 3600000.
        assertEquals(3600000, tlm.getSecondSincePowerUp());
        // The telemetry frame has no distance of its own and reports -1.
        assertEquals(-1, tlm.getDistance(), 0);
        assertArrayEquals(new byte[]{8, 7, 6, 5, 4, 3, 2, 1}, ((EddystoneEIDFrame) mFrames.get(4)).getEphemeralIdentifier());
    }

    /**
     * The second packet is heard at a different RSSI, yet the two frames must be equal and hash
     * alike, so a set keeps one entry per beacon.
     */
    @Test
    public void framesOfOneBeaconAreOneInAHashSet() throws Exception {
        mManager.bind();
        shadowOf(getMainLooper()).idle();

        receive(MAC + 1, -70, iBeacon(WIBEATS, 1, 2, -59));
        receive(MAC + 1, -60, iBeacon(WIBEATS, 1, 2, -59));

        assertEquals(mFrames.get(0), mFrames.get(1));
        assertEquals(1, new HashSet<>(mFrames).size());
    }

    /**
     * A frame put in a Bundle as a Parcelable must not make the bundle report file descriptors,
     * because Android rejects an Intent whose extras carry them.
     */
    @Test
    public void framesGoInABundleWithoutFileDescriptors() throws Exception {
        mManager.bind();
        shadowOf(getMainLooper()).idle();

        receive(MAC + 2, -70, eddystone(0x00, 0xEC, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
        receive(MAC + 3, -70, eddystone(0x10, 0xEC, 0x02, 'q', 'u', 'a', 's', 'a', 'v', 'i', 'a', 0x07));
        // a tag: one 4-byte flags block, device id 1 and network id 2
        receive(MAC + 6, -70, new byte[]{5, 1, 0, 1, 0, 2});

        // The short tag record also yields a frame, so all three kinds are checked.
        assertEquals(3, mFrames.size());
        // The types of offending frames are collected, so a failure names all of them instead of
        // stopping at the first.
        List<FrameType> withDescriptors = new ArrayList<>();
        for (BaseFrame frame : mFrames) {
            Bundle extras = new Bundle();
            extras.putParcelable("frame", frame);
            if (extras.hasFileDescriptors()) {
                withDescriptors.add(frame.getType());
            }
        }
        assertEquals(Collections.emptyList(), withDescriptors);
    }

    @Test
    public void lowPowerModeOfEveryClientReachesTheScanner() {
        // Set before bind: the low-power mode must appear in the settings of the first scan the
        // service starts on the adapter's scanner.
        mManager.setScanMode(ScanConfig.SCAN_MODE_LOW_POWER);
        mManager.bind();
        shadowOf(getMainLooper()).idle();

        ScanSettings settings = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanSettings();
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, settings.getScanMode());
    }

    @Test
    public void destroyedServiceStopsItsParserThreads() {
        // The service is created and destroyed directly, with no client bound; destroy must shut
        // down mExecutor, the pool that parses packets.
        BeaconScanService service = Robolectric.buildService(BeaconScanService.class).create().destroy().get();

        assertTrue(ReflectionHelpers.<ExecutorService>getField(service, "mExecutor").isShutdown());
    }

    @Test
    public void malformedPacketsGiveNoFrame() {
        BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC + 1);
        byte[] uid = eddystone(0x00, 0xEC, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        byte[] iBeacon = iBeacon(WIBEATS, 1, 2, -59);
        // Each input must give null instead of throwing: no record, a truncated flags entry, the
        // UID and iBeacon packets cut to 20 bytes, an Eddystone frame of type 0x40 with only a TX
        // byte, a TLM frame with two data bytes, and a record whose length byte 0x90 claims 144
        // bytes where three remain.
        for (byte[] packet : new byte[][]{
                null, {2, 1}, Arrays.copyOf(uid, 20), Arrays.copyOf(iBeacon, 20),
                eddystone(0x40, 0xEC), eddystone(0x20, 0x00, 0x0A), {2, 1, 6, (byte) 0x90, 0x16, (byte) 0xAA}}) {
            // The parser is called directly with timestamp 0, so no service or binding is needed.
            assertNull(AdvertisingFrameParser.parseFrame(device, -70, packet, 0));
        }
    }

    @Test
    public void rangingReportsTheRegionsBeaconsWithDistances() throws Exception {
        final Map<Integer, List<BaseFrame>> ranged = new HashMap<>();
        mManager.setRangingListener(new RangingListener() {
            @Override
            public void onBeaconsInRegion(Region region, List<BaseFrame> beacons) {
                ranged.put(region.getRegionId(), beacons);
            }
        });
        // Region 11 takes the WIBEATS UUID with ids (1, 2) and (1, 3), and region 13 takes only
        // the Eddystone beacon by its address. MAC + 4 (ids 2, 1) and MAC + 6 (another UUID) must
        // match neither region.
        mManager.addRangingRegion(new Region.Builder(11).setUUID(WIBEATS).addId(1, 2).addId(1, 3).build());
        mManager.addRangingRegion(new Region.Builder(13).addAddress(MAC + 5).build());
        mManager.bind();
        shadowOf(getMainLooper()).idle();

        receive(MAC + 2, -79, iBeacon(WIBEATS, 1, 2, -59));
        receive(MAC + 3, -59, iBeacon(WIBEATS, 1, 3, -59));
        receive(MAC + 4, -59, iBeacon(WIBEATS, 2, 1, -59));
        receive(MAC + 6, -59, iBeacon(UUID.randomUUID(), 1, 2, -59));
        receive(MAC + 5, -72, eddystone(0x00, 0xEC, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
        // Nothing is reported yet: ranging waits for the period's end instead of reacting to each
        // packet.
        assertTrue(ranged.isEmpty());
        // the scan's active period ends: each region's beacons of that period are reported
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(2, ranged.size());
        List<BaseFrame> beacons = ranged.get(11);
        assertEquals(Arrays.asList(MAC + 2, MAC + 3), Arrays.asList(
                beacons.get(0).getBluetoothDevice().getAddress(), beacons.get(1).getBluetoothDevice().getAddress()));
        // 10 ^ ((txPower - rssi) / (10 * 2.05)); Eddystone's TX power is at 0 m, 41 dB above 1 m
        assertEquals(9.45f, beacons.get(0).getDistance(), 0.01f);
        assertEquals(1f, beacons.get(1).getDistance(), 0.001f);
        assertEquals(3.07f, ranged.get(13).get(0).getDistance(), 0.01f);
    }

    @Test
    public void rawListenerGetsEveryPacketUnparsed() throws Exception {
        final List<Object> raw = new ArrayList<>();
        mManager.setRawScanListener(new RawScanListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                raw.addAll(Arrays.asList(device.getAddress(), rssi, scanRecord));
            }
        });
        mManager.bind();
        shadowOf(getMainLooper()).idle();

        byte[] name = {2, 1, 6, 5, 9, 'T', 'a', 'g', '1'};
        receive(MAC + 7, -80, name);

        // List equality compares byte arrays by reference, so the listener must receive the same
        // array object that was passed to receive.
        assertEquals(Arrays.asList(MAC + 7, -80, name), raw);
        // A record with only flags and a local name is no beacon frame, so the ScanListener gets
        // nothing.
        assertTrue(mFrames.isEmpty());
    }

    @Test
    public void rssiIsSmoothedAndDistanceUsesTheDevicesCalibration() throws Exception {
        // Selects the device model whose entry the DefaultDistanceCalculator looks up in its
        // calibration list; the calculator is installed globally before bind.
        ShadowBuild.setDevice("generic_x86");
        GlobalScanConfig.setDistanceCalculator(new DefaultDistanceCalculator(RuntimeEnvironment.getApplication()));
        mManager.bind();
        shadowOf(getMainLooper()).idle();

        receive(MAC + 1, -79, iBeacon(WIBEATS, 1, 1, -59));
        receive(MAC + 1, -69, iBeacon(WIBEATS, 1, 1, -59));
        receive(MAC + 1, -69, iBeacon(WIBEATS, 1, 1, -62));

        // -79 - (-79 - -69) * 0.1, then -77.1; calibration_list.json gives TX -59 -> -61, n 2.05 on this device
        assertEquals(Arrays.asList(-79, -78, -77), rssis());
        // -79 with the calibrated -61 gives 10 ^ (18 / 20.5) ≈ 7.55 m.
        assertEquals(7.55f, mFrames.get(0).getDistance(), 0.01f);
        // -78 gives 10 ^ (17 / 20.5) ≈ 6.75 m. The third frame is smoothed to -77 and uses its own
        // -62, giving 10 ^ (15 / 20.5) ≈ 5.39 m.
        assertEquals(6.75f, mFrames.get(1).getDistance(), 0.01f);
        // -62 is no listed level: its own TX power is used
        assertEquals(5.39f, mFrames.get(2).getDistance(), 0.01f);
    }

    @Test
    public void dynamicFilterFollowsTheDevicesMotion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the filter is built, and the shake event below is
        // delivered to this sensor's listeners.
        shadowOf(sensors).addSensor(accelerometer);
        GlobalScanConfig.setRssiFilter(new DynamicArmaRssiFilter(app));
        mManager.bind();
        shadowOf(getMainLooper()).idle();

        receive(MAC + 1, -70, iBeacon(WIBEATS, 1, 1, -59));
        // Still at rest: -63 is pulled towards the previous -70 and reported as -68.
        receive(MAC + 1, -63, iBeacon(WIBEATS, 1, 1, -59));
        // shaken: more than 2 m/s² lets the raw RSSI through
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{20, 0, 0}).setTimestamp(1000000000L).build());
        receive(MAC + 1, -50, iBeacon(WIBEATS, 1, 1, -59));

        assertEquals(Arrays.asList(-70, -68, -50), rssis());
    }

    /**
     * Collects the RSSI of each frame in receive order, as the filter left it, so tests compare
     * filtered values.
     */
    private List<Integer> rssis() {
        List<Integer> rssis = new ArrayList<>();
        for (BaseFrame frame : mFrames) {
            rssis.add(frame.getRSSI());
        }
        return rssis;
    }
}
