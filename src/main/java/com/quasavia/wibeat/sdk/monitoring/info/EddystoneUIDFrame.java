/*
 * Frame carrying an Eddystone UID block's tx power, 10-byte namespace and 6-byte instance as the
 * parser copies them. equals and hashCode extend the base device-and-type check with tx power and
 * the contents of both arrays. The Parcel form appends the three fields as boxed values after the
 * base fields.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Implementation of Eddystone UID frame.
 */
public class EddystoneUIDFrame extends BaseFrame implements Parcelable, EddystoneTXPower {

    private int mTxPower;
    private byte[] mNamespace;
    private byte[] mInstance;

    /**
     * Reads in writeToParcel's order: an Integer, then two byte arrays. The casts fail if that
     * order or those types change on one side only.
     */
    public EddystoneUIDFrame(Parcel in) {
        super(in);
        mTxPower = (int) in.readValue(null);
        mNamespace = (byte[]) in.readValue(null);
        mInstance = (byte[]) in.readValue(null);
    }

    EddystoneUIDFrame(BluetoothDevice bluetoothDevice, int rssi, long timestamp, int txPower, byte[] namespace, byte[] instance) {
        super(bluetoothDevice, rssi, timestamp);
        mTxPower = txPower;
        mNamespace = namespace;
        mInstance = instance;
    }

    @Override
    public FrameType getType() {
        return FrameType.EDDYSTONE_UID;
    }

    @Override
    public int getTxPower() {
        return mTxPower;
    }

    /**
     * Returns the stored array itself, so a caller's changes show up in this frame and in its
     * equals and hashCode.
     */
    public byte[] getNamespace() {
        return mNamespace;
    }

    public byte[] getInstance() {
        return mInstance;
    }

    /**
     * Arrays.equals compares contents, so two frames built from separate scans with identical
     * bytes are equal. Arrays.hashCode keeps hashCode in step with that.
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

        EddystoneUIDFrame that = (EddystoneUIDFrame) o;

        if (mTxPower != that.mTxPower) {
            return false;
        }
        if (!Arrays.equals(mNamespace, that.mNamespace)) {
            return false;
        }
        return Arrays.equals(mInstance, that.mInstance);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mTxPower;
        result = 31 * result + Arrays.hashCode(mNamespace);
        result = 31 * result + Arrays.hashCode(mInstance);
        return result;
    }

    @Override
    public String toString() {
        return "EddUIDFrame:"
                + mBluetoothDevice + "," + mRSSI + ","
                + mDistance + "," + mTimestamp + "," + getProximityZone() + ","
                + mTxPower + "," + Arrays.toString(mNamespace) + "," + Arrays.toString(mInstance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mTxPower);
        dest.writeValue(mNamespace);
        dest.writeValue(mInstance);
    }

    public static final Creator<EddystoneUIDFrame> CREATOR = new Creator<EddystoneUIDFrame>() {
        @Override
        public EddystoneUIDFrame createFromParcel(Parcel in) {
            return new EddystoneUIDFrame(in);
        }

        @Override
        public EddystoneUIDFrame[] newArray(int size) {
            return new EddystoneUIDFrame[size];
        }
    };
}
