/*
 * Rebuilds the CMSRule list from the local database on its own thread and delivers it through a
 * Handler. run loads every rule and every region, then groups the regions by rule ID into beacon
 * lists. It then builds one CMSRule per stored rule and posts either the list or the SQLite error
 * to the callback on the Handler's thread.
 */
package com.quasavia.wibeat.sdk.cloud;

import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;
import com.quasavia.wibeat.sdk.database.dao.IRegionDAO;
import com.quasavia.wibeat.sdk.database.dao.IRuleDAO;
import com.quasavia.wibeat.sdk.database.model.Region;
import com.quasavia.wibeat.sdk.database.model.Rule;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class RuleThread extends Thread {

    private final Handler mHandler;
    private final CacheCallback<List<CMSRule>> mCallback;

    public RuleThread(@NonNull Handler aHandler, @NonNull CacheCallback<List<CMSRule>> aCallback) {
        mHandler = aHandler;
        mCallback = aCallback;
    }

    @Override
    public void run() {
        List<CMSRule> rules = null;
        // try-with-resources closes the database wrapper whether the reads succeed or throw.
        try (SQLiteDatabaseWrapper database = QuasaviaSDK.getDatabase()) {
            IRuleDAO ruleDAO = DAOFactory.createRuleDAO(database);
            IRegionDAO regionDAO = DAOFactory.createRegionDAO(database);

            List<Rule> ruleList = ruleDAO.fetchAll();
            List<Region> regionList = regionDAO.fetchAll();

            HashMap<Integer, ArrayList<CMSRule.WiBeat>> powerMoteHashMap = new HashMap<>();
            HashMap<Integer, ProximityZone> zoneHashMap = new HashMap<>();
            // Only the first region seen for a rule sets its proximity zone; later regions of the
            // same rule add beacons but leave the zone unchanged.
            for (Region region : regionList) {
                ArrayList<CMSRule.WiBeat> tempWiBeatList = powerMoteHashMap.get(region.getRuleId());
                if (tempWiBeatList == null) {
                    tempWiBeatList = new ArrayList<>();
                    powerMoteHashMap.put(region.getRuleId(), tempWiBeatList);
                    zoneHashMap.put(region.getRuleId(), region.getProximityZone());
                }
                tempWiBeatList.add(new CMSRule.WiBeat(region.getMajor(), region.getMinor(), region.getUUID()));
            }

            rules = new ArrayList<>(ruleList.size());
            for (Rule rule : ruleList) {
                ArrayList<CMSRule.WiBeat> tempWiBeatList = powerMoteHashMap.get(rule.getId());
                // Stays null for a rule with no regions; such a rule also has no zone, so its
                // event falls back to ENTER_IMMEDIATE below.
                CMSRule.WiBeat[] wiBeats = null;
                if (tempWiBeatList != null) {
                    wiBeats = new CMSRule.WiBeat[tempWiBeatList.size()];
                    wiBeats = tempWiBeatList.toArray(wiBeats);
                }

                ProximityZone zone = zoneHashMap.get(rule.getId());
                CMSRule.Event event =
                        zone != null ? CMSRule.Event.event(rule.getEvent(), zone) : CMSRule.Event.ENTER_IMMEDIATE;

                CMSRule cmsRule = new CMSRule(rule.getChecksum(), event, rule.getDwellDuration(),
                        rule.getFrequency(), rule.getNotification(), rule.getOnceEveryPeriod(),
                        wiBeats, rule.getId(), rule.getType(), rule.getUrl(), rule.getCouponId(),
                        rule.getDisplayPolicy(), rule.getGenderPolicy(), rule.getMinAge(), rule.getMaxAge(),
                        rule.getScheduleDays(), rule.getScheduleTimeStart(), rule.getScheduleTimeEnd(),
                        rule.isUsed(), rule.isDisposable(), rule.getNotificationLong(), rule.getBarcode(), rule.getItemNumber(),
                        rule.getSticker(), rule.getPrice(), rule.getCategories());
                rules.add(cmsRule);
            }
        } catch (SQLiteException aEx) {
            // Returns early so the success result below is not posted as well; the callback gets
            // the exception with a null list.
            sendResult(null, aEx);
            return;
        }

        // An empty rule table still reaches onSuccessful, because the list is non-null even with
        // no entries.
        sendResult(rules, null);
    }

    /**
     * Posting runs the callback on the Handler's thread, not this worker thread. A null list
     * signals failure, so a success must pass a non-null list.
     */
    private void sendResult(final List<CMSRule> aRules, final Throwable aThrowable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aRules == null) {
                    mCallback.onFail(aThrowable);
                } else {
                    mCallback.onSuccessful(aRules);
                }
            }
        });
    }
}
