/*
 * Implements the scan cycle with the BluetoothAdapter.startLeScan callback API. Each advertisement
 * goes to the listener, stamped with wall-clock time in ms. This scanner has no scan modes and no
 * low-power scanning, so those settings do nothing. A beacon reported through beaconDetected
 * during an active period cuts the following passive period to MIN_NO_SCAN_TIME_MS.
 */
package com.quasavia.wibeat.sdk.monitoring.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.quasavia.wibeat.sdk.monitoring.service.ScanError;
import com.quasavia.wibeat.sdk.utils.Log;

/**
 * Обычный сканер для версий API v.18 и выше. Принимаемые события передает в {@link #mScannerListener}.
 */
@TargetApi(18)
public class LeScanner extends BaseLeScanner {

    private static final String TAG = LeScanner.class.getSimpleName();
    private static final int MIN_NO_SCAN_TIME_MS = 5 * 1000;

    private BluetoothAdapter.LeScanCallback mScanCallback;

    private volatile boolean mBeaconDetected;


    public LeScanner(Context context, LeScannerListener scannerListener, Handler handler) {
        super(context, scannerListener, handler);
    }

    @Override
    public void beaconDetected() {
        mBeaconDetected = true;
    }

    @Override
    public void setScanMode(int scanMode) {
    }

    @Override
    public boolean isLowPowerScanEnabled() {
        return false;
    }

    @Override
    public void setLowPowerScanEnabled(boolean lowPowerScan) {
    }


    /**
     * For example, with a 60000 ms passive period and a beacon detected, the delay becomes 5000,
     * which BaseLeScanner treats as long enough to call stopScan(true).
     */
    @Override
    protected int getPassivePeriodDelay() {
        // Уменьшаем длительность пассивного периода, если был обнаружен маячок
        return mBeaconDetected ? MIN_NO_SCAN_TIME_MS : mPassivePeriod;
    }

    @Override
    protected void startScan() {
        Log.d(TAG, "Start scan");

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();

        if (bluetoothAdapter == null) {
            sendError(ScanError.BLUETOOTH_NOT_AVAILABLE);
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                sendError(ScanError.BLUETOOTH_NOT_ENABLE);
            } else {
                // The detection flag is reset for each new scan, so only beacons seen during that
                // scan shorten the next rest. mScanningStart is set before starting so that
                // stopScan knows a scan is running.
                mBeaconDetected = false;
                mScanningStart = true;
                if (!bluetoothAdapter.startLeScan(getScanCallback())) {
                    sendError(ScanError.SCAN_FAILED);
                    mScanningStart = false;
                }
            }
        }
    }

    @Override
    protected void stopScan(boolean lowPowerScan) {
        Log.d(TAG, "Stop scan");
        // Only a scan that was started is stopped, so a second stop, or a stop after a failed
        // start, does nothing.
        if (mScanningStart) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            if (bluetoothAdapter != null) {
                mScanningStart = false;
                bluetoothAdapter.stopLeScan(getScanCallback());
            }
        }
    }

    private BluetoothAdapter.LeScanCallback getScanCallback() {
        // Created once and reused, because stopLeScan must receive the same callback instance that
        // was passed to startLeScan.
        if (mScanCallback == null) {
            mScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    Log.d(TAG, "onScanResult");
                    Log.v(TAG, "onLeScan:" + device + " RSSI:" + rssi);
                    mScannerListener.onScanResult(device, rssi, scanRecord, System.currentTimeMillis());
                }
            };
        }
        return mScanCallback;
    }
}
