package com.quasavia.wibeat.sdk.rtls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.VenueManager;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.monitoring.ScanServiceManager;
import com.quasavia.wibeat.sdk.monitoring.config.ScanConfig;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.listeners.ScanListener;
import com.quasavia.wibeat.sdk.monitoring.listeners.ScanServiceConsumer;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.geojson.LngLatAlt;

/**
 * The class for collection all beacons and calculation location of user.
 *
 * <p><strong>Note:</strong> It is recommended builder should be destroyed via {@link #destroy() destroy} method
 * when calculating location has finished. Location updates can be received via {@link LocationListener}.</p>
 */
public class RTLSManager implements ScanListener {
    /**
     * Half the equator length in meters on the spherical Mercator projection used by the
     * conversions below.
     */
    private static final double HALF_CIRCLE_DISTANCE = 20037508.34;
    private Context mAppContext;
    private LocationListener mLocationListener;
    private int mMinUpdatePeriod = 1500; //milliseconds

    private HashMap<String, WiBeat> mWiBeatsMap = new HashMap<>();
    private HashMap<String, Double> mWiBeatsDistanceMap = new HashMap<>();
    private float mMinRSSI = -75f;
    private int mMinCountOfUniqueWiBeat = 2;

    //cached data
    private final SparseArray<double[]> lastPositions = new SparseArray<>();
    private final SparseArray<HashSet<String>> wiBeatGroup = new SparseArray<>();
    private int biggestGroup = -1;

    //last system time when the calculation was done
    private long mLastUpdateTime;

    private ScanServiceManager mScanServiceManager;
    private WiBeatBroadcastReceiver mBroadcastReceiver;

    private double startX;
    private double startY;


    /**
     * Loads cached WiBeats, asks for a venue sync, listens for list updates, then binds the scan
     * service.
     */
    public RTLSManager(@NonNull Context context, @NonNull LocationListener locationListener) {
        mAppContext = context.getApplicationContext();
        mLocationListener = locationListener;
        //init WiBeats data
        List<WiBeat> wiBeatList = QuasaviaSDK.getVenueManager().getWiBeatList();
        if (wiBeatList != null) {
            setWiBeats(wiBeatList);
        }
        QuasaviaSDK.getVenueManager().runSynchronization();
        subscribesToVenueUpdate();

        //start scan service
        mScanServiceManager = new ScanServiceManager(mAppContext, new ScanServiceConsumer() {
            @Override
            public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
                return mAppContext.bindService(intent, serviceConnection, i);
            }

            @Override
            public void unbindService(ServiceConnection serviceConnection) {
                mAppContext.unbindService(serviceConnection);
            }

            @Override
            public void onBind() {
                //nothing to do here; results arrive in onScanResult()
            }

            @Override
            public void onUnbind() {
            }

            @Override
            public void onError(ScanError scanError) {
                mLocationListener.onError(scanError);
            }
        });
        mScanServiceManager.setScanListener(this);
        mScanServiceManager.setScanMode(ScanConfig.SCAN_MODE_LOW_LATENCY);
        //active scan mode takes 5 seconds and after waiting 0 seconds and again active mode
        mScanServiceManager.setForegroundScanPeriod(5000, 0);
        mScanServiceManager.bind();
    }

    @Override
    public void onScanResult(BaseFrame baseFrame) {
        // WiBeats are keyed by MAC, so frames from unknown devices are ignored.
        final WiBeat wiBeat = mWiBeatsMap.get(baseFrame.getBluetoothDevice().getAddress());
        // A distance of -1 means none was computed. RSSI must be strictly above the threshold.
        if (wiBeat != null && baseFrame.getDistance() != -1 && baseFrame.getRSSI() > mMinRSSI) {
            // Only the latest distance per beacon is kept in a cycle.
            mWiBeatsDistanceMap.put(wiBeat.getMac(), (double) baseFrame.getDistance());
            HashSet<String> floorWiBeatsSet = wiBeatGroup.get(wiBeat.getFloorId());
            if (floorWiBeatsSet == null) {
                floorWiBeatsSet = new HashSet<>();
                wiBeatGroup.append(wiBeat.getFloorId(), floorWiBeatsSet);
            }
            floorWiBeatsSet.add(wiBeat.getMac());

            // biggestGroup is the floor with the most distinct beacons this cycle. On a tie, the
            // earlier floor is kept.
            if (biggestGroup == -1) {
                biggestGroup = wiBeat.getFloorId();
            } else {
                //find the floor with most of the WiBeat beacons
                int biggest = wiBeatGroup.get(biggestGroup).size();
                int floorSize = floorWiBeatsSet.size();
                if (biggest < floorSize) {
                    biggestGroup = wiBeat.getFloorId();
                }
            }

            // Throttled by frame timestamp. mLastUpdateTime starts at 0, so the first accepted
            // frame triggers an attempt.
            if (baseFrame.getTimestamp() - mLastUpdateTime > mMinUpdatePeriod) {
                mLastUpdateTime = baseFrame.getTimestamp();
                sendNewPosition();
            }
        }
    }

    /**
     * Returns the min RSSI threshold that is used in location calculation.
     * The {@link WiBeat} beacons with lower signal from a user device will be ignored.
     *
     * @return the minimum RSSI range.
     */
    public float getMinRSSI() {
        return mMinRSSI;
    }

    /**
     * Set the min RSSI threshold that is used in location calculation.
     * The {@link WiBeat} beacons with lower signal from a user device will be ignored.
     *
     * @param mMinRSSI the minimum RSSI range.
     */
    public void setMinRSSI(float mMinRSSI) {
        this.mMinRSSI = mMinRSSI;
    }

    /**
     * Returns the needed count of unique {@link WiBeat} beacons to calculation location.
     *
     * @return the needed count of unique {@link WiBeat} beacons.
     */
    public int getMinCountOfUniqueWiBeat() {
        return mMinCountOfUniqueWiBeat;
    }

    /**
     * Sets the needed count of unique {@link WiBeat} beacons to calculation location. Default is 2.
     *
     * @param minCountOfUniqueWiBeat the needed count of unique {@link WiBeat} beacons.
     */
    public void setMinCountOfUniqueWiBeat(int minCountOfUniqueWiBeat) {
        this.mMinCountOfUniqueWiBeat = minCountOfUniqueWiBeat;
    }

    /**
     * Returns minimal delay in milliseconds that must be between location calculations.
     *
     * @return delay in milliseconds.
     */
    public int getMinUpdatePeriod() {
        return mMinUpdatePeriod;
    }

    /**
     * Set minimal delay in milliseconds that must be between location calculations.
     *
     * @param mMinUpdatePeriod delay in milliseconds.
     */
    public void setMinUpdatePeriod(int mMinUpdatePeriod) {
        this.mMinUpdatePeriod = mMinUpdatePeriod;
    }

    /**
     * If this method will be called then the module loses attached to the service, all resources will be released
     * and location value objects not sending.
     */
    public void destroy() {
        // A second call does nothing because the manager is nulled.
        if (mScanServiceManager != null) {
            unsubscribesFromVenueUpdate();
            mScanServiceManager.unbind();
            mScanServiceManager = null;
        }
    }

    /*WiBeat section*/

    private void setWiBeats(@NonNull List<WiBeat> wiBeatList) {
    	// An empty list leaves the previous data untouched.
    	if (wiBeatList.size() > 0) {
	        clearCycleData();
	
	        //per-floor initial positions (mean of the projected coordinates) and the local origin
	        startX = Double.MAX_VALUE;
	        startY = Double.MAX_VALUE;
	        final SparseIntArray counters = new SparseIntArray();
	        lastPositions.clear();
	        mWiBeatsMap.clear();
	        for (WiBeat wiBeat : wiBeatList) {
	            mWiBeatsMap.put(wiBeat.getMac(), wiBeat);
	            LngLatAlt coordinates = wiBeat.getCoordinates();
	            // x comes from latitude and y from longitude here. The reverse conversion in
	            // sendNewPosition() keeps the same pairing.
	            double x = latitudeToMeters(coordinates.getLatitude());
	            double y = longitudeToMeters(coordinates.getLongitude());
	            if (x < startX) {
	                startX = x;
	            }
	            if (y < startY) {
	                startY = y;
	            }
	            int floor = wiBeat.getFloorId();
	            double[] pXY = lastPositions.get(floor);
	            if (pXY == null) {
	                pXY = new double[2];
	                lastPositions.put(floor, pXY);
	                counters.put(floor, 1);
	            } else {
	                counters.put(floor, counters.get(floor) + 1);
	            }
	            pXY[0] += x;
	            pXY[1] += y;
	        }
	        for (int i = 0; i < counters.size(); i++) {
	            int floor = counters.keyAt(i);
	            double[] pXY = lastPositions.get(floor);
	            pXY[0] = pXY[0] / counters.get(floor);
	            pXY[1] = pXY[1] / counters.get(floor);
	            //round the set to zero point
	            pXY[0] = pXY[0] - startX;
	            pXY[1] = pXY[1] - startY;
            }
    	}
    }

    private void sendNewPosition() {
        // With no floor chosen (-1), the empty default set skips the calculation.
        HashSet<String> floorWiBeatsSet = wiBeatGroup.get(biggestGroup, new HashSet<String>());
        if (floorWiBeatsSet.size() >= mMinCountOfUniqueWiBeat) {
            double[] px = new double[floorWiBeatsSet.size()];
            double[] py = new double[floorWiBeatsSet.size()];
            double[] dist = new double[floorWiBeatsSet.size()];
            int index = 0;
            for (String mac : floorWiBeatsSet) {
                // Every MAC in a floor group was put into the distance map in the same cycle,
                // because both are cleared together.
                double distance = mWiBeatsDistanceMap.get(mac);
                WiBeat wiBeat = mWiBeatsMap.get(mac);
                LngLatAlt coordinates = wiBeat.getCoordinates();
                // Mercator meters are 1/cos(latitude) ground meters, so the distance is scaled to them
                dist[index] = distance / Math.cos(Math.toRadians(coordinates.getLatitude()));
                px[index] = (latitudeToMeters(coordinates.getLatitude())) - startX;
                py[index] = (longitudeToMeters(coordinates.getLongitude())) - startY;

                if (mLocationListener != null) {
                    mLocationListener.onNewDistance(wiBeat, distance);
                }
                index++;
            }
            //get last calculated result
            double[] pXY = lastPositions.get(biggestGroup);
            //using initial value and array with WiBeat positions and distances to calculate new user location
            LevenbergMarquardtWrapper.multilateration(px, py, dist, px.length, pXY);
            //translate new location to latitude/longitude in order to return results to client
            if (mLocationListener != null) {
                mLocationListener.onLocationUpdate(biggestGroup, new Pair<>(metersToLatitude(pXY[0] + startX), metersToLongitude(pXY[1] + startY)));
            }
            // Cycle data is cleared only after a position is sent. Below the minimum beacon count,
            // data keeps accumulating.
            clearCycleData();
        }
    }

    private void clearCycleData() {
        mWiBeatsDistanceMap.clear();
        wiBeatGroup.clear();
        biggestGroup = -1;
    }

    private void subscribesToVenueUpdate() {
        mBroadcastReceiver = new WiBeatBroadcastReceiver();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mAppContext);
        manager.registerReceiver(mBroadcastReceiver, new IntentFilter(VenueManager.WI_BEATS_UPDATED_ACTION));
    }

    private void unsubscribesFromVenueUpdate() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mAppContext);
        manager.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
    }

    private double latitudeToMeters(double lat) {
        // Mercator y in degrees, then scaled. For example, lat 0 gives ln(tan(π/4)) = 0, so 0 m.
        double sincos = Math.log(Math.tan(((90 + lat) * Math.PI) / 360)) / (Math.PI / 180);
        sincos = HALF_CIRCLE_DISTANCE * sincos;
        return sincos / 180;
    }

    private double longitudeToMeters(double lon) {
        // For example, lon 180 gives 20037508.34 m.
        double res = HALF_CIRCLE_DISTANCE * lon;
        return res / 180;
    }

    private double metersToLatitude(double meters) {
        // Inverse of latitudeToMeters(). For example, 0 m gives atan(1)·360/π − 90 = 0.
        return Math.atan(Math.exp(meters * Math.PI / HALF_CIRCLE_DISTANCE)) * 360 / Math.PI - 90;
    }

    private double metersToLongitude(double meters) {
        return 180 * meters / HALF_CIRCLE_DISTANCE;
    }

    private class WiBeatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // when WiBeat beacons list are updated by server location calculation module switch to the new value
            VenueManager venueManager = QuasaviaSDK.getVenueManager();
            List<WiBeat> wiBeatList = venueManager.getWiBeatList();
            if (wiBeatList != null) {
                setWiBeats(wiBeatList);
            }
        }
    }
}
