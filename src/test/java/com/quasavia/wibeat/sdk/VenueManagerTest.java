/*
 * Runs the SDK's venue synchronization against the stub CMS and waits for its local broadcasts.
 * After a successful sync, the venue and WiBeats are checked both in memory and after the SDK is
 * initialized again. When the server is unreachable, both parts are instead broadcast as errors
 * that carry an IOException.
 */
package com.quasavia.wibeat.sdk;

import android.app.Application;
import android.content.Intent;

import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.wibeat.sdk.cloud.model.Venue;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VenueManagerTest {
    @Rule
    public CmsRule cms = new CmsRule();

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Each test starts from an SDK initialized with the stub's valid client credentials.
        QuasaviaSDK.initialize(mApp, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
    }

    @Test
    public void syncStoresVenueAndWiBeatsThatOutliveTheProcess() throws Exception {
        // The filter covers both actions; one venue broadcast and one WiBeat broadcast add up to
        // two.
        List<Intent> updates = SdkTestSupport.receiveLocal(VenueManager.VENUE_UPDATED_ACTION, VenueManager.WI_BEATS_UPDATED_ACTION);

        // Returns true when a synchronization has started; the results arrive later as broadcasts.
        assertTrue(QuasaviaSDK.getVenueManager().runSynchronization());
        TestSupport.idleUntil(() -> updates.size() == 2);

        assertVenueAndWiBeats(QuasaviaSDK.getVenueManager());
        // A new process reads them back from the file and the database
        QuasaviaSDK.initialize(mApp, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        assertVenueAndWiBeats(QuasaviaSDK.getVenueManager());
    }

    @Test
    public void unreachableServerIsBroadcastAsErrors() throws Exception {
        cms.server().stop();
        // Registered after the server stops but before the sync, so both error broadcasts are
        // caught.
        List<Intent> errors = SdkTestSupport.receiveLocal(VenueManager.VENUE_UPDATE_ERROR, VenueManager.WI_BEATS_UPDATE_ERROR);

        assertTrue(QuasaviaSDK.getVenueManager().runSynchronization());
        TestSupport.idleUntil(() -> errors.size() == 2);

        for (Intent error : errors) {
            // Each error broadcast carries the request's failure under UPDATE_ERROR_KEY.
            assertTrue(error.getSerializableExtra(VenueManager.UPDATE_ERROR_KEY) instanceof java.io.IOException);
        }
        // Both requests have ended, so a new synchronization can start
        assertTrue(QuasaviaSDK.getVenueManager().runSynchronization());
    }

    /**
     * Checks the stub's fixture: two floors, the ground floor with three zones and one passage,
     * and four WiBeats, the fourth in the cafe on floor 102.
     */
    private static void assertVenueAndWiBeats(VenueManager manager) {
        Venue venue = manager.getVenue();
        assertEquals(2, venue.getFloors().size());
        assertEquals("Ground floor", venue.getFloors().get(0).getName());
        assertEquals(3, venue.getFloors().get(0).getZones().size());
        assertEquals(1, venue.getFloors().get(0).getPassages().size());
        List<WiBeat> wiBeats = manager.getWiBeatList();
        assertEquals(4, wiBeats.size());
        WiBeat cafe = wiBeats.get(3);
        assertEquals("C4:7A:1B:00:00:04", cafe.getMac());
        assertEquals(102, cafe.getFloorId());
        // Coordinates are doubles, so they are compared within 1e-9.
        assertEquals(50.45048, cafe.getCoordinates().getLatitude(), 1e-9);
    }
}
