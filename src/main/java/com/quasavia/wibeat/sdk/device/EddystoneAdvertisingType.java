package com.quasavia.wibeat.sdk.device;

import android.support.annotation.Nullable;

/**
 * This enum represents an Eddystone service data.
 * Frame type byte values for a packet advertised in an ADV slot.
 */
public enum EddystoneAdvertisingType {
    /**
     * Value 0x00
     */
    UID((byte) 0x00),
    /**
     * Value 0x10
     */
    URL((byte) 0x10),
    /**
     * Value 0x20
     */
    TLM((byte) 0x20),
    /**
     * Value 0x30
     */
    EID((byte) 0x30);

    /**
     * Advertising frame type
     */
    private byte mByteType;

    /**
     * Each byte value must stay unique, since getByByte returns the first constant that matches.
     */
    EddystoneAdvertisingType(byte byteType) {
        mByteType = byteType;
    }

    /**
     * Found {@link EddystoneAdvertisingType} by {@link EddystoneAdvertisingType#mByteType}
     *
     * @param byteType the advertising type
     * @return {@link EddystoneAdvertisingType} or {@code null} if not found
     * @see EddystoneAdvertisingType#getByteType()
     */
    @Nullable
    public static EddystoneAdvertisingType getByByte(byte byteType) {
        // Linear scan over the four constants.
        for (EddystoneAdvertisingType advType : EddystoneAdvertisingType.values()) {
            if (advType.getByteType() == byteType) {
                return advType;
            }
        }
        // Unknown bytes give null rather than an exception, so every caller must check; the slot
        // parser treats null as an unknown packet.
        return null;
    }

    /**
     * Get advertising byte type
     *
     * @return advertising byte type
     * @see EddystoneAdvertisingType#mByteType
     */
    public byte getByteType() {
        return mByteType;
    }
}
