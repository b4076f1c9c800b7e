package com.quasavia.wibeat.sdk.monitoring.listeners;

import com.quasavia.wibeat.sdk.monitoring.distance.DistanceCalculator;
import com.quasavia.wibeat.sdk.monitoring.distance.RssiFilter;

/**
 * Notified when the shared distance calculator or RSSI filter is replaced by another one.
 */
public interface ChangeGlobalConfigListener {
    /**
     * Returns the changed distance calculator.
     */
    void onDistanceCalculatorChanged(DistanceCalculator calculator);

    /**
     * Returns the changed RSSI filter.
     */
    void onRSSIFilterChanged(RssiFilter filter);
}
