/*
 * Turns a transmit power and a received RSSI into a distance with the log-distance path-loss
 * formula. A calibration loaded for Build.DEVICE through the Context constructor can replace the
 * transmit power and the attenuation coefficient. Without calibration, or for a transmit power
 * outside the eight known levels, the raw power and the default coefficient are used.
 */
package com.quasavia.wibeat.sdk.monitoring.distance;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Pair;

public class DefaultDistanceCalculator implements DistanceCalculator{

    private static final int DEFAULT_TX_LEVELS[] = {
            -66, -63, -59, -56, -53, -50, -48, -45
    };

    private float mDefaultAttenuationCoefficient = 2.05F;
    private float[] mCalibratedTXLevels;
    private float[] mCalibratedAttenCoefs;

    public DefaultDistanceCalculator() {

    }

    @SuppressWarnings("unused")
    public DefaultDistanceCalculator(float defaultAttenuationCoefficient) {
        mDefaultAttenuationCoefficient = defaultAttenuationCoefficient;
    }

    public DefaultDistanceCalculator(@NonNull Context context) {
        loadCalibration(context);
    }

    @Override
    public float calculateDistance(float txPower, float rssi) {
        Pair<Float, Float> calibration = getCalibration(txPower);

        // Computes 10^((tx - rssi) / (10 n)): tx -59, rssi -79 and n 2.05 give 10^(20/20.5), about
        // 9.45.
        return (float) Math.pow(10, (calibration.first - rssi) / (10f * calibration.second));
    }

    private void loadCalibration(Context context) {
        CalibrationUtils.DeviceCalibration calibration = CalibrationUtils.getDeviceCalibration(context, Build.DEVICE);
        if (calibration != null) {
            mCalibratedTXLevels = calibration.getTXLevels();
            mCalibratedAttenCoefs = calibration.getAttenuationCoefficients();
        }
    }

    private Pair<Float, Float> getCalibration(float txPower) {
        if (mCalibratedTXLevels != null) {
            int txLevelIndex = -1;
            for (int i = 0, size = DEFAULT_TX_LEVELS.length; i < size; i++) {
                // The power is truncated to int, and the index of the matching default level
                // selects the same position in both calibrated arrays.
                if ((int) txPower == DEFAULT_TX_LEVELS[i]) {
                    txLevelIndex = i;
                    break;
                }
            }
            if (txLevelIndex != -1) {
                return new Pair<>(mCalibratedTXLevels[txLevelIndex], mCalibratedAttenCoefs[txLevelIndex]);
            }
        }
        return new Pair<>(txPower, mDefaultAttenuationCoefficient);
    }
}
