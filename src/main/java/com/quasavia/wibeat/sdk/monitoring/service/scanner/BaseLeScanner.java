/*
 * Runs a repeating cycle on the given Handler that alternates an active period, when the radio
 * scans, with a passive period, when it rests. startScanCycle enters the active period, which
 * posts one CancelableRunnable timed to mActivePeriod. When it fires, the runnable checks
 * mActivePeriodState, switches to the other period and posts the next runnable. Subclasses supply
 * startScan, stopScan and the passive delay, and report failures through sendError, which ends the
 * cycle. mCycleRunnable holds the latest posted runnable, which stop, restart and error cancel.
 */
package com.quasavia.wibeat.sdk.monitoring.service.scanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;

import com.quasavia.wibeat.sdk.QuasaviaSDK;
import com.quasavia.wibeat.sdk.monitoring.CancelableRunnable;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;
import com.quasavia.wibeat.sdk.utils.Log;

/**
 * Базовый класс, отвечающих за циклы сканирования и интерфейс LeScanner'а
 */

public abstract class  BaseLeScanner {

    private static final String TAG = BaseLeScanner.class.getSimpleName();

    /**
     * With the defaults, the active period is 6500 ms and the passive period is 0 ms until
     * setPeriod is called.
     */
    protected volatile int mPassivePeriod = 0;
    private volatile int mActivePeriod = 6500;

    protected volatile CancelableRunnable mCycleRunnable;
    private volatile boolean mScanCycleStart;
    protected volatile boolean mActivePeriodState;
    /**
     * While true, each passive period is skipped and scanning runs on into a new active period.
     */
    private volatile boolean mCloseToRegion;
    protected volatile boolean mScanningStart;

    protected final LeScannerListener mScannerListener;
    private final Handler mCycleHandler;
    private final Context mContext;


    public BaseLeScanner(Context context, LeScannerListener scannerListener, Handler handler) {
        mContext = context;
        mScannerListener = scannerListener;
        mCycleHandler = handler;
    }


    /**
     * @return true - если сейчас идет цикл сканирования (не обязательно активный
     *          false - цикла сканирования нет
     */
    public boolean isScanningStart() {
        return mScanCycleStart;
    }

    /**
     * Старт цикла сканирования
     */
    public void startScanCycle() {
        if (!mScanCycleStart) {
            Log.d(TAG, "Start scan cycle. Active period=" + mActivePeriod + "ms Passive period=" + mPassivePeriod + "ms");
            QuasaviaSDK.getLogger().info("Start scan cycle. Active period=" + mActivePeriod + "ms Passive period="
                    + mPassivePeriod + "ms");
            // mActivePeriodState is cleared first because startActivePeriod proceeds only when it
            // is false.
            mScanCycleStart = true;
            mActivePeriodState = false;
            startActivePeriod(true);
        }
    }

    /**
     * Останов цикла сканирования
     */
    public void stopScanCycle() {
        if (mScanCycleStart) {
            Log.d(TAG, "Stop scan cycle. Active period=" + mActivePeriod + "ms Passive period=" + mPassivePeriod + "ms");
            QuasaviaSDK.getLogger().info("Stop scan cycle");
            // Cancelling the pending runnable keeps it from opening a new period after the stop.
            // stopScan gets false because no long rest follows.
            if (mCycleRunnable != null) mCycleRunnable.cancel();
            stopScan(false);
            mScanCycleStart = false;
            mActivePeriodState = false;
        }
    }

    /**
     * Обновление периодов сканирования
     */
    public void setPeriod(int activePeriod, int passivePeriod) {
        Log.d(TAG, "Scan period update. Active=" + activePeriod + " Passive=" + passivePeriod);
        // New values are read when the next period posts its runnable. A runnable already pending
        // keeps its old delay.
        mActivePeriod = activePeriod;
        mPassivePeriod = passivePeriod;
    }

    public int getPassivePeriod() {
        return mPassivePeriod;
    }

    /**
     * Обновление параметра при приближении или удалении от любого региона (мониторинга или ренжинга)
     */
    public void setCloseToRegion(boolean closeToRegion) {
        mCloseToRegion = closeToRegion;
    }

    /**
     * Прерываем стадию сканированя и стартуем активный период
     */
    public void restartScanCycle() {
        // Acts only inside a running cycle. It cancels the pending runnable and stops the scan, so
        // a fresh, full active period begins at once.
        if (mScanCycleStart) {
            Log.d(TAG, "Restart scan cycle");
            mActivePeriodState = false;
            if (mCycleRunnable != null) mCycleRunnable.cancel();
            stopScan(false);

            startActivePeriod(true);
        }
    }

    /**
     * Уведомляет об обнаружении маячка
     */
    public abstract void beaconDetected();

    public abstract void setScanMode(int scanMode);

    public abstract boolean isLowPowerScanEnabled();

    /**
     * @param lowPowerScan включение сканирования с низким энергопотреблением
     */
    public abstract void setLowPowerScanEnabled(boolean lowPowerScan);

    /**
     * Основная логика остановки сканирования
     *
     * @param lowPowerScan true, если пассивный период длительный (не меньше 5 с)
     */
    protected abstract void stopScan(boolean lowPowerScan);

    /**
     * Основная логика начала сканирования
     */
    protected abstract void startScan();

    /**
     * @return Возвращает длительность пассивного периода сканирования
     */
    protected abstract int getPassivePeriodDelay();

    /**
     * Посылает ошибку сканирования и завершает активный период
     */
    protected void sendError(ScanError error) {
        Log.d(TAG, "Error: " + error);
        QuasaviaSDK.getLogger().error("Scan error:" + error);
        mScannerListener.onError(error);
        // Clearing mScanCycleStart ends the cycle. A runnable that still fires finds the flags
        // cleared and starts nothing, and startScanCycle can begin again.
        if (mCycleRunnable != null) mCycleRunnable.cancel();
        mScanCycleStart = false;
        mActivePeriodState = false;
        mScanningStart = false;
    }

    /**
     * Проверка разрешения {@link Manifest.permission#ACCESS_COARSE_LOCATION} или
     * {@link Manifest.permission#ACCESS_FINE_LOCATION}
     *
     * @return статус разрешения
     */
    protected boolean checkLocationPermission() {
        // Either coarse or fine location permission is enough.
        return checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected void startActivePeriod(boolean startScan) {
        // This guard stops a second active period from starting while one runs, or after the cycle
        // has ended.
        if (mScanCycleStart && !mActivePeriodState) {
            Log.d(TAG, "Start active period: " + mActivePeriod);
            QuasaviaSDK.getLogger().info("Start active period: " + mActivePeriod);
            mActivePeriodState = true;
            mScannerListener.onStartActivePeriod();

            // startScan is false when a skipped passive period continues a scan that is still
            // running, so the radio is not restarted.
            if (startScan) startScan();

            // If startScan reported an error, this runnable is still posted. When it fires, it
            // sees the cleared flags and starts no period.
            mCycleRunnable = getCycleRunnable();
            mCycleHandler.postDelayed(mCycleRunnable, mActivePeriod);
        }
    }

    private void startPassivePeriod() {
        if (mScanCycleStart && mActivePeriodState) {
            final int delay = getPassivePeriodDelay();

            Log.d(TAG, "Start passive period: " + delay);
            QuasaviaSDK.getLogger().info("Start passive period: " + delay);
            mActivePeriodState = false;
            mScannerListener.onStartPassivePeriod();

            // mActivePeriodState was just cleared, so startActivePeriod passes its guard and
            // scanning continues unbroken.
            if (mCloseToRegion) {
                QuasaviaSDK.getLogger().info("Cancel passive period because close to region");
                Log.d(TAG, "Cancel passive period because close to region");
                startActivePeriod(false);
            } else {
                // Passes true for a rest of 5000 ms or more. For example, a delay of 5000 gives
                // true and 4999 gives false.
                stopScan(delay >= 5000);

                mCycleRunnable = getCycleRunnable();
                mCycleHandler.postDelayed(mCycleRunnable, delay);
            }
        }
    }

    private boolean checkPermission(String permission) {
        // Checks the permission against this process's own pid and uid.
        return mContext.checkPermission(permission, Process.myPid(), Process.myUid()) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private CancelableRunnable getCycleRunnable() {
        return new CancelableRunnable() {
            @Override
            public void cancelableRun() {
                // Reads the state when it fires: after an active period it starts the passive one,
                // otherwise the next active one with a new scan.
                if (mActivePeriodState) {
                    Log.d(TAG, "Start passive period after delay");
                    QuasaviaSDK.getLogger().info("Start passive period after delay");
                    startPassivePeriod();
                } else {
                    Log.d(TAG, "Start active period after delay");
                    QuasaviaSDK.getLogger().info("Start active period after delay");
                    startActivePeriod(true);
                }
            }
        };
    }
}
