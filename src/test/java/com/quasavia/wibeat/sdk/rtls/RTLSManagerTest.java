package com.quasavia.wibeat.sdk.rtls;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.util.Pair;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.SdkTestSupport;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.monitoring.info.AdvertisingFrameParser;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

import org.geojson.LngLatAlt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RTLSManagerTest {

    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void framesOfWiBeatsGiveTheLocationOnTheFloorWithMostOfThem() throws Exception {
        List<Pair<Integer, Pair<Double, Double>>> fixes = new ArrayList<>();
        TreeMap<String, Double> distances = new TreeMap<>();
        RTLSManager manager = manager(fixes, distances);
        List<WiBeat> wiBeats = wiBeats();

        // In the ground floor's corridor; the cafe's WiBeat upstairs is heard first, then the
        // hall's, electronics' and fashion's on the ground floor, all at their true distances.
        double latitude = 50.4503;
        double longitude = 30.5005;
        Collections.reverse(wiBeats);
        hear(manager, wiBeats, latitude, longitude, fixes);
        manager.destroy();

        assertEquals(1, fixes.size());
        assertEquals(101, (int) fixes.get(0).first);
        assertNear(fixes.get(0).second, latitude, longitude);
        assertEquals("[WiBeat Electronics, WiBeat Fashion, WiBeat Hall]", distances.keySet().toString());
        assertEquals(distance(wiBeats.get(1), latitude, longitude), distances.get("WiBeat Fashion"), 0.001);
    }

    @Test
    public void aVenueSouthAndWestOfZeroGivesTheLocation() throws Exception {
        // the stand-in's venue mirrored to the southern and western hemispheres
        synchronized (cms.server().getData()) {
            for (JsonNode device : cms.server().getData().get("devices")) {
                ArrayNode coordinates = (ArrayNode) device.at("/geojson/geometry/coordinates");
                coordinates.set(0, new DoubleNode(-coordinates.get(0).asDouble()));
                coordinates.set(1, new DoubleNode(-coordinates.get(1).asDouble()));
            }
        }
        List<Pair<Integer, Pair<Double, Double>>> fixes = new ArrayList<>();
        RTLSManager manager = manager(fixes, new TreeMap<String, Double>());
        // only the hall's and electronics' WiBeats are heard: the point and its mirror across
        // the line between them are equally far from both, and the fashion WiBeat's side is right
        hear(manager, wiBeats().subList(0, 2), -50.4503, -30.5005, fixes);
        manager.destroy();

        assertEquals(1, fixes.size());
        assertNear(fixes.get(0).second, -50.4503, -30.5005);
    }

    @Test
    public void wiBeatsThatAVenueUpdateRemovedAreIgnored() throws Exception {
        List<Pair<Integer, Pair<Double, Double>>> fixes = new ArrayList<>();
        RTLSManager manager = manager(fixes, new TreeMap<String, Double>());
        List<WiBeat> wiBeats = wiBeats();

        // the venue now has only the cafe's WiBeat: the ground floor has none
        synchronized (cms.server().getData()) {
            ArrayNode devices = (ArrayNode) cms.server().getData().get("devices");
            devices.remove(0);
            devices.remove(0);
            devices.remove(0);
        }
        TestSupport.idleUntil(() -> QuasaviaSDK.getVenueManager().runSynchronization());
        TestSupport.idleUntil(() -> QuasaviaSDK.getVenueManager().getWiBeatList().size() == 1);

        hear(manager, wiBeats, 50.4503, 30.5005, fixes);
        manager.destroy();

        assertTrue(fixes.isEmpty());
    }

    /** An RTLSManager of the initialised SDK that keeps the fixes and the distances it tells. */
    private static RTLSManager manager(final List<Pair<Integer, Pair<Double, Double>>> fixes, final TreeMap<String, Double> distances) {
        Context app = RuntimeEnvironment.getApplication();
        QuasaviaSDK.initialize(app, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        return new RTLSManager(app, new LocationListener() {
            @Override
            public void onLocationUpdate(int floorId, Pair<Double, Double> location) {
                fixes.add(new Pair<>(floorId, location));
            }

            @Override
            public void onNewDistance(WiBeat wiBeat, double distance) {
                distances.put(wiBeat.getName(), distance);
            }

            @Override
            public void onError(ScanError error) {
            }
        });
    }

    /**
     * Frames of the WiBeats at their true distances from the point, then one of the last again:
     * the first frame after the update period starts the calculation.
     */
    private static void hear(RTLSManager manager, List<WiBeat> wiBeats, double latitude, double longitude,
                             List<Pair<Integer, Pair<Double, Double>>> fixes) {
        for (WiBeat wiBeat : wiBeats) {
            manager.onScanResult(frame(wiBeat, distance(wiBeat, latitude, longitude), 10000));
        }
        assertTrue(fixes.isEmpty());
        WiBeat last = wiBeats.get(wiBeats.size() - 1);
        manager.onScanResult(frame(last, distance(last, latitude, longitude), 11600));
    }

    private static void assertNear(Pair<Double, Double> location, double latitude, double longitude) {
        float[] error = new float[1];
        Location.distanceBetween(location.first, location.second, latitude, longitude, error);
        assertTrue("off by " + error[0] + " m", error[0] < 1);
    }

    /** The WiBeats of the CMS stand-in, once the SDK has them. */
    public static List<WiBeat> wiBeats() throws InterruptedException {
        TestSupport.idleUntil(() -> {
            List<WiBeat> wiBeats = QuasaviaSDK.getVenueManager().getWiBeatList();
            return wiBeats != null && !wiBeats.isEmpty();
        });
        return QuasaviaSDK.getVenueManager().getWiBeatList();
    }

    /** An iBeacon frame of the WiBeat as the scanner parses it, with its distance. */
    public static BaseFrame frame(WiBeat wiBeat, double distance, long timestamp) {
        UUID uuid = UUID.fromString(wiBeat.getUuid());
        // flags, then the manufacturer data: Apple's id, iBeacon type and length, UUID, major,
        // minor and the power at 1 m
        byte[] record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 21})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) wiBeat.getMajor()).putShort((short) wiBeat.getMinor()).put((byte) -59).array();
        BaseFrame frame = AdvertisingFrameParser.parseFrame(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(wiBeat.getMac()), -60, record, timestamp);
        frame.setDistance((float) distance);
        return frame;
    }

    /** Meters on the ground from the WiBeat to the point. */
    public static double distance(WiBeat wiBeat, double latitude, double longitude) {
        LngLatAlt coordinates = wiBeat.getCoordinates();
        float[] distance = new float[1];
        Location.distanceBetween(coordinates.getLatitude(), coordinates.getLongitude(), latitude, longitude, distance);
        return distance[0];
    }
}
