/*
 * Frame holding an Eddystone URL block's tx power and decoded URL; the URL is null when the block
 * had no URL bytes. Its Parcel form writes the tx power with writeInt and the URL with writeString
 * after the base fields. The Parcel constructor reads them back with readInt and readString in
 * that order.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class EddystoneUrlFrame extends BaseFrame implements Parcelable, EddystoneTXPower {

    private int mTxPower;
    private String mURL;

    public EddystoneUrlFrame(Parcel in) {
        super(in);
        mTxPower = in.readInt();
        mURL = in.readString();
    }

    EddystoneUrlFrame(BluetoothDevice bluetoothDevice, int rssi, long timestamp, int txPower, String url) {
        super(bluetoothDevice, rssi, timestamp);
        mTxPower = txPower;
        mURL = url;
    }

    @Override
    public int getTxPower() {
        return mTxPower;
    }

    public String getURL() {
        return mURL;
    }

    @Override
    public FrameType getType() {
        return FrameType.EDDYSTONE_URL;
    }

    @Override
    public String toString() {
        return "EddUrlFrame:"
                + mBluetoothDevice + "," + mRSSI + ","
                + mDistance + "," + mTimestamp + "," + getProximityZone() + ","
                + mTxPower + "," + mURL + "'";
    }

    /**
     * Starts from the base device-and-type hash and adds tx power and the URL, using 0 for a null
     * URL.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mTxPower;
        result = 31 * result + (mURL != null ? mURL.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mTxPower);
        dest.writeString(mURL);
    }

    public static final Creator<EddystoneUrlFrame> CREATOR = new Creator<EddystoneUrlFrame>() {
        @Override
        public EddystoneUrlFrame createFromParcel(Parcel in) {
            return new EddystoneUrlFrame(in);
        }

        @Override
        public EddystoneUrlFrame[] newArray(int size) {
            return new EddystoneUrlFrame[size];
        }
    };
}
