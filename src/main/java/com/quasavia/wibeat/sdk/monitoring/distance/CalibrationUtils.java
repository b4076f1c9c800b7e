/*
 * Looks up per-model calibration data, meaning transmit levels and attenuation coefficients, in a
 * JSON array stored in a raw resource and parsed with Jackson. getDeviceCalibration returns the
 * first entry whose model equals the given string. It returns null when an argument is null, when
 * reading or parsing fails, or when no model matches.
 */
package com.quasavia.wibeat.sdk.monitoring.distance;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quasavia.wibeat.sdk.R;

import java.io.InputStream;

public class CalibrationUtils {
    public static DeviceCalibration getDeviceCalibration(Context context, String deviceModel) {
        if (context == null || deviceModel == null) return null;
        DeviceCalibration[] deviceCalibrations = getDevices(context);
        if (deviceCalibrations != null) {
            for (DeviceCalibration deviceCalibration : deviceCalibrations) {
                if (deviceCalibration.mModel.equals(deviceModel)) return deviceCalibration;
            }
        }

        return null;
    }

    private CalibrationUtils() {

    }

    /**
     * Unknown JSON keys are ignored, so extra fields in the resource do not fail the whole parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeviceCalibration {
        @JsonProperty("model")
        private String mModel;
        @JsonProperty("tx_levels")
        private float[] mTXLevels;
        @JsonProperty("attenuation_coefficient")
        private float[] mAttenuationCoefficients;

        public float[] getAttenuationCoefficients() {
            return mAttenuationCoefficients;
        }

        public float[] getTXLevels() {
            return mTXLevels;
        }
    }

    private static DeviceCalibration[] getDevices(Context context) {
        ObjectMapper objectMapper = new ObjectMapper();
        DeviceCalibration[] deviceCalibrations;
        // The resource is read and parsed again on every lookup with nothing cached, and any
        // exception becomes null, which callers see as no calibration.
        try (InputStream stream = context.getResources().openRawResource(R.raw.calibration_list);) {
            deviceCalibrations = objectMapper.readValue(stream, DeviceCalibration[].class);
        } catch (Exception e) {
            //Ignore
            deviceCalibrations = null;
        }

        return deviceCalibrations;
    }
}
