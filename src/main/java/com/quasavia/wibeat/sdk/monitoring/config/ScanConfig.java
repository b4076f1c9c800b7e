package com.quasavia.wibeat.sdk.monitoring.config;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

/**
 * Scan timing and mode for one client. All periods are in milliseconds.
 */
public class ScanConfig {
    /**
     * Индекс режима определения в стандартном режиме низкого энергопотребления.
     */
    public static final int SCAN_MODE_LOW_POWER = 0;
    /**
     * Индекс режима определения в сбалансированном режиме.
     */
    public static final int SCAN_MODE_BALANCED = 1;
    /**
     * Индекс режима определения в режиме высокой скорости.
     */
    public static final int SCAN_MODE_LOW_LATENCY = 2;

    /**
     * Defaults depend on the API level. From N the active periods are 10 s, and before N they are
     * 5 s. The background passive period is 5 min from Lollipop and 25 s before it.
     */
    private int mForegroundActivePeriod = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 10 * 1000 : 5 * 1000;
    private int mForegroundPassivePeriod = 0;
    private int mBackgroundActivePeriod = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? 5 * 1000 : 10 * 1000;
    private int mBackgroundPassivePeriod = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 5 * 60 * 1000 : 25 * 1000;
    private boolean mBackgroundMode = false;
    private int mScanMode = SCAN_MODE_BALANCED;
    private boolean mLowPowerScan = true;

    /**
     * Merges the configs into the most demanding one: highest scan mode, foreground if any config
     * is foreground, low-power scan if any config asks for it, and the shortest active and passive
     * periods for each side. An empty collection gives null.
     */
    public static @Nullable ScanConfig createGeneralizedConfig(@NonNull Collection<ScanConfig> configCollection) {
        if (configCollection.isEmpty()) return null;

        ScanConfig result = new ScanConfig();
        // Periods start at Integer.MAX_VALUE so the first contributing config always wins the
        // minimum. A side that no config uses keeps MAX_VALUE. For example, background configs
        // 10000/300000 and 5000/600000 merge to 5000/300000.
        result.setForegroundScanPeriod(Integer.MAX_VALUE, Integer.MAX_VALUE);
        result.setBackgroundScanPeriod(Integer.MAX_VALUE, Integer.MAX_VALUE);
        // These start opposite to the wanted outcome so that any single foreground, low-power or
        // higher-mode config flips them.
        result.setBackgroundMode(true);
        result.setLowPowerScanEnabled(false);
        result.setScanMode(SCAN_MODE_LOW_POWER);

        for (ScanConfig config : configCollection) {
            // Mode indices rise with scan intensity, so taking the maximum picks the most
            // aggressive mode.
            if (config.getScanMode() > result.getScanMode()) {
                result.setScanMode(config.getScanMode());
            }
            if (result.isBackgroundMode() && !config.isBackgroundMode()) {
                result.setBackgroundMode(false);
            }
            if (!result.isLowPowerScan() && config.isLowPowerScan()) {
                result.setLowPowerScanEnabled(true);
            }
            // Each config only affects the periods of the side it is currently in. Its periods for
            // the other side are ignored.
            if (config.isBackgroundMode()) {
                if (result.getBackgroundActivePeriod() > config.getBackgroundActivePeriod()) {
                    result.setBackgroundScanPeriod(config.getBackgroundActivePeriod(), result.getBackgroundPassivePeriod());
                }

                if (result.getBackgroundPassivePeriod() > config.getBackgroundPassivePeriod()) {
                    result.setBackgroundScanPeriod(result.getBackgroundActivePeriod(), config.getBackgroundPassivePeriod());
                }

            } else {
                if (result.getForegroundActivePeriod() > config.getForegroundActivePeriod()) {
                    result.setForegroundScanPeriod(config.getForegroundActivePeriod(), result.getForegroundPassivePeriod());
                }

                if (result.getForegroundPassivePeriod() > config.getForegroundPassivePeriod()) {
                    result.setForegroundScanPeriod(result.getForegroundActivePeriod(), config.getForegroundPassivePeriod());
                }
            }
        }

        return result;
    }

    /**
     * equals and hashCode cover all seven fields, so configs with the same settings collapse in
     * hashed collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanConfig that = (ScanConfig) o;

        return mForegroundActivePeriod == that.mForegroundActivePeriod
                && mForegroundPassivePeriod == that.mForegroundPassivePeriod
                && mBackgroundActivePeriod == that.mBackgroundActivePeriod
                && mBackgroundPassivePeriod == that.mBackgroundPassivePeriod
                && mBackgroundMode == that.mBackgroundMode
                && mScanMode == that.mScanMode
                && mLowPowerScan == that.mLowPowerScan;

    }

    @Override
    public int hashCode() {
        int result = mForegroundActivePeriod;
        result = 31 * result + mForegroundPassivePeriod;
        result = 31 * result + mBackgroundActivePeriod;
        result = 31 * result + mBackgroundPassivePeriod;
        result = 31 * result + (mBackgroundMode ? 1 : 0);
        result = 31 * result + mScanMode;
        result = 31 * result + (mLowPowerScan ? 1 : 0);
        return result;
    }

    /**
     * Метод позволяет установить параметры сканирования, когда приложение находится на переднем плане.
     *
     * @param activePeriodMillis      интервал времени, когда адаптер включен и происходит определение маячков
     * @param notScanningPeriodMillis интервал времени, когда адаптер выключен.
     */
    public void setForegroundScanPeriod(int activePeriodMillis, int notScanningPeriodMillis) {
        mForegroundActivePeriod = activePeriodMillis;
        mForegroundPassivePeriod = notScanningPeriodMillis;
    }

    /**
     * Метод позволяет установить параметры сканирования, когда приложение находится в фоновом режиме.
     *
     * @param activePeriodMillis      интервал времени, когда адаптер включен и происходит определение маячков
     * @param notScanningPeriodMillis интервал времени, когда адаптер выключен.
     */
    public void setBackgroundScanPeriod(int activePeriodMillis, int notScanningPeriodMillis) {
        mBackgroundActivePeriod = activePeriodMillis;
        mBackgroundPassivePeriod = notScanningPeriodMillis;
    }

    /**
     * Задаёт уровень режима сканирования
     *
     * @param scanMode уровень режима сканирования
     * @see #SCAN_MODE_LOW_POWER
     * @see #SCAN_MODE_BALANCED
     * @see #SCAN_MODE_LOW_LATENCY
     */
    public void setScanMode(int scanMode) {
        // Below Lollipop the call is ignored and the mode keeps its default. Values outside 0..2
        // are ignored on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanMode >= ScanConfig.SCAN_MODE_LOW_POWER && scanMode <= ScanConfig.SCAN_MODE_LOW_LATENCY) {
                mScanMode = scanMode;
            }
        }
    }

    /**
     * Метод задает фоновый режим сканирования.
     *
     * @param enabled значение <b>true</b> включает фоновый режим.
     */
    public void setBackgroundMode(boolean enabled) {
        mBackgroundMode = enabled;
    }

    /**
     * Метод задает возможность использования энергосберегающего алгоритма для
     * определения маячков.
     *
     * @param enabled значение <b>true</b> включает энергосберегающий режим.
     */
    public void setLowPowerScanEnabled(boolean enabled) {
        mLowPowerScan = enabled;
    }

    /**
     * Возвращает интервал времени в миллисекундах, когда адаптер включен и происходит определение маячков
     * в активном режиме.
     */
    public int getForegroundActivePeriod() {
        return mForegroundActivePeriod;
    }

    /**
     * Возвращает интервал времени в миллисекундах, когда адаптер выключен в активном режиме.
     */
    public int getForegroundPassivePeriod() {
        return mForegroundPassivePeriod;
    }

    /**
     * Возвращает интервал времени в миллисекундах, когда адаптер включен и происходит определение маячков
     * в фоновом режиме.
     */
    public int getBackgroundActivePeriod() {
        return mBackgroundActivePeriod;
    }

    /**
     * Возвращает интервал времени в миллисекундах, когда адаптер выключен в фоновом режиме.
     */
    public int getBackgroundPassivePeriod() {
        return mBackgroundPassivePeriod;
    }

    /**
     * Получить режим сканирования.
     */
    public int getScanMode() {
        return mScanMode;
    }

    public boolean isBackgroundMode() {
        return mBackgroundMode;
    }

    public boolean isLowPowerScan() {
        return mLowPowerScan;
    }
}
