package com.quasavia.wibeat.sdk.monitoring.listeners;

import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;

/**
 * Receives each advertisement after it has been parsed into a frame.
 */
public interface ScanListener {
    /**
     * Called by monitoring service when a Received Data.
     */
    void onScanResult(BaseFrame frame);
}
