/*
 * Tracks whether the device is inside one region for one consumer, using the frames last seen
 * within the region's radius. updateState takes each scanned frame and adds, refreshes or drops
 * its entry. updateOutsideWithTimeout separately expires entries that have stopped being
 * refreshed. Both work under one lock that guards the list and the in-region flag, so each change
 * of that flag is reported only by the call that makes it.
 */
package com.quasavia.wibeat.sdk.monitoring.service;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;
import com.quasavia.wibeat.sdk.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class MonitoringRegionState {

    /**
     * Grace period in ms. When only one beacon is in the list, an out-of-radius frame drops it
     * only if that frame is more than this much newer than the stored copy.
     */
    public static final int MIN_TIME_AFTER_ENTER_FRAME = 3000;
    /**
     * Frames older than this many ms are expired by updateOutsideWithTimeout. WiBeatZoneState uses
     * the same limit.
     */
    public static final int MONITORING_LIFE_TIME_MS = 30000;

    private static final String TAG = MonitoringRegionState.class.getSimpleName();

    private final int mConsumerId;

    private Region mRegion;
    private BaseFrame mFirstFrame;   //первый фрейм, полученный для данного монитора
    private volatile boolean mNearToRegion;

    private volatile boolean mInRegion;

    private Lock lock = new ReentrantLock();

    /**
     * An empty list is what counts as being outside the region.
     */
    private volatile List<BaseFrame> mBeaconsList = new LinkedList<>();


    public MonitoringRegionState(int consumerId, Region region) {
        mConsumerId = consumerId;
        mRegion = region;
    }


    public boolean isInRegion() {
        return mInRegion;
    }

    public Region getRegion() {
        return mRegion;
    }

    public BaseFrame getFirstFrame() {
        return mFirstFrame;
    }

    public boolean isNearToRegion() {
        return mNearToRegion;
    }


    /**
     * Identity is the pair of consumer id and region, so the same region registered by two
     * consumers gives two distinct states. hashCode mixes the same two fields.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MonitoringRegionState that = (MonitoringRegionState) o;

        if (mConsumerId != that.mConsumerId) {
            return false;
        }

        return mRegion.equals(that.mRegion);
    }

    @Override
    public int hashCode() {
        int result = mRegion.hashCode();
        result = 31 * result + mConsumerId;
        return result;
    }

    /**
     * Обновляем состояние для монитора, если обновленный фрейм относится к зоне монитора
     *
     * @param frame Обновленный фрейм
     * @return false: состояние не обновлено (фрейм не относится к зоне) или состояние не изменилось
     *         true: состояние изменилось
     */
    public boolean updateState(BaseFrame frame){

        boolean result = false;

        // Frames of other regions return false without taking the lock.
        if (mRegion.checkBeaconInRegion(frame)){
            boolean inRadius = mRegion.checkBeaconInRegionWithDistance(frame);

            lock.lock();
            checkNearToRegion(frame);

            // The lookup uses BaseFrame equality, so a repeat frame replaces its stored copy and
            // brings its newer timestamp.
            int indexInList = mBeaconsList.indexOf(frame);

            if (inRadius) {
                if (indexInList >= 0){
                    mBeaconsList.set(indexInList, frame);
                } else {
                    mBeaconsList.add(frame);
                }

                Log.d(TAG, "Reg. " + mRegion.getRegionId() + " List size: " + mBeaconsList.size());
                // Only the move from outside to inside returns true and records the entering
                // frame. mFirstFrame is not cleared on exit.
                if (!mInRegion){
                    mInRegion = true;
                    mFirstFrame = frame;

                    result = true;
                }
                lock.unlock();
            } else {
                // For example, with one entry stored at 10000, an out-of-radius frame at 12000
                // keeps it (2000 ms), while one at 13500 removes it and reports exit.
                if (indexInList >= 0 && (mBeaconsList.size() > 1 || frame.getTimestamp() - mBeaconsList.get(indexInList).getTimestamp() > MIN_TIME_AFTER_ENTER_FRAME)){
                    mBeaconsList.remove(indexInList);

                    Log.d(TAG, "Reg. " + mRegion.getRegionId() + " List size: " + mBeaconsList.size());
                    // Exit is reported only when the last beacon leaves the list. Checked and
                    // cleared under the lock, so that a timeout pass does not report it too.
                    if (mInRegion && mBeaconsList.size() == 0){
                        mInRegion = false;

                        result = true;
                    }
                    lock.unlock();
                } else {
                    lock.unlock();
                }
            }
        }

        return result;
    }

    /**
     * Удаляет из списка фреймы, которые не обновлялись дольше {@link #MONITORING_LIFE_TIME_MS}.
     *
     * @return true - список опустел и произошел выход из региона (inRegion==false)
     */
    public boolean updateOutsideWithTimeout(){

        boolean result = false;

        mNearToRegion = false;

        long timestamp = System.currentTimeMillis();
        // Expired frames are collected first and removed after the loop, because removing inside
        // the for-each would throw ConcurrentModificationException.
        ArrayList<BaseFrame> framesToRemoveList = new ArrayList<>();

        lock.lock();
        for (BaseFrame baseFrame: mBeaconsList){
            // With the clock at 100000, a frame stamped 65000 (35000 ms old) is removed and one
            // stamped 75000 is kept.
            if (timestamp - baseFrame.getTimestamp() > MONITORING_LIFE_TIME_MS){
                framesToRemoveList.add(baseFrame);
            }
        }
        mBeaconsList.removeAll(framesToRemoveList);

        Log.d(TAG, "Reg. " + mRegion.getRegionId() + " Update with timeout. List size: " + mBeaconsList.size());
        if (mInRegion && mBeaconsList.size() == 0) {
            mInRegion = false;

            result = true;
        }
        lock.unlock();

        return result;
    }

    public int getConsumerId() {
        return mConsumerId;
    }

    /**
     * Near only when the region asks for IMMEDIATE or NEAR and this frame lies within the NEAR
     * distance plus the extra margin from QuasaviaSDK.
     */
    private void checkNearToRegion(BaseFrame frame) {
        mNearToRegion = (mRegion.getProximityZone() == ProximityZone.IMMEDIATE || mRegion.getProximityZone()== ProximityZone.NEAR) &&
                frame.getDistance() <= ProximityZone.NEAR.getDistance() + QuasaviaSDK.getAdditionalNearDistance();
    }

}
