/*
 * Events a scanner reports. BaseLeScanner calls the period and error methods, and LeScanner
 * delivers each advertisement through onScanResult with a millisecond timestamp.
 */
package com.quasavia.wibeat.sdk.monitoring.service.scanner;

import android.bluetooth.BluetoothDevice;

import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

/**
 * Интерфейс события onScanResult и других событий от сканера.
 */
public interface LeScannerListener {

    void onStartActivePeriod();
    void onStartPassivePeriod();
    void onError(ScanError error);

    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp);
    void onLowPowerScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp);
}
