/*
 * Gives the scan service read access to a manager's id, its live ScanConfig and its consumer, and
 * nothing else; the package-private constructor limits creation to this package.
 */
package com.quasavia.wibeat.sdk.monitoring;

import com.quasavia.wibeat.sdk.monitoring.config.ScanConfig;
import com.quasavia.wibeat.sdk.monitoring.listeners.ScanServiceConsumer;

public class ScanServiceManagerWrapper {

    private final ScanServiceManager mScanServiceManager;

    ScanServiceManagerWrapper(ScanServiceManager manager) {
        mScanServiceManager = manager;
    }

    public int getId() {
        return mScanServiceManager.mId;
    }

    public ScanConfig getScanConfig() {
        return mScanServiceManager.mScanConfig;
    }

    public ScanServiceConsumer getConsumer() {
        return mScanServiceManager.mScanServiceConsumer;
    }
}
