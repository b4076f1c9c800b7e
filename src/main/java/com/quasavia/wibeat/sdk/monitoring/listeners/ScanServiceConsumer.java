package com.quasavia.wibeat.sdk.monitoring.listeners;

import android.content.Intent;
import android.content.ServiceConnection;

import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

/**
 * This interface contains mandatory methods to bind to a service,
 * up to the destruction of it when they will no longer be needed.
 */
public interface ScanServiceConsumer {

    /**
     * Use this method when your activity is bound to the service,
     * prepare to use it.
     */
    void onBind();

    /**
     * Use this method when unnecessary links, your activity is not 'bound'
     * to the service, then they can not be used.
     */
    void onUnbind();

    /**
     * To receive message about an error when working with Service.
     *
     * @param error complies the most occurred error by the operation of the service.
     */
    void onError(ScanError error);

    /**
     * To connect to the service described by {@link Intent}.
     * Typically, such an Intent can be animplicit intent, which is used to initialize
     * the unspecified service required application
     * (the lack of contact information of service required to establish associations of any service
     * with the specified intent filter).
     *
     * @see {@link ContextWrapper#bindService(Intent, ServiceConnection, int)}.
     */
    boolean bindService(Intent service, ServiceConnection conn, int flags);


    /**
     * To be able to unbind a service connection.
     *
     * @see {@link ContextWrapper#unbindService(ServiceConnection)}.
     */
    void unbindService(ServiceConnection conn);

}
