/*
 * Runs one Bluetooth LE scanner for every bound client and turns its advertising results into
 * parsed beacon frames, region enter and exit events, ranging batches and proximity-zone changes.
 * Clients, called managers or consumers, bind, register under an integer id, and then add regions,
 * WiBeats and listeners under that id; their scan configs are merged into one scanner setting.
 * Each raw result goes first to raw listeners, then to a thread pool that parses it, smooths RSSI,
 * computes distance and updates the shared state lists, posting callbacks to the main looper. The
 * scanner's switch to its passive period drives exit checks, the ranging batch and the proximity
 * hint, and its switch to the active period resets ranging state.
 */
package com.quasavia.wibeat.sdk.monitoring.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.monitoring.CancelableRunnable;
import com.quasavia.wibeat.sdk.monitoring.ScanServiceManagerWrapper;
import com.quasavia.wibeat.sdk.monitoring.config.GlobalScanConfig;
import com.quasavia.wibeat.sdk.monitoring.config.ScanConfig;
import com.quasavia.wibeat.sdk.monitoring.distance.DefaultDistanceCalculator;
import com.quasavia.wibeat.sdk.monitoring.distance.DistanceCalculator;
import com.quasavia.wibeat.sdk.monitoring.distance.RssiFilter;
import com.quasavia.wibeat.sdk.monitoring.info.AdvertisingFrameParser;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.EddystoneTXPower;
import com.quasavia.wibeat.sdk.monitoring.info.FrameType;
import com.quasavia.wibeat.sdk.monitoring.info.IBeaconFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;
import com.quasavia.wibeat.sdk.monitoring.listeners.ChangeGlobalConfigListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.MonitoringListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.RangingListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.RawScanListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.ScanListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.WiBeatMonitoringListener;
import com.quasavia.wibeat.sdk.monitoring.service.scanner.BaseLeScanner;
import com.quasavia.wibeat.sdk.monitoring.service.scanner.LeScanner;
import com.quasavia.wibeat.sdk.monitoring.service.scanner.LeScannerListener;
import com.quasavia.wibeat.sdk.monitoring.service.scanner.LollipopLeScanner;
import com.quasavia.wibeat.sdk.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BeaconScanService extends Service {

    private static final String TAG = BeaconScanService.class.getSimpleName();

    /**
     * Returned from every onBind; a client in the same process gets the service object itself
     * through getService and calls its public methods directly.
     */
    private final IBinder mBinder = new BeaconScanServiceBinder();

    /**
     * Chosen once in onCreate by API level; every scan start, stop, mode and period change goes
     * through it.
     */
    private BaseLeScanner mScanner;
    /**
     * Last merged config applied to the scanner; updateConfig compares each new merge against it
     * to skip needless restarts. It is null until the first non-null merge.
     */
    private ScanConfig mCurrentConfig;
    /**
     * True only after a Bluetooth turning-off event stopped a running scan; the STATE_ON branch
     * restarts scanning only then, and stopScan clears it so an explicit stop is not undone.
     */
    private boolean mScanSelfStopped;
    private ExecutorService mExecutor;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Volatile because the global config listener replaces the filter and calculator while pool
     * threads read them; a null filter means frames keep their raw RSSI.
     */
    private volatile RssiFilter mRssiFilter;
    private volatile DistanceCalculator mDistanceCalculator;
    /**
     * Most recent delayed exit check from a low-power passive period; it is cancelled when the
     * next active period starts and on destroy.
     */
    private CancelableRunnable mMonitoringUpdateRunnable;
    /**
     * Created in onCreate, so it posts to the looper of the thread that creates the service; it is
     * given to the scanner and runs the delayed exit check.
     */
    private Handler mHandler;

    /**
     * One state per consumer and region. Parse tasks update these from pool threads while period
     * callbacks iterate them, and copy-on-write lists let both iterate without locking.
     */
    private final CopyOnWriteArrayList<MonitoringRegionState> mMonitoringRegionList =
            new CopyOnWriteArrayList<>();

    /**
     * Filled with frames by parse tasks during an active period, cleared when the next active
     * period starts and reported when the passive period starts.
     */
    private final CopyOnWriteArrayList<RangingRegionState> mRangingRegionList =
            new CopyOnWriteArrayList<>();

    /**
     * Keyed by the WiBeat MAC from getMac and looked up by the scanned device address, so both
     * strings must match exactly. Each list holds the zone states of different consumers for one
     * device and never becomes empty: a list is created only together with its first state, an
     * element is removed only while more than one remains, and a last element leaves by removing
     * its key.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<WiBeatZoneState>> mWiBeatsMap =
            new ConcurrentHashMap<>();

    /**
     * Keyed by manager id. Region and WiBeat add or remove calls from an id not in here are
     * ignored, and updateConfig merges the configs of all entries.
     */
    private final SparseArray<ScanServiceManagerWrapper> mRegisteredManagers =
            new SparseArray<>();

    /**
     * Each listener map keyed by consumer id holds at most one listener of its kind per consumer;
     * adding again replaces the previous one.
     */
    private final ConcurrentHashMap<Integer, MonitoringListener> mMonitoringListenerMap =
            new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Integer, RangingListener> mRangingListenerMap =
            new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Integer, ScanListener> mScanListenerMap =
            new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Integer, RawScanListener> mRawScanListenerMap =
            new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Integer, WiBeatMonitoringListener> mWiBeatMonitoringListenerMap =
            new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        Log.d(TAG, "Service create");

        super.onCreate();

        // The handler must exist before the scanner, because both scanner classes take it.
        mHandler = new Handler();

        // LollipopLeScanner is used from API 21 and LeScanner below it; the same version test
        // later puts parse tasks into detection mode for the older scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanner = new LollipopLeScanner(getApplicationContext(), getScanListener(), mHandler);
        } else {
            mScanner = new LeScanner(getApplicationContext(), getScanListener(), mHandler);
        }

        // One thread more than the core count; for example 4 cores give 5 parse threads.
        mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);

        // Subscribing before reading the global values means a change made after this line still
        // reaches the fields, while the reads below take the values current now.
        subscribesToGlobalConfig();

        mRssiFilter = GlobalScanConfig.getRSSIFilter();

        mDistanceCalculator = GlobalScanConfig.getDistanceCalculator();

        // When no calculator is configured, a default one is made and published back to the global
        // config so later readers get the same instance.
        if (mDistanceCalculator == null) {
            mDistanceCalculator = new DefaultDistanceCalculator(this);
            GlobalScanConfig.setDistanceCalculator(mDistanceCalculator);
        }

        registerBluetoothStateReceiver();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroy");

        super.onDestroy();

        if (mScanner.isScanningStart()) {
            mScanner.stopScanCycle();
        }

        // A pending exit check would otherwise still run on the destroyed service.
        if (mMonitoringUpdateRunnable != null) {
            mMonitoringUpdateRunnable.cancel();
        }
        // shutdown refuses new parse tasks but lets already queued ones run; they hold only a weak
        // reference to the service.
        mExecutor.shutdown();

        unsubscribesFromGlobalConfig();

        // onTaskRemoved may already have unregistered and cleared the receiver; the null check
        // avoids a second unregisterReceiver, which throws for a receiver that is not registered.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "Service remove");

        super.onTaskRemoved(rootIntent);

        if (mScanner.isScanningStart()) {
            mScanner.stopScanCycle();
        }

        startRecreate();

        unsubscribesFromGlobalConfig();

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills the process, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    public class BeaconScanServiceBinder extends Binder {
        public BeaconScanService getService() {
            return BeaconScanService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * A manager with an id already present replaces the earlier one; the merged config is then
     * recomputed and applied if it changed.
     */
    public void registerManager(ScanServiceManagerWrapper scanServiceManager) {
        mRegisteredManagers.put(scanServiceManager.getId(), scanServiceManager);
        updateConfig();
    }

    /**
     * Drops everything the consumer owns: the manager, all five of its listeners, its monitoring
     * and ranging states and its WiBeat zone states. The merged scan config is not recomputed
     * here.
     */
    public void removeManager(int id) {
        mRegisteredManagers.remove(id);
        mRawScanListenerMap.remove(id);
        mScanListenerMap.remove(id);
        mMonitoringListenerMap.remove(id);
        mRangingListenerMap.remove(id);
        mWiBeatMonitoringListenerMap.remove(id);

        // Matches are collected first and removed with one removeAll, so the copy-on-write list is
        // copied once rather than once per match.
        List<MonitoringRegionState> monitoringRegionStates = new ArrayList<>();

        for (MonitoringRegionState regionState : mMonitoringRegionList) {
            if (regionState.getConsumerId() == id) {
                monitoringRegionStates.add(regionState);
            }
        }

        mMonitoringRegionList.removeAll(monitoringRegionStates);

        List<RangingRegionState> rangingRegionStates = new ArrayList<>();

        for (RangingRegionState regionState : mRangingRegionList) {
            if (regionState.getConsumerId() == id) {
                rangingRegionStates.add(regionState);
            }
        }

        mRangingRegionList.removeAll(rangingRegionStates);

        List<String> removeKeys = new ArrayList<>();

        // For a shared device only the first state of this consumer is removed; a device whose
        // single state belongs to the consumer loses its key. For example, states of consumers 1
        // and 2 under one MAC: removing 2 leaves [1], and removing 1 afterwards deletes the key.
        for (String mac : mWiBeatsMap.keySet()) {
            CopyOnWriteArrayList<WiBeatZoneState> list = mWiBeatsMap.get(mac);
            if (list != null) {
                if (list.size() > 1) {
                    for (WiBeatZoneState zoneState : list) {
                        if (zoneState.getConsumerId() == id) {
                            list.remove(zoneState);
                            break;
                        }
                    }
                } else {
                    if (list.get(0).getConsumerId() == id) {
                        removeKeys.add(mac);
                    }
                }
            }
        }

        for (String key : removeKeys) {
            mWiBeatsMap.remove(key);
        }
    }

    /**
     * Collects the config of every registered manager, merges them with createGeneralizedConfig
     * and applies the result only if it is non-null and differs from the current one, so
     * re-registering an identical config leaves the running cycle untouched.
     */
    public void updateConfig() {
        final int size = mRegisteredManagers.size();
        ArrayList<ScanConfig> configArrayList = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            int key = mRegisteredManagers.keyAt(i);
            configArrayList.add(mRegisteredManagers.get(key).getScanConfig());
        }

        ScanConfig newScanConfig = ScanConfig.createGeneralizedConfig(configArrayList);

        if (newScanConfig != null && !newScanConfig.equals(mCurrentConfig)) {

            mCurrentConfig = newScanConfig;

            mScanner.setScanMode(mCurrentConfig.getScanMode());
            mScanner.setLowPowerScanEnabled(mCurrentConfig.isLowPowerScan());
            // Background mode selects the background active and passive periods, otherwise the
            // foreground ones; mode and low-power flag are set before the periods, and the cycle
            // restarts last so it picks all of them up.
            if (mCurrentConfig.isBackgroundMode()) {
                mScanner.setPeriod(
                        mCurrentConfig.getBackgroundActivePeriod(),
                        mCurrentConfig.getBackgroundPassivePeriod()
                );
            } else {
                mScanner.setPeriod(
                        mCurrentConfig.getForegroundActivePeriod(),
                        mCurrentConfig.getForegroundPassivePeriod()
                );
            }

            mScanner.restartScanCycle();
        }
    }

    public void startScan() {
        mScanner.startScanCycle();
    }

    public void stopScan() {
        mScanner.stopScanCycle();
        // Clearing the flag keeps a later Bluetooth STATE_ON from restarting a scan the client
        // stopped.
        mScanSelfStopped = false;
    }

    public boolean isScanning() {
        return mScanner.isScanningStart();
    }

    /**
     * Only registered consumers may add. A region this consumer already holds, by
     * MonitoringRegionState equality, is skipped, and the new states are appended with one addAll.
     */
    public void addMonitoringRegions(int consumerId, @NonNull Collection<Region> regionCollection) {
        if (mRegisteredManagers.indexOfKey(consumerId) >= 0) {
            ArrayList<MonitoringRegionState> tempRegionStates = new ArrayList<>(regionCollection.size());
            MonitoringRegionState monitoringRegionState;
            for (Region region : regionCollection) {
                monitoringRegionState = new MonitoringRegionState(consumerId, region);
                if (!mMonitoringRegionList.contains(monitoringRegionState)) {
                    tempRegionStates.add(monitoringRegionState);
                }
            }

            mMonitoringRegionList.addAll(tempRegionStates);
        }
    }

    /**
     * For each region the first state of this consumer with an equal region is picked, and all
     * picks leave in one removeAll; regions the consumer does not hold are ignored.
     */
    public void removeMonitoringRegions(int consumerId, @NonNull Collection<Region> regionCollection) {
        if (mRegisteredManagers.indexOfKey(consumerId) >= 0) {
            ArrayList<MonitoringRegionState> tempRegionStates = new ArrayList<>(regionCollection.size());
            for (Region region : regionCollection) {
                for (MonitoringRegionState monitoringRegionState : mMonitoringRegionList) {
                    if (monitoringRegionState.getConsumerId() == consumerId
                            && monitoringRegionState.getRegion().equals(region)) {
                        tempRegionStates.add(monitoringRegionState);
                        break;
                    }
                }
            }

            mMonitoringRegionList.removeAll(tempRegionStates);
        }
    }

    /**
     * Same rules as addMonitoringRegions, applied to the ranging list.
     */
    public void addRangingRegions(int consumerId, @NonNull Collection<Region> regionCollection) {
        if (mRegisteredManagers.indexOfKey(consumerId) >= 0) {
            ArrayList<RangingRegionState> tempRegionStates = new ArrayList<>(regionCollection.size());
            RangingRegionState rangingRegionState;
            for (Region region : regionCollection) {
                rangingRegionState = new RangingRegionState(consumerId, region);
                if (!mRangingRegionList.contains(rangingRegionState)) {
                    tempRegionStates.add(rangingRegionState);
                }
            }

            mRangingRegionList.addAll(tempRegionStates);
        }
    }

    /**
     * Same rules as removeMonitoringRegions, applied to the ranging list.
     */
    public void removeRangingRegions(int consumerId, @NonNull Collection<Region> regionCollection) {
        if (mRegisteredManagers.indexOfKey(consumerId) >= 0) {
            ArrayList<RangingRegionState> tempRegionStates = new ArrayList<>(regionCollection.size());
            for (Region region : regionCollection) {
                for (RangingRegionState rangingRegionState : mRangingRegionList) {
                    if (rangingRegionState.getConsumerId() == consumerId
                            && rangingRegionState.getRegion().equals(region)) {
                        tempRegionStates.add(rangingRegionState);
                        break;
                    }
                }
            }

            mRangingRegionList.removeAll(tempRegionStates);
        }
    }

    /**
     * Each state goes into the list for its WiBeat's MAC, creating that list if absent; a state
     * equal to one already there is not added again.
     */
    public void addMonitoringWiBeat(int consumerId, @NonNull Collection<WiBeat> wiBeatCollection) {
        if (mRegisteredManagers.indexOfKey(consumerId) >= 0) {
            WiBeatZoneState wiBeatZoneState;

            for (WiBeat wiBeat : wiBeatCollection) {
                wiBeatZoneState = new WiBeatZoneState(consumerId, wiBeat);

                CopyOnWriteArrayList<WiBeatZoneState> list = mWiBeatsMap.get(wiBeat.getMac());
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    mWiBeatsMap.put(wiBeat.getMac(), list);
                }

                if (!list.contains(wiBeatZoneState)) {
                    list.add(wiBeatZoneState);
                }
            }
        }
    }

    /**
     * Applies the WiBeat part of removeManager to the given WiBeats only: a shared list loses this
     * consumer's first state, and a single-state list owned by the consumer loses its key. A MAC
     * not in the map is ignored.
     */
    public void removeMonitoringWiBeat(int consumerId, @NonNull Collection<WiBeat> wiBeatCollection) {
        if (mRegisteredManagers.indexOfKey(consumerId) >= 0) {
            List<String> removeKeys = new ArrayList<>();

            for (WiBeat wiBeat : wiBeatCollection) {
                String mac = wiBeat.getMac();
                CopyOnWriteArrayList<WiBeatZoneState> list = mWiBeatsMap.get(mac);
                if (list != null) {
                    if (list.size() > 1) {
                        for (WiBeatZoneState zoneState : list) {
                            if (zoneState.getConsumerId() == consumerId) {
                                list.remove(zoneState);
                                break;
                            }
                        }
                    } else {
                        if (list.get(0).getConsumerId() == consumerId) {
                            removeKeys.add(mac);
                        }
                    }
                }
            }

            for (String key : removeKeys) {
                mWiBeatsMap.remove(key);
            }
        }
    }

    /**
     * Unlike the region and WiBeat methods, the listener methods do not check mRegisteredManagers,
     * so a listener can be stored under any id.
     */
    public void addScanListener(int consumerId, ScanListener scanListener) {
        mScanListenerMap.put(consumerId, scanListener);
    }

    public void removeScanListener(int consumerId) {
        mScanListenerMap.remove(consumerId);
    }

    public void addRawScanListener(int consumerId, RawScanListener rawScanListener) {
        mRawScanListenerMap.put(consumerId, rawScanListener);
    }

    public void removeRawScanListener(int consumerId) {
        mRawScanListenerMap.remove(consumerId);
    }

    public void addMonitoringListener(int consumerId, MonitoringListener monitoringListener) {
        mMonitoringListenerMap.put(consumerId, monitoringListener);
    }

    public void removeMonitoringListener(int consumerId) {
        mMonitoringListenerMap.remove(consumerId);
    }

    public void addRangingListener(int consumerId, RangingListener rangingListener) {
        mRangingListenerMap.put(consumerId, rangingListener);
    }

    public void removeRangingListener(int consumerId) {
        mRangingListenerMap.remove(consumerId);
    }

    public void addWiBeatMonitoringListener(int consumerId, WiBeatMonitoringListener wiBeatMonitoringListener) {
        mWiBeatMonitoringListenerMap.put(consumerId, wiBeatMonitoringListener);
    }

    public void removeWiBeatMonitoringListener(int consumerId) {
        mWiBeatMonitoringListenerMap.remove(consumerId);
    }

    /**
     * Request code 1 with FLAG_ONE_SHOT gives a PendingIntent that can be sent once, targeting
     * RecreateServiceBroadcastReceiver.
     */
    private PendingIntent getRestartIntent() {
        final Intent intent = new Intent(getApplicationContext(), RecreateServiceBroadcastReceiver.class);
        return PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Only on releases whose version string contains 4.4.1, 4.4.2 or 4.4.3 is an exact wake-up
     * alarm set for one second later to send the restart broadcast; on every other release nothing
     * is scheduled.
     */
    private void startRecreate() {
        if (Build.VERSION.RELEASE.contains("4.4.1") || Build.VERSION.RELEASE.contains("4.4.2") || Build.VERSION.RELEASE.contains("4.4.3")) {

            Log.d(TAG, "Start recreate alarm");

            final AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000,
                    getRestartIntent()
            );
        }
    }

    /**
     * The listener swaps the cached filter and calculator used by later parse tasks;
     * unsubscribesFromGlobalConfig detaches it by setting null.
     */
    private void subscribesToGlobalConfig() {
        GlobalScanConfig.setChangeListener(new ChangeGlobalConfigListener() {
            @Override
            public void onRSSIFilterChanged(RssiFilter newRssiFilter) {
                mRssiFilter = newRssiFilter;
            }

            @Override
            public void onDistanceCalculatorChanged(DistanceCalculator newDistanceCalculator) {
                mDistanceCalculator = newDistanceCalculator;
            }
        });
    }

    private void unsubscribesFromGlobalConfig() {
        GlobalScanConfig.setChangeListener(null);
    }

    /**
     * The returned listener is the scanner's only way into the service: scan results, low-power
     * results, period switches and errors.
     */
    private LeScannerListener getScanListener() {
        return new LeScannerListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {

                // Raw listeners get every result on the calling thread, before and regardless of
                // parsing.
                for (RawScanListener rawScanListener : mRawScanListenerMap.values()) {
                    rawScanListener.onScanResult(device, rssi, scanRecord);
                }

                // Parsing is queued only if someone consumes parsed frames: scan listeners,
                // monitoring or ranging regions, or WiBeats. Detection mode is on only below
                // Lollipop.
                if (!mScanListenerMap.isEmpty() || !mMonitoringRegionList.isEmpty() || !mRangingRegionList.isEmpty() || !mWiBeatsMap.isEmpty()) {
                    mExecutor.execute(new ParseRunnable(device, rssi, scanRecord, timestamp, BeaconScanService.this, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP));
                }
            }

            @Override
            public void onStartActivePeriod() {
                // Clearing every ranging state here means each passive-period report holds only
                // frames from the active period just ended.
                for (RangingRegionState rangingRegionState : mRangingRegionList) {
                    rangingRegionState.clear();
                }

                if (mMonitoringUpdateRunnable != null) {
                    mMonitoringUpdateRunnable.cancel();
                }
            }

            @Override
            public void onStartPassivePeriod() {
                boolean closeToRegion = false;

                // The hint is true if any monitoring region or any WiBeat zone state reports being
                // near; the labeled break leaves both loops at the first near WiBeat. The scanner
                // receives it before the exit checks run.
                for (MonitoringRegionState regionState : mMonitoringRegionList) {
                    if (regionState.isNearToRegion()) {
                        closeToRegion = true;
                        break;
                    }
                }

                if (!closeToRegion) {
                    search:
                    for (List<WiBeatZoneState> zoneStates : mWiBeatsMap.values())
                        for (WiBeatZoneState zoneState : zoneStates) {
                            if (zoneState.isNearToWiBeat()) {
                                closeToRegion = true;
                                break search;
                            }
                        }
                }

                mScanner.setCloseToRegion(closeToRegion);

                // These three run directly in this callback, not posted through the main looper as
                // the per-frame events from ParseRunnable are.
                updateOutsideMonitoringRegions();
                updateOutsideMonitoringWiBeats();
                sendRangingRegionsResult();

                // With low-power scanning and a passive period over 30 s, exit checks run once
                // more 31 s in. For example, a 60000 ms passive period gets a second check at
                // 31000 ms, while a 30000 ms one gets none. The next active period cancels the
                // check if it has not run yet.
                if (mScanner.isLowPowerScanEnabled() && mScanner.getPassivePeriod() > 30000) {
                    mMonitoringUpdateRunnable = new CancelableRunnable() {
                        @Override
                        public void cancelableRun() {
                            updateOutsideMonitoringRegions();
                            updateOutsideMonitoringWiBeats();
                        }
                    };
                    mHandler.postDelayed(mMonitoringUpdateRunnable, 31 * 1000);
                }
            }

            @Override
            public void onLowPowerScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
                // Low-power results are parsed only while monitoring regions exist and always in
                // detection mode, so a frame matching a region or a monitored WiBeat calls
                // beaconDetected.
                if (!mMonitoringRegionList.isEmpty()) {
                    mExecutor.execute(new ParseRunnable(device, rssi, scanRecord, timestamp, BeaconScanService.this, true));
                }
            }

            @Override
            public void onError(ScanError error) {
                // The error goes to the consumer of every registered manager.
                for (int i = 0; i < mRegisteredManagers.size(); i++) {
                    mRegisteredManagers.get(mRegisteredManagers.keyAt(i)).getConsumer().onError(error);
                }
            }
        };
    }

    /**
     * Each state whose updateOutsideWithTimeout returns true is reported as an exit, with its
     * first frame, to its consumer's monitoring listener if one is set.
     */
    private void updateOutsideMonitoringRegions() {
        for (MonitoringRegionState regionState : mMonitoringRegionList) {
            if (regionState.updateOutsideWithTimeout()) {
                MonitoringListener monitoringListener = mMonitoringListenerMap.get(regionState.getConsumerId());
                if (monitoringListener != null) {
                    monitoringListener.onExitRegion(regionState.getRegion(), regionState.getFirstFrame());
                }
            }
        }
    }

    /**
     * WiBeat zone states that change on timeout report their previous zone, current zone and
     * change time to the consumer's WiBeat listener if one is set.
     */
    private void updateOutsideMonitoringWiBeats() {
        for (List<WiBeatZoneState> zoneStates : mWiBeatsMap.values()) {
            for (WiBeatZoneState zoneState : zoneStates) {
                if (zoneState.updateOutsideWithTimeout()) {
                    WiBeatMonitoringListener wiBeatMonitoringListener = mWiBeatMonitoringListenerMap.get(zoneState.getConsumerId());

                    if (wiBeatMonitoringListener != null) {
                        wiBeatMonitoringListener.onChangeZone(
                                zoneState.getWiBeat(),
                                zoneState.getPreviousProximityZone(),
                                zoneState.getProximityZone(),
                                zoneState.getLastChangeTime());
                    }
                }
            }
        }
    }

    /**
     * Regions with no frames since the last active start are skipped; the others go to their
     * consumer's ranging listener if one is set.
     */
    private void sendRangingRegionsResult() {
        for (RangingRegionState rangingRegionState : mRangingRegionList) {
            List<BaseFrame> frameList = rangingRegionState.getBeaconsList();
            if (!frameList.isEmpty()) {
                RangingListener rangingListener = mRangingListenerMap.get(rangingRegionState.getConsumerId());
                if (rangingListener != null) {
                    rangingListener.onBeaconsInRegion(rangingRegionState.getRegion(), frameList);
                }
            }
        }
    }

    /**
     * Registered once in onCreate and unregistered on destroy or task removal; it reacts only to
     * Bluetooth adapter state changes.
     */
    private void registerBluetoothStateReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "Bluetooth state off");
                            QuasaviaSDK.getLogger().config("Bluetooth state off");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "Bluetooth turning off");
                            QuasaviaSDK.getLogger().config("Bluetooth turning off");
                            // Only a scan that was running is stopped and flagged, and then each
                            // registered consumer gets SCAN_STOPPED; STATE_OFF and
                            // STATE_TURNING_ON only log.
                            if (mScanner.isScanningStart()) {
                                mScanner.stopScanCycle();
                                mScanSelfStopped = true;

                                for (int i = 0; i < mRegisteredManagers.size(); i++) {
                                    mRegisteredManagers.get(mRegisteredManagers.keyAt(i)).getConsumer().onError(ScanError.SCAN_STOPPED);
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "Bluetooth state on");
                            QuasaviaSDK.getLogger().config("Bluetooth state on");
                            // Scanning restarts only if it was stopped by turning off; the flag is
                            // not cleared here.
                            if (mScanSelfStopped) {
                                mScanner.startScanCycle();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG, "Bluetooth turning on");
                            QuasaviaSDK.getLogger().config("Bluetooth turning on");
                            break;
                    }
                }
            }
        };
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Enter and exit transitions found for one frame, gathered on a pool thread and delivered
     * later on the main looper.
     */
    private static class UpdatedRegions {
        private ArrayList<MonitoringRegionState> newEnterRegions = new ArrayList<>();
        private ArrayList<MonitoringRegionState> newExitRegions = new ArrayList<>();
    }

    /**
     * Handles one scan result on the pool: parse, smooth, distance, detection hint and state
     * updates, then one posted batch of callbacks.
     */
    private static class ParseRunnable implements Runnable {

        private BluetoothDevice mBluetoothDevice;
        private int mRssi;
        private byte[] mScanRecord;
        private long mTimestamp;
        /**
         * When true, a frame that matches a monitoring region or a monitored WiBeat notifies the
         * scanner through beaconDetected.
         */
        private boolean mDetectionMode;

        /**
         * Weak so a queued task does not keep a destroyed service alive; if the service was
         * collected the frame is dropped after parsing.
         */
        private final WeakReference<BeaconScanService> mService;

        public ParseRunnable(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord, long timestamp, BeaconScanService service, boolean detectionMode) {
            this(bluetoothDevice, rssi, scanRecord, timestamp, service);
            mDetectionMode = detectionMode;
        }

        /**
         * This form leaves detection mode false.
         */
        public ParseRunnable(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord, long timestamp, BeaconScanService service) {
            mBluetoothDevice = bluetoothDevice;
            mRssi = rssi;
            mScanRecord = scanRecord;
            mService = new WeakReference<>(service);
            mTimestamp = timestamp;
        }

        @Override
        public void run() {
            // A null from parseFrame ends the task; no listener of any kind hears about that
            // result.
            BaseFrame baseFrame = AdvertisingFrameParser.parseFrame(mBluetoothDevice, mRssi, mScanRecord, mTimestamp);
            if (baseFrame != null) {

                BeaconScanService service = mService.get();
                if (service != null) {
                    // Smoothing runs before distance, so distance uses the filtered RSSI. With no
                    // filter the raw RSSI is used. Read once, as the global config may clear it.
                    RssiFilter rssiFilter = service.mRssiFilter;
                    if (rssiFilter != null) {
                        rssiFilter.smooth(baseFrame);
                    }

                    FrameType frameType = baseFrame.getType();

                    // iBeacon frames use their own TX power, TAG and TLM frames get no distance,
                    // and every other type is cast to EddystoneTXPower, so a frame type without
                    // that interface throws ClassCastException here.
                    if (frameType == FrameType.I_BEACON) {
                        float txPower = ((IBeaconFrame) baseFrame).getTxPower();
                        baseFrame.setDistance(service.mDistanceCalculator.calculateDistance(txPower, baseFrame.getRSSI()));
                    } else if (frameType == FrameType.TAG || frameType == FrameType.EDDYSTONE_TLM) {
                        // These frames carry no TX power level, so no distance is calculated
                    } else {
                        // The Eddystone value is lowered by 42 before use; for example a reported
                        // -20 is passed as -62.
                        float txPower = ((EddystoneTXPower) baseFrame).getTxPower() - 42;
                        baseFrame.setDistance(service.mDistanceCalculator.calculateDistance(txPower, baseFrame.getRSSI()));
                    }

                    // The region check runs first; the WiBeat lookup runs only when no region
                    // matched, and neither runs outside detection mode.
                    if (mDetectionMode && (checkBeaconInMonitoringRegions(baseFrame, service) || checkIsMonitoredBeacon(baseFrame, service))) {
                        service.mScanner.beaconDetected();
                    }

                    // The state changes happen here on the pool thread; only the callbacks that
                    // report them are deferred to the main looper.
                    UpdatedRegions updatedRegions = getUpdatedRegions(baseFrame, service);

                    updateRangingRegions(baseFrame, service);

                    String message = baseFrame.toString();
                    Log.v(TAG, message);
                    QuasaviaSDK.getLogger().fine(message);

                    List<WiBeatZoneState> updatedWiBeats = getUpdatedWiBeats(baseFrame, service);
                    sendRegionMonitoringResults(baseFrame, service, updatedRegions, updatedWiBeats);
                }
            }

        }

        /**
         * One main-looper post per frame keeps its events in order: scan listeners first, then
         * enters, exits and zone changes. Listener maps are read when the post runs, so a listener
         * removed in between is not called.
         */
        private void sendRegionMonitoringResults(final BaseFrame baseFrame, final BeaconScanService service, final UpdatedRegions updatedRegions, final List<WiBeatZoneState> updatedWiBeats) {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanListener scanListener : service.mScanListenerMap.values()) {
                        scanListener.onScanResult(baseFrame);
                    }

                    for (MonitoringRegionState regionState : updatedRegions.newEnterRegions) {
                        MonitoringListener monitoringListener = service.mMonitoringListenerMap.get(regionState.getConsumerId());

                        if (monitoringListener != null) {
                            monitoringListener.onEnterRegion(regionState.getRegion(), regionState.getFirstFrame());
                        }
                    }

                    for (MonitoringRegionState regionState : updatedRegions.newExitRegions) {
                        MonitoringListener monitoringListener = service.mMonitoringListenerMap.get(regionState.getConsumerId());

                        if (monitoringListener != null) {
                            monitoringListener.onExitRegion(regionState.getRegion(), regionState.getFirstFrame());
                        }
                    }

                    for (WiBeatZoneState zoneState : updatedWiBeats) {
                        WiBeatMonitoringListener wiBeatMonitoringListener = service.mWiBeatMonitoringListenerMap.get(zoneState.getConsumerId());

                        if (wiBeatMonitoringListener != null) {
                            wiBeatMonitoringListener.onChangeZone(
                                    zoneState.getWiBeat(),
                                    zoneState.getPreviousProximityZone(),
                                    zoneState.getProximityZone(),
                                    zoneState.getLastChangeTime()
                            );
                        }
                    }
                }
            });
        }

        /**
         * Returns true at the first monitoring region whose region accepts the frame, false if
         * none does or the list is empty.
         */
        private boolean checkBeaconInMonitoringRegions(BaseFrame baseFrame, BeaconScanService service) {
            for (MonitoringRegionState regionState : service.mMonitoringRegionList) {
                if (regionState.getRegion().checkBeaconInRegion(baseFrame)) {
                    return true; // Found beacon in region, exit
                }
            }

            return false;
        }

        /**
         * A state that changed on this frame goes to the enter list if it is now in its region and
         * to the exit list otherwise; unchanged states are left out.
         */
        private UpdatedRegions getUpdatedRegions(BaseFrame baseFrame, BeaconScanService service) {
            UpdatedRegions updatedRegions = new UpdatedRegions();

            for (MonitoringRegionState regionState : service.mMonitoringRegionList) {
                if (regionState.updateState(baseFrame)) {
                    if (regionState.isInRegion()) {
                        updatedRegions.newEnterRegions.add(regionState);
                    } else {
                        updatedRegions.newExitRegions.add(regionState);
                    }
                }
            }

            return updatedRegions;
        }

        /**
         * Every ranging region is offered the frame; whether it keeps it is decided inside
         * RangingRegionState.
         */
        private void updateRangingRegions(BaseFrame baseFrame, BeaconScanService service) {
            for (RangingRegionState rangingRegionState : service.mRangingRegionList) {
                rangingRegionState.addFrame(baseFrame);
            }
        }

        /**
         * Monitored means the device address is a key in the WiBeat map, whichever consumer added
         * it.
         */
        private boolean checkIsMonitoredBeacon(BaseFrame baseFrame, BeaconScanService service) {
            return service.mWiBeatsMap.get(baseFrame.getBluetoothDevice().getAddress()) != null;
        }

        /**
         * Returns the states whose updateState reported a change, or an empty list, never null,
         * when the device is not monitored, so the posted loop needs no null check.
         */
        private List<WiBeatZoneState> getUpdatedWiBeats(BaseFrame baseFrame, BeaconScanService service) {
            List<WiBeatZoneState> list = service.mWiBeatsMap.get(baseFrame.getBluetoothDevice().getAddress());
            List<WiBeatZoneState> updatedZones;
            if (list != null) {
                updatedZones = new ArrayList<>(list.size());
                for (WiBeatZoneState zoneState : list) {
                    if (zoneState.updateState(baseFrame)) {
                        updatedZones.add(zoneState);
                    }
                }
            } else {
                updatedZones = new ArrayList<>(0);
            }

            return updatedZones;
        }
    }
}
