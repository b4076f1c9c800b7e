/*
 * Extends the ARMA filter so that its smoothing speed follows how much the phone moves, as read
 * from the accelerometer. The first frame registers the sensor listener and starts a handler timer
 * that checks every sixty seconds. If no frame has arrived within that interval, the sensor is
 * unregistered and the speed returns to the default. Sensor callbacks store the speed as double
 * bits in an AtomicLong, and smooth reads it for each frame.
 */
package com.quasavia.wibeat.sdk.monitoring.distance;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;

import java.util.concurrent.atomic.AtomicLong;

public class DynamicArmaRssiFilter extends ArmaRssiFilter implements SensorEventListener {
    private final static String TAG = DynamicArmaRssiFilter.class.getSimpleName();
    private final int TIMEOUT_INTERVAL_MS = 60000;
    private float mDefaultSpeed = 0.2F;
    /**
     * Holds the speed as raw double bits, since AtomicLong has no double form.
     */
    private AtomicLong mArmaSpeed = new AtomicLong(Double.doubleToLongBits(mDefaultSpeed));
    private volatile boolean mSensorEnabled;

    private float[] mGravity = new float[3];
    private float[] mLinearAcceleration = new float[3];
    private long mPrevTimestamp;
    private float mAcceleration;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so construction
     * needs a thread with a Looper, and the timeout checks run on that thread.
     */
    private Handler mHandler = new Handler();
    private SensorManager mSensorManager;

    private volatile long mTimestampOfLastFrame;

    public DynamicArmaRssiFilter(@NonNull Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public DynamicArmaRssiFilter(@NonNull Context context, float defaultSpeed) {
        this(context);
        mDefaultSpeed = defaultSpeed;
        mArmaSpeed.set(Double.doubleToLongBits(mDefaultSpeed));
    }

    @Override
    public void smooth(BaseFrame baseFrame) {
        // Recording the frame time first keeps the timeout from stopping the sensor while frames
        // still arrive; starting does nothing while the sensor is already on.
        mTimestampOfLastFrame = baseFrame.getTimestamp();
        startDynamicConfiguration();

        smooth(baseFrame, Double.longBitsToDouble(mArmaSpeed.get()));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final float alpha = 0.8F;

        // Isolate the force of gravity with the low-pass filter.
        mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
        mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
        mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];

        // Remove the gravity contribution with the high-pass filter.
        mLinearAcceleration[0] = event.values[0] - mGravity[0];
        mLinearAcceleration[1] = event.values[1] - mGravity[1];
        mLinearAcceleration[2] = event.values[2] - mGravity[2];

        // Gravity is tracked on every event, but the speed is recomputed at most once per 200 ms
        // of event time, which is measured in nanoseconds.
        if (event.timestamp - mPrevTimestamp < 200_000_000) return;
        mPrevTimestamp = event.timestamp;

        float linearAccelerationValue = (float) Math.sqrt(
                mLinearAcceleration[0] * mLinearAcceleration[0] +
                        mLinearAcceleration[1] * mLinearAcceleration[1] +
                        mLinearAcceleration[2] * mLinearAcceleration[2]
        );
        // Apply ARMA
        if (mAcceleration == 0) {
            mAcceleration = linearAccelerationValue;
        } else {
            // A zero average counts as unset and is seeded directly; otherwise it moves 60% toward
            // each new magnitude, so 1.0 followed by 2.0 gives 1.6.
            mAcceleration -= (mAcceleration - linearAccelerationValue) * 0.6F;
        }

        double speed;
        // Thresholds are in m/s²: an average of 1.6 selects 0.8, so stronger motion makes the RSSI
        // average follow new readings faster.
        if (mAcceleration > 2F) {
            speed = 1.;
        } else if (mAcceleration > 1F) {
            speed = 0.8F;
        } else if (mAcceleration > 0.5F) {
            speed = 0.5;
        } else {
            speed = 0.1F;
        }

        mArmaSpeed.set(Double.doubleToLongBits(speed));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private synchronized boolean startDynamicConfiguration() {
        if (!mSensorEnabled) {
            Sensor sensor;
            if ((sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
                // Sampling period in microseconds
                mSensorManager.registerListener(this, sensor, 100000);
                mSensorEnabled = true;

                runTimeoutCallback();

                return true;
            }
        }

        return false;
    }

    private synchronized void stopDynamicConfiguration() {
        if (mSensorEnabled) {
            mSensorManager.unregisterListener(this);
            mSensorEnabled = false;

            // Restores the default speed for smoothing while the sensor is off.
            mArmaSpeed = new AtomicLong(Double.doubleToLongBits(mDefaultSpeed));
        }
    }

    private void runTimeoutCallback() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reschedules itself every sixty seconds while frames keep coming and ends once
                // the sensor stops, so one chain runs per activation.
                if (System.currentTimeMillis() - mTimestampOfLastFrame >= TIMEOUT_INTERVAL_MS) {
                    stopDynamicConfiguration();
                } else {
                    runTimeoutCallback();
                }
            }
        }, TIMEOUT_INTERVAL_MS);
    }
}
