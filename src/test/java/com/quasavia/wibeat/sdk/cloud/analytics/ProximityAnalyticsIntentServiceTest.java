package com.quasavia.wibeat.sdk.cloud.analytics;

import android.app.Application;
import android.content.Intent;

import com.quasavia.app.pilot.CmsRule;
import com.quasavia.stubs.cms.CmsServer;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.SdkTestSupport;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;
import com.quasavia.wibeat.sdk.database.dao.IProximityAnalyticsDAO;
import com.quasavia.wibeat.sdk.database.model.ProximityAnalytic;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProximityAnalyticsIntentServiceTest {
    @Rule
    public CmsRule cms = new CmsRule();

    @Test
    public void storedEventsArePostedAsCsvThenDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QuasaviaSDK.initialize(app, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        long now = System.currentTimeMillis();
        // Try-with-resources closes the database wrapper before the service opens its own.
        try (SQLiteDatabaseWrapper db = QuasaviaSDK.getDatabase()) {
            IProximityAnalyticsDAO dao = DAOFactory.createProximityAnalyticsDAO(db);
            // Each row holds the WiBeat id, the MAC address, the zones before and after, and a
            // timestamp. The two recent rows are 2 s and 1 s old, so the first one posted is the
            // older.
            dao.insert(new ProximityAnalytic(2, "C4:7A:1B:00:00:02", ProximityZone.FAR, ProximityZone.NEAR, now - 2000));
            // A change from NEAR to UNKNOWN is uploaded under the name "From Near to Far", as the
            // assertion below shows.
            dao.insert(new ProximityAnalytic(2, "C4:7A:1B:00:00:02", ProximityZone.NEAR, ProximityZone.UNKNOWN, now - 1000));
            // older than two days: pruned, never sent
            dao.insert(new ProximityAnalytic(1, "C4:7A:1B:00:00:01", ProximityZone.UNKNOWN, ProximityZone.FAR, now - 3 * 86400000L));
        }

        // Starts the service the way the SDK would. runStartedService then executes the queued
        // start, which Robolectric does not do by itself.
        app.startService(new Intent(app, ProximityAnalyticsIntentService.class));
        SdkTestSupport.runStartedService(ProximityAnalyticsIntentService.class);

        List<CmsServer.ProximityEvent> events = cms.server().getProximityEvents();
        assertEquals(2, events.size());
        assertEquals("csv", events.get(0).getFormat());
        assertEquals("C4:7A:1B:00:00:02", events.get(0).getMac());
        assertEquals(2, events.get(0).getWiBeatId());
        assertEquals("From Far to Near", events.get(0).getEvent());
        // The stored timestamp is sent unchanged.
        assertEquals(now - 2000, events.get(0).getTimestamp());
        assertEquals("From Near to Far", events.get(1).getEvent());
        try (SQLiteDatabaseWrapper db = QuasaviaSDK.getDatabase()) {
            // The table is empty after the run: both sent rows and the pruned row are gone.
            assertTrue(DAOFactory.createProximityAnalyticsDAO(db).fetchAll().isEmpty());
        }
    }
}
