/*
 * Holds one received iBeacon advertisement: BaseFrame's device, RSSI and timestamp, plus major,
 * minor, transmit power and a UUID built from 16 raw bytes. The package-private constructor fills
 * it from scan data. The Parcel constructor and writeToParcel carry it between processes, each
 * handling the base fields first and then these four in one fixed order.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconFrame extends BaseFrame implements Parcelable {

    private int mMajor, mMinor, mTxPower;
    private UUID mUuid;

    /**
     * Package-private, so only this package creates frames from scan data; UUID bytes that are
     * null or not 16 long leave getUuid returning null.
     */
    IBeaconFrame(BluetoothDevice iBeacon, int rssi, long timestamp, int major, int minor, int txPower, byte[] uuidBytes) {
        super(iBeacon, rssi, timestamp);

        mMajor = major;
        mMinor = minor;
        mTxPower = txPower;
        setUuid(uuidBytes);
    }

    /**
     * iBeacon major number.
     */
    public int getMajor() {
        return mMajor;
    }

    /**
     * iBeacon minor number.
     */
    public int getMinor() {
        return mMinor;
    }

    /**
     * iBeacon UUID.
     */
    public UUID getUuid() {
        return mUuid;
    }

    /**
     * transmission power.
     */
    public int getTxPower() {
        return mTxPower;
    }

    @Override
    public FrameType getType() {
        return FrameType.I_BEACON;
    }

    //   ---------------------
    //  |    Object Impl.     |
    //   ---------------------

    @SuppressWarnings("StringBuilderReplaceableByString")
    @Override
    public String toString() {
        return "IBeaconFrame:"
                + mBluetoothDevice + "," + mRSSI + "," + mDistance + "," + mTimestamp + "," + getProximityZone() + ","
                + mMajor + "," + mMinor + "," + mUuid + "," + mTxPower;
    }

    @Override
    public int hashCode() {
        // Extends the BaseFrame hash with each iBeacon field using the usual 31 multiplier,
        // counting a null UUID as 0.
        int result = super.hashCode();
        result = 31 * result + mMajor;
        result = 31 * result + mMinor;
        result = 31 * result + (mUuid != null ? mUuid.hashCode() : 0);
        result = 31 * result + mTxPower;
        return result;
    }

    //  --------------------
    // |   Parcelable Impl    |
    //  --------------------

    public IBeaconFrame(Parcel in) {
        // Reads must follow writeToParcel's order exactly (base fields, major, minor, UUID, tx
        // power); changing one side shifts every later value into the wrong field.
        super(in);

        mMajor = in.readInt();
        mMinor = in.readInt();
        mUuid = (UUID)in.readSerializable();
        mTxPower = in.readInt();
    }

    @Override
    public int describeContents() {
        return 2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
        dest.writeSerializable(mUuid);
        dest.writeInt(mTxPower);
    }

    public static final Creator<IBeaconFrame> CREATOR
            = new Creator<IBeaconFrame>() {
        public IBeaconFrame createFromParcel(Parcel in) {
            return new IBeaconFrame(in);
        }

        public IBeaconFrame[] newArray(int size) {
            return new IBeaconFrame[size];
        }
    };

    /**
     * Any array that is not exactly 16 bytes returns early, so mUuid keeps its previous value,
     * which is null for a new frame.
     */
    private void setUuid(byte[] bytes) {
        if (bytes == null || bytes.length != 16) {
            return;
        }

        // ByteBuffer reads big-endian by default, so bytes 0–7 form the high 64 bits and bytes
        // 8–15 the low 64 bits, keeping the received byte order.
        final ByteBuffer bb = java.nio.ByteBuffer.wrap(bytes);
        final long digitsMostSignificantBits = bb.getLong();
        final long digitsLeastSignificantBits = bb.getLong();

        // Build UUID without extra SHA1 hash!
        mUuid = new UUID(digitsMostSignificantBits, digitsLeastSignificantBits);
    }
}
