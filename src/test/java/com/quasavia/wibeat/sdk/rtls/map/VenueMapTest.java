/*
 * Runs Robolectric checks of the venue map shown by a VenueMapFragment, with the SDK synced
 * against the CmsRule server. mapFragment initialises the SDK and adds the fragment, showMap waits
 * until its VenueMap holds the venue's two floors, and showOsm then loads the server's osm/1.osm
 * into the map's VenueController and waits for it. Positioning tests start location updates, push
 * WiBeat scan frames straight into the map's RTLSManager through hear, read the markers back and
 * stop updates at the end. Routing tests ask the controller for a ground-floor route and compare
 * its points and length with distances from Location.distanceBetween.
 */
package com.quasavia.wibeat.sdk.rtls.map;

import android.app.Activity;
import android.location.Location;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.R;
import com.quasavia.wibeat.sdk.SdkTestSupport;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.rtls.RTLSManager;
import com.quasavia.wibeat.sdk.rtls.RTLSManagerTest;
import com.quasavia.wibeat.sdk.rtls.map.routing.Route;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Android decodes a floor image that is still being cached to null; Robolectric's legacy decoder throws
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VenueMapTest {

    /**
     * Gives each test the server through cms.server(): its JSON data, which some tests edit before
     * the SDK syncs, and its directory, which holds osm/1.osm.
     */
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void locationUpdatesMoveTheUserMarker() throws Exception {
        VenueMap map = showMap();
        List<WiBeat> wiBeats = RTLSManagerTest.wiBeats();
        map.startLocationUpdates();

        // the WiBeats of the hall, electronics and fashion, on the visible ground floor
        hear(map, wiBeats.subList(0, 3), 50.4503, 30.5005, 10000);
        // Three WiBeats heard at the distances of that point give a fix within a metre of it.
        assertTrue(meters(userMarker(map).getPosition(), new LatLng(50.4503, 30.5005)) < 1);

        // a step of 1.4 m east: the marker runs there
        hear(map, wiBeats.subList(0, 3), 50.4503, 30.50052, 20000);
        // Advances the main looper 400 ms so the marker's move to the new fix is done before its
        // position is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(meters(userMarker(map).getPosition(), new LatLng(50.4503, 30.50052)) < 1);
        map.stopLocationUpdates();
    }

    @Test
    public void highlightingAloneDimsTheWiBeatsNotHeard() throws Exception {
        VenueMap map = showMap();
        List<WiBeat> wiBeats = RTLSManagerTest.wiBeats();
        map.setDebugMode(VenueMap.HIGHLIGHT_USED_WI_BEATS);
        map.startLocationUpdates();

        // the hall's and electronics' WiBeats are heard, fashion's is not
        hear(map, wiBeats.subList(0, 2), 50.4503, 30.5005, 10000);
        List<Float> alphas = new ArrayList<>();
        for (Marker marker : map.getGoogleMap().getMarkers()) {
            if (marker.getIcon().getResourceId() == R.drawable.ic_wibeat_green) {
                alphas.add(marker.getAlpha());
            }
        }
        // The string relies on getMarkers giving the WiBeat markers in the order of wiBeats: the
        // two heard stay at alpha 1.0 and fashion's drops to 0.5.
        assertEquals("[1.0, 1.0, 0.5]", alphas.toString());
        map.stopLocationUpdates();
    }

    @Test
    public void routeBetweenRoomsGoesThroughTheirDoors() throws Exception {
        VenueController controller = showOsm();
        // Hall and electronics share a latitude and lie 0.0005° of longitude apart, each with its
        // door 0.000125° further north.
        LatLng hall = new LatLng(50.450125, 30.50025);
        LatLng hallDoor = new LatLng(50.45025, 30.50025);
        LatLng electronicsDoor = new LatLng(50.45025, 30.50075);
        LatLng electronics = new LatLng(50.450125, 30.50075);

        Route route = route(controller, hall, electronics);
        List<LatLng> path = route.getFloorsPath().get(0);
        assertEquals(hall, path.get(0));
        // indexOf gives -1 for a missing point, so a path without either door fails this check.
        assertTrue(path.indexOf(hallDoor) > 0 && path.indexOf(electronicsDoor) > path.indexOf(hallDoor));
        assertEquals(electronics, path.get(path.size() - 1));
        // About 13.9 m north to the hall door, 35.4 m east to the electronics door and 13.9 m
        // south again, roughly 63.2 m; a detour would break the 0.1 m tolerance.
        assertEquals(meters(hall, hallDoor) + meters(hallDoor, electronicsDoor) + meters(electronicsDoor, electronics),
                route.getDistance(), 0.1);
    }

    @Test
    public void routeInOneRoomIsStraightAndFromOutsideTheRoomsFails() throws Exception {
        VenueController controller = showOsm();
        LatLng from = new LatLng(50.45005, 30.50005);
        LatLng to = new LatLng(50.4502, 30.5004);

        Route route = route(controller, from, to);
        // Both points are in one room, so the path is just the two points.
        assertEquals(Arrays.asList(from, to), route.getFloorsPath().get(0));
        assertEquals(meters(from, to), route.getDistance(), 0.01);

        // north of the building
        assertNull(route(controller, new LatLng(50.4507, 30.5005), to));
    }

    @Test
    public void osmPlanWithoutFloorsOverTheCmsVenueShowsNoFloor() throws Exception {
        VenueController controller = showMap().getVenueController();
        // a level outline without nodes gives no floor
        String osm = "<osm><way id=\"101\"><tag k=\"indoor\" v=\"level\"/></way></osm>";
        controller.setOSM(new ByteArrayInputStream(osm.getBytes(StandardCharsets.UTF_8)));
        TestSupport.idleUntil(controller::isOSMSetted);
        // The OSM plan replaces the two floors the map had from the CMS, leaving none.
        assertEquals(0, controller.getCountOfFloors());
    }

    @Test
    public void osmPlanOverACmsVenueWithoutFloorsShowsItsFloors() throws Exception {
        // Removing the floors under the data's lock before the SDK is initialised makes the synced
        // venue floorless.
        synchronized (cms.server().getData()) {
            ((ObjectNode) cms.server().getData().get("venue")).remove("floors");
        }
        VenueMap[] map = new VenueMap[1];
        mapFragment().getVenueMapAsync(venueMap -> map[0] = venueMap);
        // showMap cannot be used here, as it waits for two floors; this waits for the map and the
        // synced venue instead.
        TestSupport.idleUntil(() -> map[0] != null && QuasaviaSDK.getVenueManager().getVenue() != null);
        shadowOf(getMainLooper()).idle();

        VenueController controller = map[0].getVenueController();
        controller.setOSM(new File(cms.server().getDirectory(), "osm/1.osm"));
        TestSupport.idleUntil(controller::isOSMSetted);
        assertEquals(2, controller.getCountOfFloors());
    }

    @Test
    public void everyCallerBeforeTheMapIsReadyGetsIt() throws Exception {
        VenueMapFragment fragment = mapFragment();
        VenueMap[] maps = new VenueMap[2];
        fragment.getVenueMapAsync(venueMap -> maps[0] = venueMap);
        fragment.getVenueMapAsync(venueMap -> maps[1] = venueMap);
        shadowOf(getMainLooper()).idle();

        assertNotNull(maps[0]);
        // Both requests were made before the looper ran, and each receives the same VenueMap.
        assertSame(maps[0], maps[1]);
    }

    /** A VenueMapFragment in an activity, with the SDK set up for the CMS stand-in's venue. */
    private static VenueMapFragment mapFragment() {
        QuasaviaSDK.initialize(RuntimeEnvironment.getApplication(), SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        VenueMapFragment fragment = new VenueMapFragment();
        // commitNow adds the fragment at once, so its map can be requested as soon as this
        // returns.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The map of a new VenueMapFragment, once it has the stand-in's two floors. */
    private VenueMap showMap() throws Exception {
        final VenueMap[] map = new VenueMap[1];
        mapFragment().getVenueMapAsync(venueMap -> map[0] = venueMap);
        // idleUntil keeps running the main looper until the map arrives and its controller holds
        // two floors.
        TestSupport.idleUntil(() -> map[0] != null && map[0].getVenueController().getCountOfFloors() == 2);
        return map[0];
    }

    /** The map's controller with the CMS stand-in's OSM plan. */
    private VenueController showOsm() throws Exception {
        VenueController controller = showMap().getVenueController();
        controller.setOSM(new File(cms.server().getDirectory(), "osm/1.osm"));
        TestSupport.idleUntil(controller::isOSMSetted);
        return controller;
    }

    /**
     * Frames of the WiBeats at their distances to the point, then one more after the update period,
     * to the map's positioning.
     */
    private static void hear(VenueMap map, List<WiBeat> wiBeats, double latitude, double longitude, long time) {
        // The map's private mRTLSManager is read by reflection, so frames reach the map's own
        // manager without any Bluetooth scan.
        RTLSManager manager = ReflectionHelpers.getField(map, "mRTLSManager");
        for (WiBeat wiBeat : wiBeats) {
            manager.onScanResult(RTLSManagerTest.frame(wiBeat, RTLSManagerTest.distance(wiBeat, latitude, longitude), time));
        }
        WiBeat last = wiBeats.get(0);
        // A second frame from the first WiBeat 1600 ms later ends the update period; an empty list
        // fails at get(0).
        manager.onScanResult(RTLSManagerTest.frame(last, RTLSManagerTest.distance(last, latitude, longitude), time + 1600));
    }

    private static Marker userMarker(VenueMap map) {
        Marker user = null;
        for (Marker marker : map.getGoogleMap().getMarkers()) {
            if (marker.getIcon().getResourceId() == R.drawable.location) {
                // Fails the test if a second marker has the user's icon; null is returned when
                // none has.
                assertNull(user);
                user = marker;
            }
        }
        return user;
    }

    /** The route the controller finds on the ground floor, or null when it fails. */
    private static Route route(VenueController controller, LatLng from, LatLng to) throws InterruptedException {
        // Holds either the Route or the string "fail", so the wait ends on any answer and a
        // failure maps to null.
        final Object[] result = new Object[1];
        controller.getRoute(0, from, 0, to, new VenueController.RouteGeneratorCallback() {
            @Override
            public void found(Route route) {
                result[0] = route;
            }

            @Override
            public void fail() {
                result[0] = "fail";
            }
        });
        TestSupport.idleUntil(() -> result[0] != null);
        return result[0] instanceof Route ? (Route) result[0] : null;
    }

    private static double meters(LatLng from, LatLng to) {
        float[] distance = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, distance);
        return distance[0];
    }
}
