package com.quasavia.wibeat.sdk.monitoring.listeners;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each advertisement unparsed, with the raw scan record bytes.
 */
public interface RawScanListener {
    /**
     * Called by monitoring service when advertising packet has been received,
     */
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
