package com.quasavia.wibeat.sdk.monitoring.listeners;

import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;

/**
 * Receives region entry and exit events, each paired with the region and the frame involved.
 */
public interface MonitoringListener {
    /**
     * Called by monitoring service when the phone is in inside at least one region at that time.
     */
    void onEnterRegion(Region region, BaseFrame frame);

    /**
     * Called by monitoring service when the phone is in outside all region at that time.
     */
    void onExitRegion(Region region, BaseFrame frame);
}
