/*
 * Shared base for every parsed frame. It holds the device, RSSI, timestamp and a distance, and
 * derives the proximity zone from that distance. Subclasses report their kind through getType.
 * They extend the Parcelable form by calling the writeToParcel and Parcel constructor here first,
 * then writing and reading their own fields after these four, in the same order.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

/**
 * This implementation of BLE-frame provides basic info and field for each frame.
 */
public abstract class BaseFrame implements Parcelable {

    protected BluetoothDevice mBluetoothDevice;
    protected int mRSSI;
    /**
     * Stays -1 until setDistance is called; getProximityZone passes it unchanged to ProximityZone.
     */
    protected float mDistance = -1;
    protected long mTimestamp;

    BaseFrame(BluetoothDevice bluetoothDevice, int rssi, long timestamp) {
        mBluetoothDevice = bluetoothDevice;
        mRSSI = rssi;
        mTimestamp = timestamp;
    }


    /**
     * Reads in the same order that writeToParcel writes: device, RSSI, timestamp, distance.
     * Changing either side alone shifts every later field, including those of subclasses.
     */
    protected BaseFrame(Parcel in) {
        mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mRSSI = in.readInt();
        mTimestamp = in.readLong();
        mDistance = in.readFloat();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public int getRSSI() {
        return mRSSI;
    }

    public void setRSSI(int rssi) {
        mRSSI = rssi;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public ProximityZone getProximityZone() {
        return ProximityZone.proximityZoneWithDistance(mDistance);
    }

    public abstract FrameType getType();

    /**
     * Two frames are equal when they are the same class, come from equal devices and have the same
     * type. RSSI, timestamp and distance are ignored, so two scans of one device that give the
     * same frame type compare equal here.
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

        BaseFrame frame = (BaseFrame) o;

        if (!mBluetoothDevice.equals(frame.mBluetoothDevice)) {
            return false;
        }
        return getType() == frame.getType();
    }

    @Override
    public int hashCode() {
        // Only the device and the type, which equals compares.
        int result = mBluetoothDevice != null ? mBluetoothDevice.hashCode() : 0;
        result = 31 * result + getType().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return  "BaseFrame:"
                + mBluetoothDevice + "," + mRSSI + ","
                + mDistance + "," + mTimestamp + "," + getProximityZone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBluetoothDevice, 0);
        dest.writeInt(mRSSI);
        dest.writeLong(mTimestamp);
        dest.writeFloat(mDistance);
    }
}
