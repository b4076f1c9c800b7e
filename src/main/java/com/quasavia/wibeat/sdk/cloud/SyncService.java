/*
 * Fetches the rule contents from the CMS and caches them locally. This runs only when a network is
 * connected or connecting and at least 60 seconds have passed since the last successful sync.
 * Regions and rules are written to the database inside one transaction. The notification settings
 * then go to shared preferences, and SYNC_SUCCESSFUL_EVENT is broadcast locally. IntentService
 * runs onHandleIntent on a worker thread, one intent at a time, and the sync timestamp is static,
 * so the rate limit spans every instance of the service within the process.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.model.APIError;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.Contents;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;
import com.quasavia.wibeat.sdk.database.dao.IRegionDAO;
import com.quasavia.wibeat.sdk.database.dao.IRuleDAO;
import com.quasavia.wibeat.sdk.database.model.Region;
import com.quasavia.wibeat.sdk.database.model.Rule;
import com.quasavia.wibeat.sdk.utils.ErrorUtils;
import com.quasavia.wibeat.sdk.utils.Log;
import com.quasavia.wibeat.sdk.utils.SharedPreferenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Response;

public class SyncService extends IntentService {
    private static final String TAG = SyncService.class.getSimpleName();

    public static final String SYNC_SUCCESSFUL_EVENT = "sync_successful_event";

    /**
     * Time in milliseconds of the last successful sync. It is static because the service may be
     * destroyed between intents, and volatile because it is written on the worker thread. It
     * starts at 0, so the first sync in a process always passes the 60-second check.
     */
    private static volatile long sLastSyncTimestamp;

    public SyncService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Example: last success at 100000 ms and an intent at 150000 ms gives 50000 < 60000, so
        // the intent is dropped without logging. Failed syncs never update the timestamp, so a
        // retry is allowed at once.
        if (isConnectedToInternet() && System.currentTimeMillis() - sLastSyncTimestamp >= 60000) {
            CmsClient client = new CmsClient(getApplicationContext());
            Response<Contents> response;
            try {
                response = client.getContents();
            } catch (IOException e) {
                Log.d(TAG, e.toString());
                QuasaviaSDK.getLogger().error("Rule sync error:" + e);
                return;
            }
            if (response == null) {
                Log.d(TAG, "Error: Can`t get content");
                QuasaviaSDK.getLogger().error("Rule sync error: Null response");
            } else if (response.isSuccessful()) {
                // The broadcast and the timestamp update happen only when saveToCache returns
                // true. A false result leaves the last successful timestamp unchanged.
                if (saveToCache(response.body())) {
                    Intent localIntent = new Intent(SYNC_SUCCESSFUL_EVENT);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    QuasaviaSDK.getLogger().info("Sync of rules was successful");
                    QuasaviaSDK.getLogger().config("New rules:" + response.body().shortDescription());
                    sLastSyncTimestamp = System.currentTimeMillis();
                }
            } else {
                APIError error = ErrorUtils.parseError(response);
                Log.d(TAG, "Error: " + error);
                QuasaviaSDK.getLogger().error("Rule sync error:" + error);
            }
        }
    }

    /**
     * Returns false for null contents or when either database step fails. An early return skips
     * setTransactionSuccessful, so endTransaction closes a transaction that was never marked
     * successful. Regions are written before rules, in the same transaction. Preferences are
     * written only after both database steps succeed, and the result is that of the synchronous
     * commit.
     */
    private boolean saveToCache(Contents contents) {
        if (contents != null) {
            // Try-with-resources closes the wrapper after endTransaction has run. The outer
            // finally logs "DB updated" even when a step failed and false is returned.
            try (SQLiteDatabaseWrapper database = QuasaviaSDK.getDatabase()) {
                database.beginTransaction();
                try {
                    if (!saveRegionsToDB(contents.getRules(), database)) {
                        QuasaviaSDK.getLogger().error("Can't save regions to DB");
                        return false;
                    }
                    if (!saveRulesToDB(contents.getRules(), database)) {
                        QuasaviaSDK.getLogger().error("Can't save rules to DB");
                        return false;
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } finally {
                Log.d(TAG, "DB updated");
            }
            SharedPreferences pref = SharedPreferenceUtils.getSharedPreferences(this);
            return pref.edit()
                    .putInt(SharedPreferenceUtils.MAX_NOTIFICATION_PER_DAY_KEY, contents.getMaxNotificationsPerDay())
                    .putInt(SharedPreferenceUtils.UTC_OFFSET_KEY, contents.getUtcOffset())
                    .putFloat(SharedPreferenceUtils.IMMEDIATE_ZONE_DISTANCE_KEY, contents.getImmediateZoneDistance())
                    .putFloat(SharedPreferenceUtils.NEAR_ZONE_DISTANCE_KEY, contents.getNearZoneDistance())
                    .commit();
        }
        return false;
    }

    /**
     * Builds one Region per WiBeat of each rule whose display policy is not IN_OFFER_LIST, then
     * replaces the stored regions with this list. Ids run from 0 across the whole list: rule A
     * with two WiBeats and rule B with one get ids 0, 1 and 2.
     */
    private boolean saveRegionsToDB(List<CMSRule> cmsRuleList, SQLiteDatabaseWrapper database) {
        IRegionDAO regionDAO = DAOFactory.createRegionDAO(database);

        List<Region> regionList = new ArrayList<>(cmsRuleList.size());
        int id = 0;
        for (CMSRule r : cmsRuleList) {
            //skip rules shown only in the offer list
            if (r.getDisplayPolicy() == CMSRule.DisplayPolicies.IN_OFFER_LIST) continue;

            for (CMSRule.WiBeat wb : r.getWiBeats()) {
                regionList.add(new Region(id++, r.getRule(), wb.getMajor(), wb.getMinor(), wb.getUUID(), r.getEvent().getProximityZone()));
            }
        }
        return regionDAO.replaceAll(regionList);
    }

    /**
     * Makes the stored rules match the new list, using Rule equality for contains and indexOf.
     * Stored rules missing from the new list are deleted, matching rules are rewritten only when
     * their checksum differs, and unmatched new rules are inserted. The first failing DAO call
     * returns false, and the caller then leaves the transaction unmarked.
     */
    private boolean saveRulesToDB(List<CMSRule> cmsRules, SQLiteDatabaseWrapper database) {
        List<Rule> newRuleList = new ArrayList<>(cmsRules.size());
        for (CMSRule cmsRule : cmsRules) {
            newRuleList.add(new Rule(cmsRule));
        }
        IRuleDAO ruleDAO = DAOFactory.createRuleDAO(database);
        List<Rule> oldRuleList = ruleDAO.fetchAll();
        for (Rule oldRule : oldRuleList) {
            if (!newRuleList.contains(oldRule)) {
                if (!ruleDAO.delete(oldRule)) {
                    return false;
                }
            }
        }
        for (Rule newRule : newRuleList) {
            int index = oldRuleList.indexOf(newRule);
            if (index != -1) {
                Rule oldRule = oldRuleList.get(index);
                // Equality can match two rules whose content differs, so the checksum decides
                // whether a rewrite is needed. An equal checksum means no write at all.
                if (!newRule.getChecksum().equals(oldRule.getChecksum())) {
                    if (!ruleDAO.update(newRule)) {
                        return false;
                    }
                }
            } else {
                // An insert result of -1 is treated as failure.
                if (ruleDAO.insert(newRule) == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A network that is only connecting counts as connected, so the request can still fail with an
     * IOException, which onHandleIntent catches and logs.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
