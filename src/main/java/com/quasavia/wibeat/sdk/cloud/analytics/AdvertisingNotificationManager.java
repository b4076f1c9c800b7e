/*
 * Shows CMS rule notifications when the beacon scanner reports entering, leaving or dwelling in a
 * rule's region, and records WiBeat proximity-zone changes as analytics rows. The constructor
 * loads cached regions from the database, starts a BackgroundScanManager, and registers for local
 * broadcasts and activity lifecycle callbacks. onBind and onUnbind open and close the database and
 * DAOs that getRule, saveDeliveryStatistic and onChangeZone depend on. showRule checks each rule
 * for prior use, visibility, schedule, daily cap and frequency. It then posts the notification,
 * reports delivery, stores statistics and updates counters. After release, the scan, monitoring,
 * synchronization and analytics methods throw IllegalStateException.
 */
package com.quasavia.wibeat.sdk.cloud.analytics;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.VenueManager;
import com.quasavia.wibeat.sdk.cloud.CmsClientFactory;
import com.quasavia.wibeat.sdk.cloud.SDKCmsClient;
import com.quasavia.wibeat.sdk.cloud.SyncService;
import com.quasavia.wibeat.sdk.cloud.model.APIError;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;
import com.quasavia.wibeat.sdk.database.dao.DAOFactory;
import com.quasavia.wibeat.sdk.database.dao.IDeliveryStatisticDAO;
import com.quasavia.wibeat.sdk.database.dao.IProximityAnalyticsDAO;
import com.quasavia.wibeat.sdk.database.dao.IRegionDAO;
import com.quasavia.wibeat.sdk.database.dao.IRuleDAO;
import com.quasavia.wibeat.sdk.database.model.ProximityAnalytic;
import com.quasavia.wibeat.sdk.database.model.Rule;
import com.quasavia.wibeat.sdk.database.model.RuleStatistic;
import com.quasavia.wibeat.sdk.monitoring.BackgroundScanManager;
import com.quasavia.wibeat.sdk.monitoring.CancelableRunnable;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;
import com.quasavia.wibeat.sdk.monitoring.listeners.BackgroundScanServiceConsumer;
import com.quasavia.wibeat.sdk.monitoring.listeners.MonitoringListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.WiBeatMonitoringListener;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;
import com.quasavia.wibeat.sdk.utils.ErrorUtils;
import com.quasavia.wibeat.sdk.utils.ISO8601DurationUtils;
import com.quasavia.wibeat.sdk.utils.Log;
import com.quasavia.wibeat.sdk.utils.RuleUtils;
import com.quasavia.wibeat.sdk.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The class is used to display notifications with CMS rules when the user query.
 */
public class AdvertisingNotificationManager extends BroadcastReceiver implements BackgroundScanServiceConsumer, MonitoringListener, WiBeatMonitoringListener {

    /**
     * Local broadcast action whose only effect in onReceive is clearing the rule cache, so the
     * next getRule call re-reads rules from the database.
     */
    public static final String USAGE_NOTIFICATION_EVENT = "usage_notification_event";
    /**
     * Action of the delete intent attached to notifications below API 23; the context-registered
     * receiver then drops that notification id from mVisibleNotificationsList.
     */
    public static final String DELETE_NOTIFICATION_EVENT = "delete_notification_event";
    public static final String RELEASE_MSG = "this manager is released";
    /**
     * Extra key under which the CMSRule is placed in both the caller's content intent and the
     * broadcast intent for ContentAnalyticBroadcastReceiver.
     */
    public static final String RULE_KEY = "cms_rule";
    /**
     * Extra key that wraps the caller's content intent inside the broadcast intent sent when a
     * notification is tapped.
     */
    static final String INTENT_KEY = "INTENT_KEY";
    /**
     * Extra key carrying the rule id, which is also the notification id, in the delete intent.
     */
    public static final String NOTIFICATION_ID_KEY = "notification_id";

    private static final String TAG = AdvertisingNotificationManager.class.getSimpleName();

    /**
     * Beacon UUID of the general region that initBackgroundManager registers under
     * GENERAL_REGION_ID.
     */
    private static final UUID POWER_MOTE_UUID = UUID.fromString("85a99e33-bbbe-4763-a66b-4d3a3edec09b");

    /**
     * Id of the general region; entering it triggers rule synchronization instead of a
     * notification. Every other region id is a rule id, because getRegionsCache builds regions
     * from rule ids.
     */
    private static final int GENERAL_REGION_ID = -1;



    /**
     * Rule regions currently registered with the scan manager, one per rule id; the general region
     * is added separately and is not in this list.
     */
    private ArrayList<Region> mMonitoredRegions;

    /**
     * WiBeats last handed to the scan manager; may be null when the venue manager has no list.
     */
    private List<WiBeat> mMonitoredWiBeats;

    private IDeliveryStatisticDAO mDeliveryStatisticDAO;

    /**
     * Daily notification cap read from preferences: 0 (also the default) disables notifications, a
     * negative value means no cap, and a positive value is enforced in checkRestrictions.
     */
    private int mMaxNotificationPerDay;
    /**
     * Server UTC offset in minutes; when it is not stored, it defaults to the device's current
     * offset, which makes the difference zero.
     */
    private int mUTCOffset;
    /**
     * Device offset minus server offset in minutes, passed to the schedule check so rule times are
     * compared in server time.
     */
    private int mServerUTCOffsetDiff;
    /**
     * Starts false; changed only through setProximityAnalyticsEnabled, which also starts or stops
     * the upload alarm.
     */
    private boolean mProximityAnalyticsEnabled;

    private BackgroundScanManager mBackgroundManager;
    /**
     * One builder is reused for every notification, so settings applied in showNotification carry
     * over to later notifications.
     */
    private Notification.Builder mNotificationBuilder;

    private Context mContext;
    /**
     * Created in the constructor on the calling thread's Looper; runs the delayed dwell runnables
     * on that thread.
     */
    private Handler mHandler;

    /**
     * Caller's intent, mutated for each notification with the latest rule extra and
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Intent mContentIntent;
    private AdvertisingNotificationManagerListener mManagerListener;

    /**
     * The database and the three DAOs below are set in onBind and cleared in onUnbind; code that
     * uses the DAOs checks them for null first.
     */
    private SQLiteDatabaseWrapper mDatabaseWrapper;
    private IRuleDAO mRuleDAO;
    private IProximityAnalyticsDAO mProximityAnalyticsDAO;

    /**
     * Volatile so a release on one thread is seen by the guard checks in the public methods on
     * another.
     */
    private volatile boolean mReleased;

    /**
     * Lazy rule cache keyed by rule id, built by getRule; set to null on sync success or a usage
     * event to force a reload.
     */
    private SparseArray<Rule> mRuleArray;
    private SharedPreferences mSharedPreferences;
    private SDKCmsClient mClient;

    /**
     * Only used below API 23, where getActiveNotifications is unavailable: ids of posted
     * notifications that have not yet been dismissed.
     */
    private LinkedList<Integer> mVisibleNotificationsList;
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    /**
     * Pending dwell timers per rule; an entry is removed when its timer fires, when the user
     * leaves the region, or, for the whole map, on release.
     */
    private HashMap<Rule, CancelableRunnable> mDwellRunnableMap = new HashMap<>();

    /**
     * Callbacks to the SDK user: onError receives forwarded scan errors, and onRuleDetected
     * receives each rule after its notification has been posted.
     */
    public interface AdvertisingNotificationManagerListener {
        void onError(ScanError error);

        void onRuleDetected(CMSRule rule);
    }

    /**
     * Constructor
     *
     * @param context Instance of the Context
     * @param contentIntent Instance of the Intent to process content.
     * @param notificationBuilder Instance of the NotificationBuilder with user additional features
     * @param listener Instance of the AdvertisingNotificationManagerListener listening for any errors and new rules.
     */
    public AdvertisingNotificationManager(Context context, Intent contentIntent, Notification.Builder notificationBuilder, AdvertisingNotificationManagerListener listener) {
        // All four arguments are checked before any state is created, so a null argument fails
        // with NullPointerException and registers nothing.
        if (context == null) {
            throw new NullPointerException("Context can`t be null");
        }
        if (contentIntent == null) {
            throw new NullPointerException("contentIntent can`t be null");
        }
        if (notificationBuilder == null) {
            throw new NullPointerException("notificationBuilder can`t be null");
        }
        if (listener == null) {
            throw new NullPointerException("Listener can`t be null");
        }
        // The application context is stored so no Activity is retained;
        // subscribeToActivityLifecycle also casts it to Application.
        mContext = context.getApplicationContext();
        mContentIntent = contentIntent;
        mNotificationBuilder = notificationBuilder;
        mManagerListener = listener;
        mSharedPreferences = SharedPreferenceUtils.getSharedPreferences(context);
        // Must follow the assignment of mSharedPreferences, because initBackgroundManager calls
        // readAdditionalInfo, which reads preferences.
        initBackgroundManager();
        mClient = CmsClientFactory.createSDKCmsClient(context);
        mHandler = new Handler();
        // The same receiver instance is registered for three actions, and onReceive dispatches on
        // the action string.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.registerReceiver(this, new IntentFilter(SyncService.SYNC_SUCCESSFUL_EVENT));
        localBroadcastManager.registerReceiver(this, new IntentFilter(USAGE_NOTIFICATION_EVENT));
        localBroadcastManager.registerReceiver(this, new IntentFilter(VenueManager.WI_BEATS_UPDATED_ACTION));
        subscribeToActivityLifecycle();
        // Below API 23, the delete PendingIntent sends an ordinary broadcast, so it needs a
        // context receiver instead of LocalBroadcastManager; release unregisters it under the same
        // version check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mVisibleNotificationsList = new LinkedList<>();
            mContext.registerReceiver(this, new IntentFilter(DELETE_NOTIFICATION_EVENT));
        }
    }

    /**
     * The general region triggers synchronization. Any other region is looked up as a rule: ENTER
     * rules are shown immediately, DWELL rules after their dwell duration, and other events are
     * ignored here. For example, a dwell duration of 30 posts the runnable with a delay of 30000
     * ms.
     */
    @Override
    public void onEnterRegion(Region region, BaseFrame frame) {
        Log.d(TAG, "onEnterRegion:" + region);
        if (region.getRegionId() == GENERAL_REGION_ID) {
            QuasaviaSDK.runRuleSynchronization(mContext);
        } else {
            final Rule rule = getRule(region.getRegionId());
            if (rule != null) {
                switch (rule.getEvent()) {
                    case ENTER:
                        showRule(rule, region);
                        break;
                    case DWELL:
                        final Region finalRegion = region;
                        // The runnable removes its own map entry before showing the rule, so the
                        // map holds only timers that are still pending.
                        CancelableRunnable runnable = new CancelableRunnable() {
                            @Override
                            public void cancelableRun() {
                               Log.d(TAG, "Dwell: "+rule);
                                mDwellRunnableMap.remove(rule);
                                showRule(rule, finalRegion);
                            }
                        };
                        mDwellRunnableMap.put(rule, runnable);
                        mHandler.postDelayed(runnable, rule.getDwellDuration() * 1000);
                }
            }
        }
    }

    /**
     * On leaving a rule region, a pending DWELL timer is cancelled, so a dwell rule shows only if
     * the user stays for the full duration. EXIT rules are shown now. ENTER rules and the general
     * region are ignored.
     */
    @Override
    public void onExitRegion(Region region, BaseFrame frame) {
        Log.d(TAG, "onExitRegion:" + region);
        if (region.getRegionId() != GENERAL_REGION_ID) {
            Rule rule = getRule(region.getRegionId());
            if (rule != null) {
                switch (rule.getEvent()) {
                    case DWELL:
                        CancelableRunnable runnable = mDwellRunnableMap.get(rule);
                        if (runnable != null) {
                            runnable.cancel();
                            mDwellRunnableMap.remove(rule);
                        }
                        break;
                    case EXIT:
                        showRule(rule, region);
                        break;
                }
            }
        }
    }

    /**
     * Stores each step of a zone change as its own row. For example, if getRange returns [A, B,
     * C], two rows are written: A to B and B to C. Nothing is recorded while the DAO is unbound or
     * when the range has fewer than two zones.
     */
    @Override
    public void onChangeZone(WiBeat wiBeat, ProximityZone oldZone, ProximityZone newZone, long timestamp) {
        Log.d(TAG, wiBeat.getMac() + " Zone: " + oldZone + "->" + newZone);
        QuasaviaSDK.getLogger().info(wiBeat.getMac() + ":" + oldZone + "->" + newZone);
        if (mProximityAnalyticsDAO != null) {
            ProximityZone[] range = ProximityZone.getRange(oldZone, newZone);
            if (range.length >= 2) {
                // The rows for one change are written in a single transaction, so they commit
                // together.
                mDatabaseWrapper.beginTransaction();
                for (int i = 1; i < range.length; i++) {
                    ProximityAnalytic proximityAnalytic = new ProximityAnalytic(
                            wiBeat.getUId(),
                            wiBeat.getMac(),
                            range[i - 1],
                            range[i],
                            timestamp
                    );
                    mProximityAnalyticsDAO.insert(proximityAnalytic);
                }
                mDatabaseWrapper.setTransactionSuccessful();
                mDatabaseWrapper.endTransaction();
            }
        }
    }

    /**
     * These four BackgroundScanServiceConsumer methods delegate to the application context so the
     * scan manager can start and bind its service.
     */
    @Override
    public ComponentName startService(Intent service) {
        return mContext.startService(service);
    }

    @Override
    public boolean stopService(Intent service) {
        return mContext.stopService(service);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return mContext.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        mContext.unbindService(conn);
    }

    /**
     * Forwards scan errors to the listener; the listener is null after release, which the check
     * covers.
     */
    @Override
    public void onError(ScanError error) {
        if (mManagerListener != null) {
            mManagerListener.onError(error);
        }
    }

    /**
     * Runs when the scan service is bound: opens the database and creates the DAOs. A SQLException
     * is only logged, so any field not yet assigned stays null and its users skip their work.
     */
    @Override
    public void onBind() {
        try {
            Log.d(TAG, "On bind service");
            mDatabaseWrapper = QuasaviaSDK.getDatabase();
            mRuleDAO = DAOFactory.createRuleDAO(mDatabaseWrapper);
            mDeliveryStatisticDAO = DAOFactory.createDeliveryStatisticDAO(mDatabaseWrapper);
            mProximityAnalyticsDAO = DAOFactory.createProximityAnalyticsDAO(mDatabaseWrapper);

        } catch (SQLException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Closes the database opened in onBind and clears the DAOs. After this, getRule can still
     * serve an existing cache but cannot build a new one.
     */
    @Override
    public void onUnbind() {
        Log.d(TAG, "On unbind service");
        mRuleDAO = null;
        mDeliveryStatisticDAO = null;
        mProximityAnalyticsDAO = null;
        mDatabaseWrapper.close();
        mDatabaseWrapper = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After a successful sync, the rule cache is dropped, preferences are re-read and the
        // region lists are compared. A region is removed if it no longer exists or any field
        // changed, and added if it is new or changed. For example, old {1, 2} and new {2', 3},
        // where 2' differs from 2, removes 1 and 2 and adds 2' and 3.
        if (SyncService.SYNC_SUCCESSFUL_EVENT.equals(intent.getAction())) {
            mRuleArray = null;
            readAdditionalInfo();
            ArrayList<Region> newRegion = getRegionsCache();
            ArrayList<Region> regionsToRemove = new ArrayList<>();
            for (Region region : mMonitoredRegions) {
                // indexOf matches regions by equals, and equalsWithAllFields then detects regions
                // that match but have changed contents.
                int index = newRegion.indexOf(region);
                if (index == -1 || !region.equalsWithAllFields(newRegion.get(index))) {
                    regionsToRemove.add(region);
                }
            }
            ArrayList<Region> regionsToAdd = new ArrayList<>();
            for (Region region : newRegion) {
                int index = mMonitoredRegions.indexOf(region);
                if (index == -1 || !region.equalsWithAllFields(mMonitoredRegions.get(index))) {
                    regionsToAdd.add(region);
                }
            }
            mBackgroundManager.removeMonitoringRegion(regionsToRemove);
            mBackgroundManager.addMonitoringRegion(regionsToAdd);
            // The general region was never in mMonitoredRegions, so this comparison does not
            // remove it.
            mMonitoredRegions = newRegion;
            QuasaviaSDK.getLogger().config("Start monitoring " + mMonitoredRegions.size() + " rules from network");
        } else if (DELETE_NOTIFICATION_EVENT.equals(intent.getAction())) {
            // A missing extra yields -1; removeFirstOccurrence drops one entry for that id.
            mVisibleNotificationsList.removeFirstOccurrence(intent.getIntExtra(NOTIFICATION_ID_KEY, -1));
        } else if (USAGE_NOTIFICATION_EVENT.equals(intent.getAction())) {
            mRuleArray = null;
        } else if (VenueManager.WI_BEATS_UPDATED_ACTION.equals(intent.getAction())) {
            // Any WiBeat missing from the new list is removed. If either list is null, the whole
            // old list is removed. The full new list is then added, including WiBeats that were
            // already monitored. This branch does not check mProximityAnalyticsEnabled.
            List<WiBeat> wiBeats = QuasaviaSDK.getVenueManager().getWiBeatList();
            List<WiBeat> removeWiBeats = new ArrayList<>();
            if (wiBeats != null && mMonitoredWiBeats != null) {
                for (WiBeat wiBeat : mMonitoredWiBeats) {
                    if (!wiBeats.contains(wiBeat)) {
                        removeWiBeats.add(wiBeat);
                    }
                }
            } else {
                removeWiBeats = mMonitoredWiBeats;
            }

            if (removeWiBeats != null) {
                mBackgroundManager.removeMonitoringWiBeat(removeWiBeats);
            }

            if (wiBeats != null) {
                mBackgroundManager.addMonitoringWiBeat(wiBeats);
                QuasaviaSDK.getLogger().config("Start monitoring " + wiBeats.size() + " WiBeats from network");
            }
            mMonitoredWiBeats = wiBeats;
        }
    }

    /**
     * Starts scanning.
     */
    public void startScan() {
        // Each public control method begins with this guard, because release nulls
        // mBackgroundManager.
        if (mReleased) {
            throw new IllegalStateException(RELEASE_MSG);
        }
        mBackgroundManager.startScan();
    }

    /**
     * Stops scanning.
     */
    public void stopScan() {
        if (mReleased) {
            throw new IllegalStateException(RELEASE_MSG);
        }
        mBackgroundManager.stopScan();
    }

    /**
     * Stops regions monitoring.
     */
    @SuppressWarnings("unused")
    public void stopMonitoring() {
        if (mReleased) {
            throw new IllegalStateException(RELEASE_MSG);
        }
        // Removes only the rule regions; the general region stays registered.
        mBackgroundManager.removeMonitoringRegion(mMonitoredRegions);
    }

    /**
     * Starts regions monitoring.
     */
    @SuppressWarnings("unused")
    public void startMonitoring() {
        if (mReleased) {
            throw new IllegalStateException(RELEASE_MSG);
        }
        mBackgroundManager.addMonitoringRegion(mMonitoredRegions);
    }

    /**
     * Makes a request to the CMS for actual rules. The synchronization of local rules will be done in background.
     */
    public void startRuleSynchronization() {
        if (mReleased) {
            throw new IllegalStateException(RELEASE_MSG);
        }
        QuasaviaSDK.runRuleSynchronization(mContext);
    }

    /**
     * Enables or disables WiBeats proximity analytics
     */
    public void setProximityAnalyticsEnabled(boolean enabled) {
        if (mReleased) {
            throw new IllegalStateException(RELEASE_MSG);
        }
        // Returns early when the state is unchanged, so repeated calls do not register WiBeats or
        // reschedule the alarm again.
        if (mProximityAnalyticsEnabled != enabled) {
            mProximityAnalyticsEnabled = enabled;

            // Enabling registers the venue manager's current WiBeats, requests a venue
            // synchronization and schedules the periodic analytics upload.
            if (mProximityAnalyticsEnabled) {
                VenueManager venueManager = QuasaviaSDK.getVenueManager();
                mMonitoredWiBeats = venueManager.getWiBeatList();

                if (mMonitoredWiBeats != null) {
                    mBackgroundManager.addMonitoringWiBeat(mMonitoredWiBeats);
                    QuasaviaSDK.getLogger().config("Start monitoring " + mMonitoredWiBeats.size() + " WiBeats from network");
                }

                venueManager.runSynchronization();
                startSyncCycle();
            } else {
                // Disabling clears all WiBeats from the scanner and cancels the alarm;
                // mMonitoredWiBeats keeps its old value.
                mBackgroundManager.clearMonitoringWiBeat();
                stopSyncCycle();
            }
        }
    }

    /**
     * Releases the manager: unregisters receivers and unbinds the scan service.
     */
    public void release() {
        // Idempotent: a second call does nothing, because mReleased is already true.
        if (!mReleased) {
            unsubscribeFromActivityLifecycle();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            localBroadcastManager.unregisterReceiver(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mContext.unregisterReceiver(this);
            }

            mReleased = true;
            mBackgroundManager.unbind();
            mBackgroundManager = null;
            mContext = null;
            mContentIntent = null;
            mNotificationBuilder = null;
            mManagerListener = null;
            mSharedPreferences = null;
            mClient = null;
            mHandler = null;
            mManagerListener = null;
            mMonitoredRegions = null;
            // Every pending dwell runnable is cancelled, because the Handler is dropped without
            // removing its posted callbacks, and those runnables would otherwise call showRule
            // after its fields are cleared.
            for (CancelableRunnable runnable : mDwellRunnableMap.values()) {
                runnable.cancel();
            }
            mDwellRunnableMap = null;
            mMonitoredWiBeats = null;
            mNotificationBuilder = null;
            mRuleArray = null;
            mVisibleNotificationsList = null;
        }
    }

    /**
     * Runs ProximityAnalyticsIntentService every 600000 ms (10 minutes), first 10 minutes from now
     * on the elapsed-realtime clock, waking the device. Cancelling first replaces any earlier
     * alarm for the same PendingIntent.
     */
    private void startSyncCycle() {
        Context appContext = mContext.getApplicationContext();
        Intent intent = new Intent(appContext, ProximityAnalyticsIntentService.class);
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 and this Intent must stay identical in stopSyncCycle; otherwise cancel
        // would not find the same PendingIntent.
        PendingIntent pi = PendingIntent.getService(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 600000L,
                600000L,
                pi);
    }

    /**
     * Rebuilds the same PendingIntent as startSyncCycle so AlarmManager can match it and cancel
     * the alarm.
     */
    private void stopSyncCycle() {
        Context appContext = mContext.getApplicationContext();
        Intent intent = new Intent(appContext, ProximityAnalyticsIntentService.class);
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }

    /**
     * A rule is shown only if it is not marked used, is not already in the notification bar,
     * passes the schedule and daily-cap checks, and meets its frequency. For ONCE_EVERY, if it was
     * last shown 7200000 ms ago and the parsed period is 86400000, then 7200000 > 86400000 is
     * false, so it is not shown.
     */
    private void showRule(Rule rule, Region region) {
        if (rule == null) {
            Log.d(TAG, "Empty rule!");
        } else if (!rule.isUsed() && !checkVisibility(rule) && checkRestrictions(rule)) {
            boolean show;
            switch (rule.getFrequency()) {
                // Any frequency without its own case is treated like ALWAYS and shown.
                default:
                case ALWAYS:
                    show = true;
                    break;
                case ONLY_ONCE:
                    // A last show time of -1 means the rule has never been shown.
                    show = rule.getLastShowTime() == -1;
                    break;
                case ONCE_EVERY:
                    show = (rule.getLastShowTime() == -1) || (System.currentTimeMillis() - rule.getLastShowTime() > ISO8601DurationUtils.parse(rule.getOnceEveryPeriod()));
                    break;
            }
            if (show) {
                // Order after passing the checks: post the notification, report delivery to the
                // server, store a local statistic, record the show time (not for ALWAYS, and only
                // while the DAO is bound), increment the daily counter, then notify the listener.
                final CMSRule cmsRule = new CMSRule(rule, region);
                showNotification(rule, cmsRule);
                sendDelivery(rule);
                saveDeliveryStatistic(rule);
                if (rule.getFrequency() != CMSRule.NotificationFrequency.ALWAYS && mRuleDAO != null) {
                    long newShowTime = System.currentTimeMillis();
                    // Updating the cached Rule as well as the database lets the next check see the
                    // new time without reloading the cache.
                    rule.setLastShowTime(newShowTime);
                    Log.d(TAG, "Rule " + rule.getId() + " last show time updating: " + mRuleDAO.updateLastShowTime(rule.getId(), newShowTime));
                }
                increaseShowsCounter();
                if (mManagerListener != null) {
                    mManagerListener.onRuleDetected(cmsRule);
                }
            } else {
                QuasaviaSDK.getLogger().warning("Rule " + rule.getId() + " not shown. Frequency limit: " + rule.getFrequency() + " period: " + rule.getOnceEveryPeriod());
            }
        }
    }


    /**
     * Reads preferences first, so zone distances and limits are set before scanning. It then
     * registers the cached rule regions plus the general region, and binds the scan service last.
     */
    private void initBackgroundManager() {
        readAdditionalInfo();
        Region generalRegion = new Region.Builder(GENERAL_REGION_ID).setUUID(POWER_MOTE_UUID).build();
        mMonitoredRegions = getRegionsCache();
        mBackgroundManager = new BackgroundScanManager(mContext, this);
        mBackgroundManager.setMonitoringListener(this);
        mBackgroundManager.setWiBeatMonitoringListener(this);
        mBackgroundManager.addMonitoringRegion(mMonitoredRegions);
        mBackgroundManager.addMonitoringRegion(generalRegion);
        mBackgroundManager.bind();
        // Builds a log string such as "[3, 5, ]" from the region ids.
        StringBuilder regionIds = new StringBuilder("[");
        for (Region region : mMonitoredRegions) {
            regionIds.append(region.getRegionId()).append(", ");
        }
        regionIds.append("]");
        QuasaviaSDK.getLogger().config("Start monitoring " + mMonitoredRegions.size() + " rules from cache: " + regionIds.toString());
    }

    /**
     * Groups database region rows into one Region per rule id. Consecutive rows with the same rule
     * id add their major/minor pairs to one builder, and a new rule id closes the previous
     * builder. For example, rows (1, a), (1, b), (2, c) give Region 1 with ids a and b and Region
     * 2 with c. UUID and zone come from each group's first row.
     */
    private ArrayList<Region> getRegionsCache() {
        // Uses its own database handle, closed by try-with-resources, separate from the one opened
        // in onBind.
        try (SQLiteDatabaseWrapper database = QuasaviaSDK.getDatabase()) {
            IRegionDAO regionDAO = DAOFactory.createRegionDAO(database);
            List<com.quasavia.wibeat.sdk.database.model.Region> list = regionDAO.fetchAll();
            if (list.size() > 0) {
                ArrayList<Region> result = new ArrayList<>(list.size() + 1);
                Region.Builder builder = null;
                for (com.quasavia.wibeat.sdk.database.model.Region region : list) {
                    if (builder == null) {
                        builder = new Region.Builder(region.getRuleId());
                        builder.setUUID(UUID.fromString(region.getUUID()));
                        builder.setProximityZone(region.getProximityZone());
                    } else if (builder.getRegionId() != region.getRuleId()) {
                        result.add(builder.build());
                        builder = new Region.Builder(region.getRuleId());
                        builder.setUUID(UUID.fromString(region.getUUID()));
                        builder.setProximityZone(region.getProximityZone());
                    }
                    builder.addId(region.getMajor(), region.getMinor());
                }

                // Flushes the last group, which the loop never closes itself.
                if (builder != null) {
                    result.add(builder.build());
                }
                return result;
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Fire-and-forget: without a connection it only logs, and failures in the callbacks are only
     * logged; nothing is retried here.
     */
    private void sendDelivery(final Rule rule) {
        if (!isConnectedToInternet()) {
            Log.d(TAG, "Send Delivery No internet connection");
            QuasaviaSDK.getLogger().warning("Can't send delivery:" + rule.getId() + ". No internet");
        } else {
            mClient.sendDelivery(rule.getId(), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "Send Delivery onResponse: Successful");
                        QuasaviaSDK.getLogger().info("Sent delivery successful:" + rule.getId());
                    } else {
                        APIError error = ErrorUtils.parseError(response);
                        Log.d(TAG, "Send Delivery onResponse: " + error);
                        QuasaviaSDK.getLogger().error("Sent delivery fail:" + rule.getId() + " error:" + error);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "Send Delivery onFailure: " + t.getMessage());
                    QuasaviaSDK.getLogger().error("Sent delivery fail:" + rule.getId() + " error:" + t);
                }
            });
        }
    }

    /**
     * Treats a network that is still connecting as connected.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Runs rule synchronization whenever an activity is created from an ACTION_MAIN intent; the
     * other lifecycle callbacks do nothing.
     */
    private void subscribeToActivityLifecycle() {
        final Application application = (Application) mContext.getApplicationContext();
        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (Intent.ACTION_MAIN.equals(activity.getIntent().getAction())) {
                    QuasaviaSDK.runRuleSynchronization(mContext);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }


    /**
     * Unregisters the same callbacks object stored when subscribing.
     */
    private void unsubscribeFromActivityLifecycle() {
        final Application application = (Application) mContext.getApplicationContext();
        application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    /**
     * The rule id is the notification id, so at most one notification per rule is shown, and
     * posting the same rule replaces it. A tap goes to ContentAnalyticBroadcastReceiver, carrying
     * the rule and the wrapped content intent. Request codes are the rule id for the tap and its
     * negative for the delete, so rule 7 uses 7 and -7, and the two PendingIntents do not collide.
     */
    private void showNotification(Rule rule, CMSRule cmsRule) {
        mContentIntent.putExtra(RULE_KEY, cmsRule);
        mContentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent = new Intent(mContext, ContentAnalyticBroadcastReceiver.class);
        intent.putExtra(RULE_KEY, cmsRule);

        intent.putExtra(INTENT_KEY, mContentIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent deleteIntent = new Intent(DELETE_NOTIFICATION_EVENT);
            deleteIntent.putExtra(NOTIFICATION_ID_KEY, rule.getId());
            mNotificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(mContext, -1 * rule.getId(), deleteIntent, PendingIntent.FLAG_ONE_SHOT));
            // Tracks the id until the delete broadcast removes it; checkVisibility reads this list
            // below API 23.
            mVisibleNotificationsList.add(rule.getId());
        }
        Notification notification = mNotificationBuilder.
                setContentText(rule.getNotification()).
                setAutoCancel(true).
                setContentIntent(PendingIntent.getBroadcast(mContext, rule.getId(), intent, PendingIntent.FLAG_ONE_SHOT)).
                build();
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(rule.getId(), notification);
        QuasaviaSDK.getLogger().info("Rule " + rule.getId() + " was shown.");
    }

    /**
     * Stores the delivery time in seconds: milliseconds divided by 1000.
     */
    private void saveDeliveryStatistic(Rule rule) {
        if (rule != null && mDeliveryStatisticDAO != null) {
            RuleStatistic ruleStatistic = new RuleStatistic(rule.getId(), System.currentTimeMillis() / 1000);
            mDeliveryStatisticDAO.insert(ruleStatistic);
        }
    }

    /**
     * Loads every rule on the first call after the cache is cleared. Returns null when the cache
     * is empty and the DAO is unbound, or when the id is unknown.
     */
    private Rule getRule(int ruleId) {
        if (mRuleArray == null) {
            if (mRuleDAO == null) {
                return null;
            }
            List<Rule> ruleList = mRuleDAO.fetchAll();
            mRuleArray = new SparseArray<>(ruleList.size());
            for (Rule rule : ruleList) {
                mRuleArray.put(rule.getId(), rule);
            }
        }
        return mRuleArray.get(ruleId);
    }

    /**
     * Offsets are in minutes: a device at UTC+2 gives 7200000 / 60000 = 120, and a stored server
     * offset of 60 makes the difference 60. Zone distances change only when the stored value is
     * non-zero, and they are set on the shared ProximityZone constants.
     */
    private void readAdditionalInfo() {
        int currentUTCOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        mMaxNotificationPerDay = mSharedPreferences.getInt(SharedPreferenceUtils.MAX_NOTIFICATION_PER_DAY_KEY, 0);
        mUTCOffset = mSharedPreferences.getInt(SharedPreferenceUtils.UTC_OFFSET_KEY, currentUTCOffset);
        mServerUTCOffsetDiff = currentUTCOffset - mUTCOffset;

        float immediateZoneDistance = mSharedPreferences.getFloat(SharedPreferenceUtils.IMMEDIATE_ZONE_DISTANCE_KEY, 0);
        float nearZoneDistance = mSharedPreferences.getFloat(SharedPreferenceUtils.NEAR_ZONE_DISTANCE_KEY, 0);
        if (immediateZoneDistance != 0) {
            ProximityZone.IMMEDIATE.setDistance(immediateZoneDistance);
        }
        if (nearZoneDistance != 0) {
            ProximityZone.NEAR.setDistance(nearZoneDistance);
        }
    }

    /**
     * Rejects a rule outside its scheduled days and times, or when notifications are disabled (cap
     * 0). With a positive cap, it rejects the rule once today's stored count reaches the cap. A
     * stored date from another day lets the rule pass.
     */
    private boolean checkRestrictions(Rule rule) {
        if (!RuleUtils.checkScheduleAndTimeRestriction(rule.getScheduleDays(), rule.getScheduleTimeStart(), rule.getScheduleTimeEnd(), mServerUTCOffsetDiff)) {
            QuasaviaSDK.getLogger().warning("Rule " + rule.getId() + " not valid in current time. Days: " + Arrays.toString(rule.getScheduleDays()) + " Time: " + rule.getScheduleTimeStart() + " to " + rule.getScheduleTimeEnd() + " Offset: " + mServerUTCOffsetDiff);
            return false;
        }
        Calendar dateAndTime = Calendar.getInstance();
        if (mMaxNotificationPerDay == 0) {
            QuasaviaSDK.getLogger().warning("Rule " + rule.getId() + " not shown. Notifications disabled on CVOP");
            return false;
        } else if (mMaxNotificationPerDay > 0) {
            // Calendar months are zero-based; this is harmless because increaseShowsCounter builds
            // the date string the same way.
            String currentDate = String.format(Locale.US, "%02d/%02d/%02d", dateAndTime.get(Calendar.DAY_OF_MONTH), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.YEAR));
            if (currentDate.equals(mSharedPreferences.getString(SharedPreferenceUtils.LAST_NOTIFICATION_DAY_KEY, null))) {
                int count = mSharedPreferences.getInt(SharedPreferenceUtils.COUNT_OF_SHOWS_KEY, 0);
                if (count >= mMaxNotificationPerDay) {
                    QuasaviaSDK.getLogger().warning("Rule " + rule.getId() + " not shown. Notifications limit: " + mMaxNotificationPerDay);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * On the same day the count goes up by one, so 2 becomes 3. On a new day the date is stored
     * and the count restarts at 1. apply writes the change asynchronously.
     */
    private void increaseShowsCounter() {
        Calendar dateAndTime = Calendar.getInstance();
        String currentDate = String.format(Locale.US, "%02d/%02d/%02d", dateAndTime.get(Calendar.DAY_OF_MONTH), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.YEAR));
        if (currentDate.equals(mSharedPreferences.getString(SharedPreferenceUtils.LAST_NOTIFICATION_DAY_KEY, null))) {
            int count = mSharedPreferences.getInt(SharedPreferenceUtils.COUNT_OF_SHOWS_KEY, 0) + 1;
            mSharedPreferences.edit().
                    putInt(SharedPreferenceUtils.COUNT_OF_SHOWS_KEY, count).
                    apply();
        } else {
            mSharedPreferences.edit().
                    putString(SharedPreferenceUtils.LAST_NOTIFICATION_DAY_KEY, currentDate).
                    putInt(SharedPreferenceUtils.COUNT_OF_SHOWS_KEY, 1).
                    apply();
        }
    }

    /**
     * Returns true if a notification with the rule's id is showing. API 23 and later asks the
     * system for active notifications; older versions use the locally tracked list.
     */
    private boolean checkVisibility(Rule rule) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == rule.getId()) {
                    QuasaviaSDK.getLogger().warning("Rule " + rule.getId() + " already in the notification bar");
                    return true;
                }
            }
        } else {
            for (Integer id : mVisibleNotificationsList) {
                if (id == rule.getId()) {
                    QuasaviaSDK.getLogger().warning("Rule " + rule.getId() + " already in the notification bar");
                    return true;
                }
            }
        }
        return false;
    }
}
