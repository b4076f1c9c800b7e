package com.quasavia.wibeat.sdk.monitoring;

import android.content.Context;
import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.monitoring.listeners.BackgroundScanServiceConsumer;

/**
 * For background scanning describe your {@link com.quasavia.wibeat.sdk.monitoring.listeners.MonitoringListener},
 * {@link com.quasavia.wibeat.sdk.monitoring.listeners.RangingListener},
 * {@link com.quasavia.wibeat.sdk.monitoring.listeners.ScanListener} and  scan regions.
 */

public class BackgroundScanManager extends ScanServiceManager {
    /**
     * The consumer must be a BackgroundScanServiceConsumer, because bind() and unbind() below cast
     * it to reach startService and stopService.
     */
    public BackgroundScanManager(@NonNull Context context, @NonNull BackgroundScanServiceConsumer consumer) {
        super(context, consumer);
        // The service is not bound yet, so this only sets the stored config. The background rate
        // is used once the service connects.
        setBackgroundMode(true);
    }

    /**
     * Binds the service and, while it is not bound yet, also starts it
     */
    @Override
    public void bind() {
        super.bind();
        // Binding is asynchronous and mServiceBound only turns true in onServiceConnected. A
        // bind() before the connection arrives therefore also starts the service.
        if (!mServiceBound) {
            ((BackgroundScanServiceConsumer)mScanServiceConsumer).startService(mServiceIntent);
        }
    }

    @Override
    public void unbind() {
        super.unbind();
        // After super.unbind() the flag is always false, so every unbind() stops the service, even
        // if it was never bound.
        if (!mServiceBound) {
            ((BackgroundScanServiceConsumer)mScanServiceConsumer).stopService(mServiceIntent);
        }
    }
}
