/*
 * Carries one value read from a WiBeat characteristic, filled through the package-private setters,
 * and decodes its byte array into domain objects on demand. Each parse method checks that the
 * array is non-null and has the expected length, and returns null otherwise. No parser caches its
 * result.
 */
package com.quasavia.wibeat.sdk.device.connection;

import android.util.Pair;

import com.quasavia.wibeat.sdk.device.Capabilities;
import com.quasavia.wibeat.sdk.device.DeviceStatus;
import com.quasavia.wibeat.sdk.device.OperationMode;
import com.quasavia.wibeat.sdk.device.adv.EddystoneADVSlotData;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * WiBeat characteristic
 */
public class WiBeatCharacteristic {
    private WiBeatCharacteristicType mWiBeatCharacteristicType;
    private int mIntValue;
    private String mStringValue;
    private byte[] mByteArrayValue;

    /**
     * Package-private, so instances are created and filled only inside this package.
     */
    WiBeatCharacteristic() {
    }

    public WiBeatCharacteristicType getType() {
        return mWiBeatCharacteristicType;
    }

    public int getIntValue() {
        return mIntValue;
    }

    public String getStringValue() {
        return mStringValue;
    }

    public byte[] getByteArrayValue() {
        return mByteArrayValue;
    }

    /**
     * Parse data as device status information
     *
     * @return {@link DeviceStatus} object
     */
    public DeviceStatus getDeviceStatus() {
        DeviceStatus status = null;
        // At least 4 bytes are needed; any bytes past index 3 are ignored.
        if (mByteArrayValue != null && mByteArrayValue.length >= 4) {
            OperationMode[] modesValues = OperationMode.values();

            // Byte 0 indexes OperationMode in declaration order, for example 2 gives EDDYSTONE.
            // Any value of 4 or more, or any negative value, falls back to index 0, HYBRID.
            OperationMode operationMode = modesValues[mByteArrayValue[0] >= modesValues.length || mByteArrayValue[0] < 0 ? 0 : mByteArrayValue[0]];

            // The two flags are true only when their byte is exactly 1. The battery byte is
            // widened as a signed byte, so 0xC8 becomes -56.
            status = new DeviceStatus(
                    operationMode,
                    mByteArrayValue[1] == 1,
                    mByteArrayValue[2],
                    mByteArrayValue[3] == 1
            );
        }
        return status;
    }

    /**
     * Parse data as capabilities information
     *
     * @return {@link Capabilities} object
     */
    public Capabilities getCapabilities() {
        Capabilities capabilities = null;
        // Six fixed bytes plus at least one tx power entry.
        if (mByteArrayValue != null && mByteArrayValue.length >= 7) {
            // Bytes 4 and 5 are big-endian: 0x00,0x0F gives 15, which sets the UID, URL, TLM and
            // EID bits of Capabilities.
            int supportedFrames = ((mByteArrayValue[4] & 0xFF) << 8) | (mByteArrayValue[5] & 0xFF);
            // Bytes 0 to 3 are passed as signed bytes. Everything from index 6 to the end is
            // copied as the tx power list.
            capabilities = new Capabilities(
                    mByteArrayValue[0],
                    mByteArrayValue[1],
                    mByteArrayValue[2],
                    mByteArrayValue[3],
                    supportedFrames,
                    Arrays.copyOfRange(mByteArrayValue, 6, mByteArrayValue.length)
            );
        }
        return capabilities;
    }

    /**
     * Parse data as uuid value
     *
     * @return {@link UUID} object
     */
    public UUID getUUID() {
        UUID uuid = null;
        // ByteBuffer reads big-endian by default, so bytes 0 to 7 form the most significant half.
        if (mByteArrayValue != null && mByteArrayValue.length == 16) {
            ByteBuffer bb = ByteBuffer.wrap(mByteArrayValue);
            long high = bb.getLong();
            long low = bb.getLong();
            uuid = new UUID(high, low);
        }
        return uuid;
    }

    /**
     * Parse data as location tag advertising data
     *
     * @return the location data pair. Left argument means device id, right argument means network id
     */
    public Pair<Integer, Integer> getLocationTAGAdvData() {
        Pair<Integer, Integer> resultData = null;
        if (mByteArrayValue != null && mByteArrayValue.length == 4) {
            // Both ids are little-endian: bytes 0x01,0x02 give 0x0201, which is 513.
            int deviceID = ((mByteArrayValue[1] & 0xFF) << 8) | (mByteArrayValue[0] & 0xFF);
            int networkID = ((mByteArrayValue[3] & 0xFF) << 8) | (mByteArrayValue[2] & 0xFF);
            resultData = new Pair<>(deviceID, networkID);
        }
        return resultData;
    }

    public EddystoneADVSlotData getADVSlotData() {
        EddystoneADVSlotData advData = null;
        // Any non-null array goes to the Builder, which returns null for an empty array, an
        // unknown frame byte or a wrong length.
        if (mByteArrayValue != null) {
            advData = new EddystoneADVSlotData.Builder(mByteArrayValue)
                    .build();
        }
        return advData;
    }

    void setType(WiBeatCharacteristicType wiBeatCharacteristicType) {
        mWiBeatCharacteristicType = wiBeatCharacteristicType;
    }

    void setIntValue(int intValue) {
        mIntValue = intValue;
    }

    void setStringValue(String stringValue) {
        mStringValue = stringValue;
    }

    void setByteArrayValue(byte[] byteArrayValue) {
        mByteArrayValue = byteArrayValue;
    }
}
