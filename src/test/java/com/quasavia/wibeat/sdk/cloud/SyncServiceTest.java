/*
 * Runs SyncService the way Android would after QuasaviaSDK.runRuleSynchronization and reads back
 * what it stored, through the client's rule cache or the rule DAO. setUp initializes the SDK and
 * collects the success broadcasts, which sync uses to tell that a run has finished. The tests
 * cover the stored rules and events, the minute that must pass between two syncs, the replacement
 * of edited and removed rules, and a rule stored without an event.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.app.Application;
import android.content.Intent;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quasavia.app.pilot.CmsRule;
import com.quasavia.app.pilot.TestSupport;
import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.SdkTestSupport;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    @Rule
    public CmsRule cms = new CmsRule();

    private Application mApp;
    /**
     * Grows by one for each successful sync; the receiver is registered in setUp, after
     * initialize.
     */
    private List<Intent> mSynced;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        QuasaviaSDK.initialize(mApp, SdkTestSupport.CLIENT_ID, SdkTestSupport.CLIENT_SECRET);
        mSynced = SdkTestSupport.receiveLocal(SyncService.SYNC_SUCCESSFUL_EVENT);
    }

    @Test
    public void syncStoresRulesAndRegionsThatTheCacheReadsBack() throws Exception {
        sync();

        Map<Integer, CMSRule> rules = readRulesCache();
        // no gender or age set: every rule but 12 (for women of 18-45)
        assertEquals(4, rules.size());
        assertEquals("10% off headphones", rules.get(11).getNotification());
        assertEquals(CMSRule.Event.ENTER_NEAR, rules.get(11).getEvent());
        // Rule 15 is tied to two WiBeats and fires on EXIT_FAR.
        assertEquals(2, rules.get(15).getWiBeats().length);
        assertEquals(CMSRule.Event.EXIT_FAR, rules.get(15).getEvent());
        // shown in the offer list only: no region to monitor
        assertNull(rules.get(13).getWiBeats());
    }

    @Test
    public void laterSyncWaitsAMinuteThenReplacesChangedAndRemovedRules() throws Exception {
        sync();
        // The edits are made while holding the data object's monitor, so they apply as one step
        // for any code that synchronizes on the same object.
        synchronized (cms.server().getData()) {
            ArrayNode rules = (ArrayNode) cms.server().getData().get("rules");
            ((ObjectNode) rules.get(0)).put("notification", "20% off headphones");
            // Index 2 holds rule 13, which the later sync drops.
            rules.remove(2);
        }

        QuasaviaSDK.runRuleSynchronization(mApp);
        SdkTestSupport.runStartedService(SyncService.class);
        shadowOf(getMainLooper()).idle();
        // The second run, started within a minute of the first, sends no success broadcast and
        // leaves the cache at four rules.
        assertEquals(1, mSynced.size());
        assertEquals(4, readRulesCache().size());

        // Moving the last sync time back by 60000 ms lets the next run go ahead.
        ReflectionHelpers.setStaticField(SyncService.class, "sLastSyncTimestamp", System.currentTimeMillis() - 60000);
        sync();
        Map<Integer, CMSRule> rules = readRulesCache();
        // Rule 13 is gone and rule 11 has the edited text, leaving three rules.
        assertEquals(3, rules.size());
        assertFalse(rules.containsKey(13));
        assertEquals("20% off headphones", rules.get(11).getNotification());
    }

    @Test
    public void ruleWithoutEventIsReadBackWithoutOne() throws Exception {
        synchronized (cms.server().getData()) {
            // rule 13, shown in the offer list only
            ((ObjectNode) cms.server().getData().get("rules").get(2)).putNull("event");
        }
        sync();

        // try-with-resources closes the database wrapper after the read.
        try (SQLiteDatabaseWrapper db = QuasaviaSDK.getDatabase()) {
            assertNull(DAOFactory.createRuleDAO(db).fetchById(13).getEvent());
        }
    }

    private void sync() throws InterruptedException {
        // The count taken before the run makes the wait end on this run's broadcast, not an
        // earlier one.
        int count = mSynced.size();
        QuasaviaSDK.runRuleSynchronization(mApp);
        SdkTestSupport.runStartedService(SyncService.class);
        TestSupport.idleUntil(() -> mSynced.size() > count);
    }

    private Map<Integer, CMSRule> readRulesCache() throws InterruptedException {
        final List<List<CMSRule>> result = new CopyOnWriteArrayList<>();
        // The cache is read asynchronously; a failure ends the test through an AssertionError.
        CmsClientFactory.createApplicationCmsClient(mApp).getRulesCache(new CacheCallback<List<CMSRule>>() {
            @Override
            public void onSuccessful(List<CMSRule> rules) {
                result.add(rules);
            }

            @Override
            public void onFail(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        TestSupport.idleUntil(() -> !result.isEmpty());
        Map<Integer, CMSRule> rules = new HashMap<>();
        for (CMSRule rule : result.get(0)) {
            // Rules are keyed by id; a repeated id would overwrite the earlier rule.
            rules.put(rule.getRule(), rule);
        }
        return rules;
    }
}
