package com.quasavia.wibeat.sdk.monitoring.service;

import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;
import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.utils.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Класс для хранения состояния добавленного WiBeat'а. Также обновляет зоны вхождения.
 */

class WiBeatZoneState {

    /**
     * Minimum time in ms since the last zone change before a move to a farther zone is accepted.
     * Moves to a closer zone apply at once.
     */
    private static final int MIN_TIME_AFTER_ENTER_FRAME = 5000;
    private static final String TAG = WiBeatZoneState.class.getSimpleName();

    private final int mConsumerId;

    private final WiBeat mWiBeat;

    /**
     * Both fields start as UNKNOWN until a matching frame or a timeout changes them.
     */
    private volatile ProximityZone mPreviousProximityZone = ProximityZone.UNKNOWN;
    private volatile ProximityZone mProximityZone = ProximityZone.UNKNOWN;
    /**
     * Timestamp of the last matching frame. The 30000 ms timeout is measured from it.
     */
    private volatile long mLastUpdateTime;
    private volatile long mLastChangeTime;

    private volatile boolean mNearToWiBeat;
    private Lock lock = new ReentrantLock();

    public WiBeatZoneState(int consumerId, @NonNull WiBeat wiBeat) {
        mConsumerId = consumerId;
        mWiBeat = wiBeat;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WiBeatZoneState that = (WiBeatZoneState) o;

        if (mConsumerId != that.mConsumerId) {
            return false;
        }

        return mWiBeat.equals(that.mWiBeat);
    }

    @Override
    public int hashCode() {
        int result = mWiBeat.hashCode();
        result = 31 * result + mConsumerId;
        return result;
    }

    public boolean isNearToWiBeat() {
        return mNearToWiBeat;
    }

    public int getConsumerId() {
        return mConsumerId;
    }

    public ProximityZone getPreviousProximityZone() {
        return mPreviousProximityZone;
    }

    public ProximityZone getProximityZone() {
        return mProximityZone;
    }

    public WiBeat getWiBeat() {
        return mWiBeat;
    }

    public long getLastChangeTime() {
        return mLastChangeTime;
    }

    /**
     * @param frame Обновленный фрейм
     * @return true, если обновлен прокси. зоны. Иначе - false
     */
    public boolean updateState(BaseFrame frame){

        boolean result = false;

        // Frames match by MAC, ignoring case. Frames from other devices change nothing, not even
        // the near flag.
        if (mWiBeat.getMac().equalsIgnoreCase(frame.getBluetoothDevice().getAddress())){
            mLastUpdateTime = frame.getTimestamp();

            try {
                lock.lock();
                checkNearToWiBeat(frame);

                ProximityZone newProximityZone = frame.getProximityZone();
                // && binds tighter than ||. A closer zone always wins, and a farther zone wins
                // only after more than 5000 ms since the last change. For example, after a change
                // at 20000, a farther frame at 24000 is ignored and one at 25500 is accepted. A
                // zone at equal distance never changes the state. A frame without a distance (TLM,
                // tag) gives UNKNOWN, which is no closer zone.
                if (newProximityZone != ProximityZone.UNKNOWN && newProximityZone.getDistance() < mProximityZone.getDistance() ||
                        newProximityZone.getDistance() > mProximityZone.getDistance() &&
                                frame.getTimestamp() - mLastChangeTime > MIN_TIME_AFTER_ENTER_FRAME){
                    mPreviousProximityZone = mProximityZone;
                    mProximityZone = newProximityZone;

                    Log.d(TAG, "Reg. " + mWiBeat.getMac() + ": From " + mPreviousProximityZone + " to " + newProximityZone);
                    result = true;

                    // The change time comes from the frame's timestamp, so the 5000 ms gap
                    // compares frame times.
                    mLastChangeTime = mLastUpdateTime;
                }
            } finally {
                lock.unlock();
            }
        }

        return result;
    }

    /**
     * @return true, если обновлен прокси. зоны. Иначе - false
     */
    public boolean updateOutsideWithTimeout(){

        boolean result = false;
        mNearToWiBeat = false;

        try {
            lock.lock();
            long timestamp = System.currentTimeMillis();
            // A zone that is already UNKNOWN is left alone, so the timeout is reported only once.
            // Here the change time comes from the wall clock, not from a frame.
            if (mProximityZone != ProximityZone.UNKNOWN && timestamp - mLastUpdateTime > MonitoringRegionState.MONITORING_LIFE_TIME_MS){
                mPreviousProximityZone = mProximityZone;
                mProximityZone = ProximityZone.UNKNOWN;

                Log.d(TAG, "Reg. " + mWiBeat.getMac() + ": From " + mPreviousProximityZone + " to " + mProximityZone);
                result = true;
                mLastChangeTime = timestamp;

            }
        }finally {
            lock.unlock();
        }

        return result;
    }

    private void checkNearToWiBeat(BaseFrame frame) {
        // Unlike regions, a WiBeat can count as near whatever its zone is.
        mNearToWiBeat = frame.getDistance() <= ProximityZone.NEAR.getDistance() + QuasaviaSDK.getAdditionalNearDistance();
    }
}
