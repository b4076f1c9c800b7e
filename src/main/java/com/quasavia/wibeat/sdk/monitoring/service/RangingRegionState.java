/*
 * Collects, for one consumer and one region, the frames that pass the region check and its
 * distance check. The list keeps one entry per equal frame, holding the copy added most recently.
 * addFrame writes and getBeaconsList reads under one lock. The reader gets a snapshot copy, so
 * callers can iterate it while new frames arrive. clear empties the list without touching the
 * region.
 */
package com.quasavia.wibeat.sdk.monitoring.service;

import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class RangingRegionState {

    private final int mConsumerId;
    private Region mRegion;

    private Lock lock = new ReentrantLock();
    private volatile List<BaseFrame> mBeaconsList = new ArrayList<>();


    public RangingRegionState(int consumerId, Region region) {
        mConsumerId = consumerId;
        mRegion = region;
    }


    /**
     * Two states are equal when consumer id and region match. hashCode mixes the same two fields.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RangingRegionState that = (RangingRegionState) o;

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

    public Region getRegion() {
        return mRegion;
    }


    public List<BaseFrame> getBeaconsList(){
        List<BaseFrame> copy;

        lock.lock();
        try {
            // The copy is taken under the lock, so the caller never sees a half-updated list.
            copy = new ArrayList<>(mBeaconsList);
        } finally {
            lock.unlock();
        }

        return copy;
    }

    public void clear() {
        lock.lock();
        try {
            mBeaconsList.clear();
        } finally {
            lock.unlock();
        }
    }

    public void addFrame(BaseFrame baseFrame) {

        // Frames that fail either check are ignored without taking the lock.
        if (mRegion.checkBeaconInRegion(baseFrame) &&
                mRegion.checkBeaconInRegionWithDistance(baseFrame)){
            lock.lock();
            try {
                // The lookup uses BaseFrame equality, so a repeat frame replaces the stored one
                // instead of growing the list.
                int index = mBeaconsList.indexOf(baseFrame);
                if (index >= 0){
                    mBeaconsList.set(index, baseFrame);
                } else {
                    mBeaconsList.add(baseFrame);
                }
            } finally {
                lock.unlock();
            }
        }

    }

    public int getConsumerId() {
        return mConsumerId;
    }

}
