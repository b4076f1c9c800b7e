/*
 * Frame holding the telemetry values parsed from an Eddystone TLM block: version, raw voltage,
 * temperature, an advertisement count and the up-time value. It overrides equals and hashCode so
 * that, on top of the base device-and-type check, all five values must match. getBatteryLevel and
 * toString derive a battery percentage from the stored voltage through Utils. The Parcel form
 * appends the five values as boxed values after the base fields.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.quasavia.wibeat.sdk.utils.Utils;

/**
 * Implementation of Eddystone TLM frame.
 */
public class EddystoneTlmFrame extends BaseFrame implements Parcelable {
    private byte mVersion;
    private int mVoltage;
    private float mTemperature;
    private long mAdvertismentCount;
    /**
     * Holds the value the parser computed, which is the raw field times 100, not the raw field
     * itself.
     */
    private long mSecondSincePowerUp;

    /**
     * Reads back in writeToParcel's order. Each cast unboxes the type written there (Byte,
     * Integer, Float, Long, Long), so a type change on one side alone fails here with a
     * ClassCastException.
     */
    public EddystoneTlmFrame(Parcel in) {
        super(in);
        mVersion = (byte) in.readValue(null);
        mVoltage = (int) in.readValue(null);
        mTemperature = (float) in.readValue(null);
        mAdvertismentCount = (long) in.readValue(null);
        mSecondSincePowerUp = (long) in.readValue(null);
    }

    EddystoneTlmFrame(BluetoothDevice bluetoothDevice, int rssi, long timestamp, byte version, int voltage, float temperature,
                      long advertismentCount, long secondSincePowerUp) {
        super(bluetoothDevice, rssi, timestamp);
        mVersion = version;
        mVoltage = voltage;
        mTemperature = temperature;
        mAdvertismentCount = advertismentCount;
        mSecondSincePowerUp = secondSincePowerUp;
    }

    public byte getVersion() {
        return mVersion;
    }

    public int getVoltage() {
        return mVoltage;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public long getAdvertismentCount() {
        return mAdvertismentCount;
    }

    public long getSecondSincePowerUp() {
        return mSecondSincePowerUp;
    }

    /**
     * Delegates to Utils with the raw voltage; nothing is cached, so each call recomputes.
     */
    public float getBatteryLevel() {
        return Utils.convertVoltageToPercents(mVoltage);
    }

    @Override
    public FrameType getType() {
        return FrameType.EDDYSTONE_TLM;
    }

    /**
     * super.equals first ensures the same class, device and type. After that, every telemetry
     * value must match; temperature uses Float.compare, so NaN equals NaN.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        EddystoneTlmFrame that = (EddystoneTlmFrame) o;

        if (mVersion != that.mVersion) {
            return false;
        }
        if (mVoltage != that.mVoltage) {
            return false;
        }
        if (Float.compare(that.mTemperature, mTemperature) != 0) {
            return false;
        }
        if (mAdvertismentCount != that.mAdvertismentCount) {
            return false;
        }
        return mSecondSincePowerUp == that.mSecondSincePowerUp;
    }

    /**
     * Mixes in every field that equals compares. Each long is folded to int by XOR-ing its high
     * and low 32 bits; for example, 0x1_00000002 gives 3.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) mVersion;
        result = 31 * result + mVoltage;
        result = 31 * result + (mTemperature != +0.0f ? Float.floatToIntBits(mTemperature) : 0);
        result = 31 * result + (int) (mAdvertismentCount ^ (mAdvertismentCount >>> 32));
        result = 31 * result + (int) (mSecondSincePowerUp ^ (mSecondSincePowerUp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "EddTlmFrame:"
                + mBluetoothDevice + "," + mRSSI + ","
                + mDistance + "," + mTimestamp + "," + getProximityZone() + ","
                + mVersion + "," + mVoltage + "," + getBatteryLevel() + "," + mTemperature + ","
                + mAdvertismentCount + "," + mSecondSincePowerUp;
    }

    @Override
    public int describeContents() {
        return 4;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mVersion);
        dest.writeValue(mVoltage);
        dest.writeValue(mTemperature);
        dest.writeValue(mAdvertismentCount);
        dest.writeValue(mSecondSincePowerUp);
    }

    public static final Creator<EddystoneTlmFrame> CREATOR = new Creator<EddystoneTlmFrame>() {
        @Override
        public EddystoneTlmFrame createFromParcel(Parcel in) {
            return new EddystoneTlmFrame(in);
        }

        @Override
        public EddystoneTlmFrame[] newArray(int size) {
            return new EddystoneTlmFrame[size];
        }
    };


}
