/*
 * Frame built from an Eddystone EID block, carrying tx power and an ephemeral identifier byte
 * array on top of the base fields. It reports EDDYSTONE_EID as its type, and equality and hashing
 * come from BaseFrame. Its Parcel form appends the two fields as boxed values after the base
 * fields.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Implementation of EID frame
 */
public class EddystoneEIDFrame extends BaseFrame implements Parcelable, EddystoneTXPower {

    private int mTxPower;
    private byte[] mEphemeralIdentifier;

    /**
     * readValue returns Object, so the casts must match what writeToParcel stored: an Integer,
     * then a byte array, in that order. A type or order change on one side alone fails here with a
     * ClassCastException.
     */
    public EddystoneEIDFrame(Parcel in) {
        super(in);
        mTxPower = (int) in.readValue(null);
        mEphemeralIdentifier = (byte[]) in.readValue(null);
    }

    EddystoneEIDFrame(BluetoothDevice bluetoothDevice, int rssi, long timestamp, int txPower, byte[] ephemeralIdentifier) {
        super(bluetoothDevice, rssi, timestamp);
        mTxPower = txPower;
        mEphemeralIdentifier = ephemeralIdentifier;
    }

    @Override
    public FrameType getType() {
        return FrameType.EDDYSTONE_EID;
    }

    @Override
    public int getTxPower() {
        return mTxPower;
    }

    public byte[] getEphemeralIdentifier() {
        return mEphemeralIdentifier;
    }

    @Override
    public String toString() {
        return "EddEIDFrame:"
                + mBluetoothDevice + "," + mRSSI + ","
                + mDistance + "," + mTimestamp + "," + getProximityZone() + ","
                + mTxPower + "," + Arrays.toString(mEphemeralIdentifier);
    }

    @Override
    public int describeContents() {
        return 6;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mTxPower);
        dest.writeValue(mEphemeralIdentifier);
    }

    public static final Creator<EddystoneEIDFrame> CREATOR = new Creator<EddystoneEIDFrame>() {
        @Override
        public EddystoneEIDFrame createFromParcel(Parcel in) {
            return new EddystoneEIDFrame(in);
        }

        @Override
        public EddystoneEIDFrame[] newArray(int size) {
            return new EddystoneEIDFrame[size];
        }
    };
}
