/*
 * Keeps the process-wide distance calculator and RSSI filter in static volatile fields. Each
 * synchronized setter stores the new value and then, if a change listener is registered, passes
 * that value to it. The filter starts as an ArmaRssiFilter with its default speed, and the
 * calculator stays null until it is set. Registering a listener does not replay the current
 * values; the listener only hears later changes.
 */
package com.quasavia.wibeat.sdk.monitoring.config;

import com.quasavia.wibeat.sdk.monitoring.distance.ArmaRssiFilter;
import com.quasavia.wibeat.sdk.monitoring.distance.DistanceCalculator;
import com.quasavia.wibeat.sdk.monitoring.distance.RssiFilter;
import com.quasavia.wibeat.sdk.monitoring.listeners.ChangeGlobalConfigListener;

public abstract class GlobalScanConfig {
    private volatile static DistanceCalculator sDistanceCalculator = null;
    private volatile static RssiFilter sRSSIFilter = new ArmaRssiFilter();
    private volatile static ChangeGlobalConfigListener sGlobalConfigListener = null;

    public synchronized static void setRssiFilter(RssiFilter rssiFilter) {
        sRSSIFilter = rssiFilter;
        if (sGlobalConfigListener != null) sGlobalConfigListener.onRSSIFilterChanged(sRSSIFilter);
    }

    public synchronized static void setDistanceCalculator(DistanceCalculator distanceCalculator) {
        sDistanceCalculator = distanceCalculator;
        if (sGlobalConfigListener != null) sGlobalConfigListener.onDistanceCalculatorChanged(sDistanceCalculator);
    }


    /**
     * Returns null until setDistanceCalculator has been called.
     */
    public synchronized static DistanceCalculator getDistanceCalculator() {
        return sDistanceCalculator;
    }

    public synchronized static RssiFilter getRSSIFilter() {
        return sRSSIFilter;
    }

    public synchronized static void setChangeListener(ChangeGlobalConfigListener stateChangeListener) {
        sGlobalConfigListener = stateChangeListener;
    }
}
