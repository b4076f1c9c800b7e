/*
 * Holds one received tag advertisement: BaseFrame's device, RSSI and timestamp, plus a device
 * number and a network number. The package-private constructor builds it from scan data. The
 * Parcel constructor and writeToParcel carry it across processes, base fields first and then the
 * device and network IDs.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class TagFrame extends BaseFrame implements Parcelable {

    private int mDeviceID, mNetworkID;

    TagFrame(BluetoothDevice bluetoothDevice, int rssi, long timestamp, int deviceID, int networkID) {
        super(bluetoothDevice, rssi, timestamp);

        mDeviceID = deviceID;
        mNetworkID = networkID;
    }

    /**
     * Device number.
     */
    public int getDeviceID() {
        return mDeviceID;
    }

    /**
     * Network number.
     */
    public int getNetworkID() {
        return mNetworkID;
    }

    @Override
    public FrameType getType() {
        return FrameType.TAG;
    }

    //   ---------------------
    //  |    Object Impl.     |
    //   ---------------------

    @SuppressWarnings("StringBuilderReplaceableByString")
    @Override
    public String toString() {
        return "TagFrame:"
                + mBluetoothDevice + "," + mRSSI + "," + mDistance + "," + mTimestamp + "," + getProximityZone() + ","
                + mDeviceID + "," + mNetworkID;
    }

    @Override
    public int hashCode() {
        // Chains the device and network IDs onto the BaseFrame hash with the usual 31 multiplier.
        int result = super.hashCode();
        result = 31 * result + mDeviceID;
        result = 31 * result + mNetworkID;
        return result;
    }

    //  --------------------
    // |   Parcelable Impl    |
    //  --------------------

    public TagFrame(Parcel in) {
        // The base fields must be read first, then the two IDs in the same order writeToParcel
        // writes them, or the values land in the wrong fields.
        super(in);

        mDeviceID = in.readInt();
        mNetworkID = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(mDeviceID);
        dest.writeInt(mNetworkID);
    }

    public static final Creator<TagFrame> CREATOR = new Creator<TagFrame>() {
        public TagFrame createFromParcel(Parcel in) {
            return new TagFrame(in);
        }

        public TagFrame[] newArray(int size) {
            return new TagFrame[size];
        }
    };
}
