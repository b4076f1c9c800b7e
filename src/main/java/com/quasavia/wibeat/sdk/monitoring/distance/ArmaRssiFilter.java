/*
 * Smooths each frame's RSSI per Bluetooth device address with an exponential moving average held
 * in a concurrent map. A stored value older than thirty seconds restarts from the raw reading.
 * Subclasses can pass a speed per frame through the protected overload.
 */
package com.quasavia.wibeat.sdk.monitoring.distance;

import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArmaRssiFilter implements RssiFilter {
    private static final long RSSI_VALUE_LIFE_TIME_MS = 30_000;

    private ConcurrentHashMap<String, RssiFilterValue> mValuesHashMap = new ConcurrentHashMap<>();
    private final double mArmaSpeed;

    public ArmaRssiFilter(double armaSpeed) {
        mArmaSpeed = armaSpeed;
    }

    public ArmaRssiFilter() {
        this(0.1);
    }

    @Override
    public void smooth(BaseFrame frame) {
        smooth(frame, mArmaSpeed);
    }

    protected void smooth(@NonNull BaseFrame baseFrame, double armaSpeed) {
        long currentTime = System.currentTimeMillis();
        RssiFilterValue value = mValuesHashMap.get(baseFrame.getBluetoothDevice().getAddress());
        // On a first or stale reading the frame keeps its raw RSSI; only the averaging branch
        // writes a value back.
        if (value == null) {
            value = new RssiFilterValue();
            value.mRssi = baseFrame.getRSSI();
            value.mTimestamp = currentTime;
            mValuesHashMap.put(baseFrame.getBluetoothDevice().getAddress(), value);
        } else {
            if (currentTime - value.mTimestamp > RSSI_VALUE_LIFE_TIME_MS) {
                value.mRssi = baseFrame.getRSSI();
                value.mTimestamp = currentTime;
            } else {
                // Moves the stored value toward the reading by the speed fraction: stored -70,
                // reading -60 and speed 0.1 give -69.
                value.mRssi -= (value.mRssi - baseFrame.getRSSI()) * armaSpeed;
                value.mTimestamp = currentTime;

                baseFrame.setRSSI((int) value.mRssi);
                // Expired entries are purged only here, when an existing fresh entry is averaged.
                for (Map.Entry<String, RssiFilterValue> entry : mValuesHashMap.entrySet()) {
                    if (currentTime - entry.getValue().mTimestamp > RSSI_VALUE_LIFE_TIME_MS) {
                        mValuesHashMap.remove(entry.getKey());
                    }
                }
            }
        }
    }

    private static class RssiFilterValue {
        private double mRssi;
        private long mTimestamp;
    }
}
