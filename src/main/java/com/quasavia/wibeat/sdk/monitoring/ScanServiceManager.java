/*
 * Keeps a client's scan config, listeners, regions and WiBeats locally and mirrors them into
 * BeaconScanService while bound. Binding goes through the consumer. onServiceConnected registers a
 * wrapper exposing this manager's id, config and consumer, replays everything stored via
 * sendDataToService, starts scanning and then notifies the consumer. While unbound, setters only
 * change local state; while bound, each change is also forwarded to the service, keyed by mId.
 * Unbinding or a disconnect drops the service reference but keeps local state, so a later bind
 * replays it.
 */
package com.quasavia.wibeat.sdk.monitoring;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.monitoring.config.ScanConfig;
import com.quasavia.wibeat.sdk.monitoring.info.Region;
import com.quasavia.wibeat.sdk.monitoring.listeners.MonitoringListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.RangingListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.RawScanListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.ScanListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.ScanServiceConsumer;
import com.quasavia.wibeat.sdk.monitoring.listeners.WiBeatMonitoringListener;
import com.quasavia.wibeat.sdk.monitoring.service.BeaconScanService;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class ScanServiceManager implements ServiceConnection {

    /**
     * Static and shared by all managers, so each instance gets a distinct id (1, 2, 3, ...) under
     * which the service files its listeners and regions.
     */
    private static final AtomicInteger GLOBAL_ID = new AtomicInteger(1);

    /// scan config
    final ScanConfig mScanConfig = new ScanConfig();
    /// internal id
    final int mId = GLOBAL_ID.getAndIncrement();

    /// target monitoring scan regions
    private HashSet<Region> mMonitoringRegions = new HashSet<>();
    /// target ranging scan regions
    private HashSet<Region> mRangingRegions = new HashSet<>();

    /// target WiBeat monitoring
    private HashSet<WiBeat> mMonitoredWiBeats = new HashSet<>();

    // scan listeners
    private MonitoringListener mMonitoringListener;
    /**
     * Each listener is kept here even while unbound, so that sendDataToService can hand it to the
     * service after connecting; null means none is set.
     */
    private RangingListener mRangingListener;
    private ScanListener mScanListener;
    private RawScanListener mRawScanListener;
    private WiBeatMonitoringListener mWiBeatMonitoringListener;

    // service stuff
    private BeaconScanService mService;
    /**
     * Built once in the constructor; also used by BackgroundScanManager to start and stop the
     * service.
     */
    Intent mServiceIntent;
    /**
     * Performs the actual bindService/unbindService calls and receives the onBind, onUnbind and
     * onError callbacks.
     */
    ScanServiceConsumer mScanServiceConsumer;
    /**
     * Turns true only in onServiceConnected and false again on unbind or disconnect; in this class
     * mService is non-null exactly while it is true, so it guards every mService call.
     */
    boolean mServiceBound;

    /**
     * Constructor
     */
    public ScanServiceManager(@NonNull Context context, @NonNull ScanServiceConsumer consumer) {
        // An explicit intent for BeaconScanService, built from the application context.
        mServiceIntent = new Intent(context.getApplicationContext(), BeaconScanService.class);
        mScanServiceConsumer = consumer;
    }

    /**
     * Service connected method
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the binder comes from BeaconScanService; any other binder would throw
        // ClassCastException here.
        BeaconScanService.BeaconScanServiceBinder binder = (BeaconScanService.BeaconScanServiceBinder) service;
        mService = binder.getService();
        mServiceBound = true;
        // Registers this manager before the replay below, so the service knows the id before
        // listeners and regions arrive under it.
        mService.registerManager(new ScanServiceManagerWrapper(this));
        // Pushes listeners, regions and WiBeats that were set while unbound.
        sendDataToService();
        // Scanning starts on every connection; a stopScan made before binding has no effect,
        // because unbound calls are ignored.
        mService.startScan();
        // The consumer is told last, once the service is fully set up.
        mScanServiceConsumer.onBind();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A lost connection is reported to the consumer as SERVICE_INTERNAL_ERROR.
        mService = null;
        mServiceBound = false;
        mScanServiceConsumer.onError(ScanError.SERVICE_INTERNAL_ERROR);
        // Unbinding here stops the connection from being re-established automatically; the client
        // must call bind again, which then replays the retained local state.
        mScanServiceConsumer.unbindService(this);
        mScanServiceConsumer.onUnbind();
    }

    /**
     * Bind service
     */
    public void bind() {
        // The flag only becomes true once onServiceConnected runs, so each call made before then
        // reaches bindService again.
        if (!mServiceBound) {
            // BIND_AUTO_CREATE creates the service if it is not running.
            mScanServiceConsumer.bindService(mServiceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbind service
     */
    public void unbind() {
        // Does nothing if the connection has not completed yet.
        if (mServiceBound) {
            // Removes this manager's registration by id before the reference is dropped; listeners
            // and regions stay stored locally.
            mService.removeManager(mId);
            mService = null;
            mServiceBound = false;
            mScanServiceConsumer.unbindService(this);
            mScanServiceConsumer.onUnbind();
        }
    }

    /**
     * Return true if service is bound
     */
    public boolean isBound() {
        return mServiceBound;
    }

    // ======================================================== //
    // SCAN SETTINGS
    // ======================================================== //

    /**
     * Set foreground scan period
     *
     * @param period         scan period for total scan period
     * @param betweenPeriods wait time for total scan period
     */
    public void setForegroundScanPeriod(int period, int betweenPeriods) {
        // The service holds the same ScanConfig object through the wrapper, so while unbound the
        // change is simply stored and is seen at the next connection.
        mScanConfig.setForegroundScanPeriod(period, betweenPeriods);
        if (mServiceBound) mService.updateConfig();
    }

    /**
     * Set background scan rate
     *
     * @param scanPeriod  scan period for total scan period
     * @param waitPeriod  wait period for total scan period
     */
    public void setBackgroundScanPeriod(int scanPeriod, int waitPeriod) {
        mScanConfig.setBackgroundScanPeriod(scanPeriod, waitPeriod);
        if (mServiceBound) mService.updateConfig();
    }

    /**
     * Set scan mode
     *
     * @param mode New scan mode
     */
    public void setScanMode(int mode) {
        mScanConfig.setScanMode(mode);
        if (mServiceBound) mService.updateConfig();
    }

    /**
     * @param isInBackground Switch between foreground and background scan rate.
     */
    public void setBackgroundMode(boolean isInBackground) {
        // BackgroundScanManager calls this with true from its constructor, before any bind, so
        // only the config changes then.
        mScanConfig.setBackgroundMode(isInBackground);
        if (mServiceBound) mService.updateConfig();
    }

    // ======================================================== //
    // START/STOP SCAN
    // ======================================================== //

    /**
     * Start
     */
    public void startScan() {
        // No-op while unbound; a connection starts scanning anyway.
        if (mServiceBound) mService.startScan();
    }

    /**
     * Stop
     */
    public void stopScan() {
        if (mServiceBound) mService.stopScan();
    }

    /**
     * Is scanning?
     */
    public boolean isScanning() {
        // The short-circuit avoids dereferencing mService, which is null while unbound.
        return mServiceBound && mService.isScanning();
    }

    // ======================================================== //
    // MONITORING
    // ======================================================== //

    /**
     * add listener
     */
    public void setMonitoringListener(MonitoringListener listener) {
        // A null listener clears instead. The value is stored first so it can be replayed; while
        // unbound it is only stored.
        if (listener != null) {
            mMonitoringListener = listener;
            if (mServiceBound) mService.addMonitoringListener(mId, listener);
        } else {
            clearMonitoringListener();
        }
    }

    /**
     * Clear listener
     */
    public void clearMonitoringListener() {
        // Cleared locally even when unbound, so sendDataToService will not replay it.
        mMonitoringListener = null;
        if (mServiceBound) mService.removeMonitoringListener(mId);
    }

    // ======================================================== //
    // RANGING
    // ======================================================== //

    /**
     * add listener
     */
    public void setRangingListener(RangingListener listener) {
        // Same store-then-forward pattern as setMonitoringListener.
        if (listener != null) {
            mRangingListener = listener;
            if (mServiceBound) mService.addRangingListener(mId, listener);
        } else {
            clearRangingListener();
        }
    }

    /**
     * Clear listener
     */
    public void clearRangingListener() {
        mRangingListener = null;
        if (mServiceBound) mService.removeRangingListener(mId);
    }

    // ======================================================== //
    // SCAN
    // ======================================================== //

    /**
     * add listener
     */
    public void setScanListener(ScanListener listener) {
        // Same store-then-forward pattern; null delegates to clearScanListener.
        if (listener != null) {
            mScanListener = listener;
            if (mServiceBound) mService.addScanListener(mId, listener);
        } else {
            clearScanListener();
        }
    }

    /**
     * Clear listener
     */
    public void clearScanListener() {
        mScanListener = null;
        if (mServiceBound) mService.removeScanListener(mId);
    }

    // ======================================================== //
    // RAW SCAN
    // ======================================================== //

    /**
     * add listener
     */
    public void setRawScanListener(RawScanListener listener) {
        // Same pattern for raw scan results.
        if (listener != null) {
            mRawScanListener = listener;
            if (mServiceBound) mService.addRawScanListener(mId, listener);
        } else {
            clearRawScanListener();
        }
    }

    /**
     * Clear listener
     */
    public void clearRawScanListener() {
        mRawScanListener = null;
        if (mServiceBound) mService.removeRawScanListener(mId);
    }

    // ======================================================== //
    // WI_BEAT
    // ======================================================== //

    /**
     * add listener
     */
    public void setWiBeatMonitoringListener(WiBeatMonitoringListener listener) {
        // Same pattern for WiBeat monitoring events.
        if (listener != null) {
            mWiBeatMonitoringListener = listener;
            if (mServiceBound) mService.addWiBeatMonitoringListener(mId, listener);
        } else {
            clearWiBeatMonitoringListener();
        }
    }

    /**
     * Clear listener
     */
    public void clearWiBeatMonitoringListener() {
        mWiBeatMonitoringListener = null;
        if (mServiceBound) mService.removeWiBeatMonitoringListener(mId);
    }

    // ======================================================== //
    // REGIONS SETTINGS
    // ======================================================== //

    /**
     * Add scan region for monitoring
     */
    public void addMonitoringRegion(@NonNull Region region) {
        // The HashSet ignores a duplicate region, by Region's equality, but the service still
        // receives it when bound.
        mMonitoringRegions.add(region);
        if (mServiceBound) {
            // The service API takes collections, so the single region is wrapped in a one-element
            // list.
            ArrayList<Region> regions = new ArrayList<>(1);
            regions.add(region);
            mService.addMonitoringRegions(mId, regions);
        }
    }

    /**
     * Remove scan region for monitoring
     */
    public void removeMonitoringRegion(@NonNull Region region) {
        // Removing a region that was never added leaves the set unchanged but is still forwarded
        // when bound.
        mMonitoringRegions.remove(region);
        if (mServiceBound) {
            ArrayList<Region> regions = new ArrayList<>(1);
            regions.add(region);
            mService.removeMonitoringRegions(mId, regions);
        }
    }

    /**
     * Add scan region for monitoring
     */
    public void addMonitoringRegion(@NonNull Collection<Region> regions) {
        // The caller's collection is passed to the service as given, not as a copy.
        mMonitoringRegions.addAll(regions);
        if (mServiceBound) {
            mService.addMonitoringRegions(mId, regions);
        }
    }

    /**
     * Remove scan region for monitoring
     */
    public void removeMonitoringRegion(@NonNull Collection<Region> regions) {
        // removeAll on the local set, then the same collection goes to the service.
        mMonitoringRegions.removeAll(regions);
        if (mServiceBound) {
            mService.removeMonitoringRegions(mId, regions);
        }
    }

    /**
     * Add scan region for ranging
     */
    public void addRangingRegion(@NonNull Region region) {
        // Same single-element wrapping as addMonitoringRegion.
        mRangingRegions.add(region);
        if (mServiceBound) {
            ArrayList<Region> regions = new ArrayList<>(1);
            regions.add(region);
            mService.addRangingRegions(mId, regions);
        }
    }

    /**
     * Remove scan region for ranging
     */
    public void removeRangingRegion(@NonNull Region region) {
        // Forwarded even if the region was not in the local set.
        mRangingRegions.remove(region);
        if (mServiceBound) {
            ArrayList<Region> regions = new ArrayList<>(1);
            regions.add(region);
            mService.removeRangingRegions(mId, regions);
        }
    }

    /**
     * Add scan region for ranging
     */
    public void addRangingRegion(@NonNull Collection<Region> regions) {
        // The caller's collection is handed to the service directly.
        mRangingRegions.addAll(regions);
        if (mServiceBound) {
            mService.addRangingRegions(mId, regions);
        }
    }

    /**
     * Remove scan region for ranging
     */
    public void removeRangingRegion(@NonNull Collection<Region> regions) {
        // Mirrors the collection removal for monitoring regions.
        mRangingRegions.removeAll(regions);
        if (mServiceBound) {
            mService.removeRangingRegions(mId, regions);
        }
    }

    // ======================================================== //
    // WI_BEAT SETTINGS
    // ======================================================== //

    /**
     * Add WiBeat for monitoring
     */
    public void addMonitoringWiBeat(@NonNull WiBeat wiBeat) {
        // Duplicates collapse locally but are still sent to the service.
        mMonitoredWiBeats.add(wiBeat);
        if (mServiceBound) {
            ArrayList<WiBeat> wiBeats = new ArrayList<>(1);
            wiBeats.add(wiBeat);
            mService.addMonitoringWiBeat(mId, wiBeats);
        }
    }

    /**
     * Remove WiBeat from monitoring
     */
    public void removeMonitoringWiBeat(WiBeat wiBeat) {
        // Unlike the other removers, the parameter is not annotated @NonNull.
        mMonitoredWiBeats.remove(wiBeat);
        if (mServiceBound) {
            ArrayList<WiBeat> wiBeats = new ArrayList<>(1);
            wiBeats.add(wiBeat);
            mService.removeMonitoringWiBeat(mId, wiBeats);
        }
    }

    /**
     * Add WiBeats for monitoring
     */
    public void addMonitoringWiBeat(@NonNull Collection<WiBeat> wiBeats) {
        // The collection is forwarded as given.
        mMonitoredWiBeats.addAll(wiBeats);
        if (mServiceBound) {
            mService.addMonitoringWiBeat(mId, wiBeats);
        }
    }

    /**
     * Remove WiBeats from monitoring
     */
    public void removeMonitoringWiBeat(@NonNull Collection<WiBeat> wiBeats) {
        // Local removeAll, then the same collection goes to the service.
        mMonitoredWiBeats.removeAll(wiBeats);
        if (mServiceBound) {
            mService.removeMonitoringWiBeat(mId, wiBeats);
        }
    }

    /**
     * Remove monitoring WiBeats
     */
    public void clearMonitoringWiBeat() {
        // The service is told before the clear because mMonitoredWiBeats itself is passed;
        // clearing first would send an empty set and remove nothing.
        if (mServiceBound) {
            mService.removeMonitoringWiBeat(mId, mMonitoredWiBeats);
        }
        mMonitoredWiBeats.clear();
    }

    // ======================================================== //
    // PRIVATE
    // ======================================================== //

    private void sendDataToService() {
        // Replays listeners before regions and WiBeats. Null listeners and empty sets are skipped,
        // and the live HashSets are passed, not copies.
        if (mRawScanListener != null) mService.addRawScanListener(mId, mRawScanListener);
        if (mScanListener != null) mService.addScanListener(mId, mScanListener);
        if (mRangingListener != null) mService.addRangingListener(mId, mRangingListener);
        if (mMonitoringListener != null) mService.addMonitoringListener(mId, mMonitoringListener);
        if (mWiBeatMonitoringListener != null)
            mService.addWiBeatMonitoringListener(mId, mWiBeatMonitoringListener);
        if (!mMonitoringRegions.isEmpty())
            mService.addMonitoringRegions(mId, mMonitoringRegions);
        if (!mRangingRegions.isEmpty())
            mService.addRangingRegions(mId, mRangingRegions);
        if (!mMonitoredWiBeats.isEmpty())
            mService.addMonitoringWiBeat(mId, mMonitoredWiBeats);
    }
}
