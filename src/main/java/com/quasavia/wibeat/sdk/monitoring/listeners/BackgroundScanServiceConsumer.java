package com.quasavia.wibeat.sdk.monitoring.listeners;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Since the monitoring services do not provide end most interaction with the Android,
 * you need a mechanism that would provide this interaction. In frameworks with dependency injection
 * (DI), such as RoboGuice, you can declare the interface methods and DI on initialization
 * will connect the interface implementation.
 * You simply define an abstract method for your implementation,
 * the system does the rest.
 * Of course, you can use this mechanism irrespective of the presence of DI-framework.
 * This interface contains methods that correspond to
 * similar methods of the class of {@link ContextWrapper} and
 * which are used to implement the background detection and monitoring.
 */
public interface BackgroundScanServiceConsumer extends ScanServiceConsumer {

    /**
     * To search for services described in {@link Intent}.
     * Such search can be used to start a service or binding to it.
     *
     * @see {@link ContextWrapper#bindService(Intent, ServiceConnection, int)}.
     * @see {@link ContextWrapper#startService(Intent)}.
     */
    ComponentName startService(Intent service);

    /**
     * To stop or unbind from a service an implicit intent can be used, as well as specific Service subclass.
     */
    boolean stopService(Intent service);
}
