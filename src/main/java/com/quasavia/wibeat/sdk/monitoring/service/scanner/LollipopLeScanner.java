/*
 * Runs Android BLE scanning for the base scanner in two forms: a full scan using the configurable
 * scan mode, and an optional low-power scan that runs between full scans. startScan and stopScan
 * switch between them under one lock, so the two started flags and the platform scanner change
 * together. Results from either scan are converted to wall-clock milliseconds and forwarded to the
 * listener's onScanResult or onLowPowerScanResult, and failures become ScanError reports. stopScan
 * records the stop time that beaconDetected logs as elapsed time.
 */
package com.quasavia.wibeat.sdk.monitoring.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;
import com.quasavia.wibeat.sdk.utils.Log;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopLeScanner extends BaseLeScanner {
	private static final String TAG = LollipopLeScanner.class.getSimpleName();
	/**
	 * Created lazily and then reused, because BluetoothLeScanner.stopScan only stops a scan
	 * registered with the same callback object.
	 */
	private ScanCallback mScanCallback;
	private ScanCallback mLowPowerScanCallback;
	/**
	 * Read only in startScan, so a new mode takes effect at the next full scan start and a running
	 * scan keeps its old settings.
	 */
	private int mScanMode = ScanSettings.SCAN_MODE_LOW_POWER;
	/**
	 * Held by startScan and stopScan so the check of a started flag and the platform start or stop
	 * happen as one step.
	 */
	private Lock mLock = new ReentrantLock();
	private volatile boolean mLowPowerScanEnabled;
	private volatile boolean mLowPowerScanningStarted;

	/**
	 * Zero until the first stop, so before then beaconDetected logs the whole elapsed realtime.
	 */
	private volatile long mLastScanTimestamp;

	public LollipopLeScanner(Context context, LeScannerListener scannerListener, Handler handler) {
		super(context, scannerListener, handler);
	}

	@Override
	public boolean isLowPowerScanEnabled() {
		return mLowPowerScanEnabled;
	}

	@Override
	public void setLowPowerScanEnabled(boolean lowPowerScanEnabled) {
		Log.d(TAG, "Low power scan enabled:" + lowPowerScanEnabled);
		mLowPowerScanEnabled = lowPowerScanEnabled;
	}

	@Override
	public void setScanMode(int scanMode) {
		Log.d(TAG, "Scan mod changed:" + scanMode);
		mScanMode = scanMode;
	}

	@Override
	protected void startScan() {
		mLock.lock();
		try {
			// A running full scan makes this a no-op, while a running low-power scan does not and
			// is stopped below.
			if (mScanningStart) {
				return;//already started
			}
			Log.d(TAG, "Start scan");
			// Each failed precondition reports an error and returns with both flags unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkLocationPermission()) {
				sendError(ScanError.LOCATION_PERMISSION_NOT_ALLOWED);
				return;
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				sendError(ScanError.BLUETOOTH_NOT_AVAILABLE);
				return;
			}
			if (!adapter.isEnabled()) {
				sendError(ScanError.BLUETOOTH_NOT_ENABLE);
				return;
			}
			BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
			// The low-power scan is stopped first so it never runs alongside the full scan.
			if (mLowPowerScanningStarted) {
				Log.d(TAG, "Stop low power scan");
				mLowPowerScanningStarted = false;
				bluetoothLeScanner.stopScan(getLowPowerScanCallback());
			}
			// The flag is set before the platform call, and a failure arrives later through
			// onScanFailed, which clears it.
			mScanningStart = true;
			ScanSettings settings = new ScanSettings.Builder().setScanMode(mScanMode).build();
			// A null filter list reports every advertisement seen.
			bluetoothLeScanner.startScan(null, settings, getScanCallback());
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public void beaconDetected() {
		Log.d(TAG, "Start active period with beacon detection. Time=" + (SystemClock.elapsedRealtime() - mLastScanTimestamp) + "ms");
		QuasaviaSDK.getLogger().info("Start active period with beacon detection. Time=" + (SystemClock.elapsedRealtime() - mLastScanTimestamp) + "ms");
		// The pending cycle step is cancelled only outside the active period, and the active
		// period is then started either way.
		if (mCycleRunnable != null && !mActivePeriodState) {
			mCycleRunnable.cancel();
		}
		startActivePeriod(true);
	}

	@Override
	protected void stopScan(boolean lowPowerScan) {
		mLock.lock();
		try {
			if (!mScanningStart && !mLowPowerScanningStarted) {
				return;
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// With no adapter or Bluetooth off, no platform call is made and only the flags and
			// stop time are reset.
			if (adapter == null || !adapter.isEnabled()) {
				Log.d(TAG, "Stop scan. Bluetooth off");
				mLowPowerScanningStarted = false;
				mScanningStart = false;
				mLastScanTimestamp = SystemClock.elapsedRealtime();
				return;
			}

			BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
			if (mLowPowerScanningStarted) {
				Log.d(TAG, "Stop low power scan");
				mLowPowerScanningStarted = false;
				bluetoothLeScanner.stopScan(getLowPowerScanCallback());
			}
			if (mScanningStart) {
				Log.d(TAG, "Stop scan");
				mScanningStart = false;
				bluetoothLeScanner.stopScan(getScanCallback());
				mLastScanTimestamp = SystemClock.elapsedRealtime();
				// A low-power scan starts only after a full scan stops with lowPowerScan set and low-power
				// scanning enabled.
				if (lowPowerScan && mLowPowerScanEnabled) {
					Log.d(TAG, "Start low power scan");
					mLowPowerScanningStarted = true;
					ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
					bluetoothLeScanner.startScan(null, settings, getLowPowerScanCallback());
				}
			}
		} finally {
			mLock.unlock();
		}
	}

	@Override
	protected int getPassivePeriodDelay() {
		return mPassivePeriod;
	}

	private ScanCallback getScanCallback() {
		if (mScanCallback == null) {
			mScanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					Log.d(TAG, "onScanResult");
					Log.v(TAG, "onScanResult:" + callbackType + " result:" + result);
					// Result timestamps are nanoseconds of elapsed realtime, and wall-clock boot
					// time is added to them. Example: wall clock 1,000,000 ms, elapsed 50,000 ms,
					// result at 49,000,000,000 ns gives 1,000,000 - 50,000 + 49,000 = 999,000 ms,
					// one second ago.
					long timestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime() + result.getTimestampNanos() / (1000 * 1000);
					mScannerListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, timestamp);
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					// Batch results are replayed one at a time through onScanResult, so they
					// follow the same conversion path.
					for (ScanResult sr : results) {
						onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sr);
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					Log.d(TAG, "Scan start error " + errorCode);
					// Unsupported, internal and registration failures clear the flag so a later
					// startScan tries again. An already-started or unknown code leaves the flag
					// set.
					switch (errorCode) {
						case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
							sendError(ScanError.SCAN_UNSUPPORTED);
							mScanningStart = false;
							break;
						case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
						case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
							sendError(ScanError.SCAN_FAILED);
							mScanningStart = false;
							break;
						case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
						default:
							Log.d(TAG, "Scan already start");
							break;
					}
				}
			};
		}
		return mScanCallback;
	}

	/**
	 * Mirrors getScanCallback but reports through onLowPowerScanResult and clears the low-power
	 * flag on failure.
	 */
	private ScanCallback getLowPowerScanCallback() {
		if (mLowPowerScanCallback == null) {
			mLowPowerScanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					Log.v(TAG, "Low power onScanResult:" + callbackType + " result:" + result);
					long timestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime() + result.getTimestampNanos() / (1000 * 1000);
					mScannerListener.onLowPowerScanResult(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, timestamp);
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					for (ScanResult sr : results) {
						onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sr);
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					Log.d(TAG, "Low power scan start error " + errorCode);
					switch (errorCode) {
						case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
							sendError(ScanError.SCAN_UNSUPPORTED);
							mLowPowerScanningStarted = false;
							break;
						case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
						case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
							sendError(ScanError.SCAN_FAILED);
							mLowPowerScanningStarted = false;
							break;
						case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
						default:
							Log.d(TAG, "Low power scan already start");
							break;
					}
				}
			};
		}
		return mLowPowerScanCallback;
	}

}
