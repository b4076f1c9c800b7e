/*
 * Maps each WiBeat characteristic to a UUID built from two 64-bit halves and a public flag. The
 * flagged constants are counted once, during class initialisation. equals matches a constant
 * against a GATT characteristic by UUID.
 */
package com.quasavia.wibeat.sdk.device.connection;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * The wibeat characteristic types and their UUIDs
 */
public enum WiBeatCharacteristicType {
    /**
     * Each pair is passed as (most significant, least significant) bits to new UUID. Constants
     * sharing a second argument share the low half of their UUID.
     */
    STATUS(48378511626240L, -9223371485494954757L, true),
    FIRMWARE_VERSION(46342697127936L, -9223371485494954757L, true),
    SERIAL(46338402160640L, -9223371485494954757L, true),
    NAME(46179488370688L, -9223371485494954757L, true),
    CAPABILITIES(-6644932600633537569L, -8486575981020192107L, true),
    ACTIVE_SLOT(-6644932596338570273L, -8486575981020192107L, true),
    ADVERTISING_INTERVAL(-6644932592043602977L, -8486575981020192107L, true),
    RADIO_TX_POWER(-6644932587748635681L, -8486575981020192107L, true),
    ADVERTISED_TX_POWER(-6644932583453668385L, -8486575981020192107L, true),
    LOCK_STATE(-6644932579158701089L, -8486575981020192107L, true),
    UNLOCK(-6644932574863733793L, -8486575981020192107L, false),
    PUBLIC_ECDH_KEY(-6644932570568766497L, -8486575981020192107L, true),
    EID_IDENTITY_KEY(-6644932566273799201L, -8486575981020192107L, true),
    ADV_SLOT_DATA(-6644932561978831905L, -8486575981020192107L, true),
    FACTORY_RESET(-6644932557683864609L, -8486575981020192107L, false),
    REMAIN_CONNECTABLE(-6644932553388897313L, -8486575981020192107L, false),
    MINOR(48344151887872L, -9223371485494954757L, true),
    MAJOR(47940424962048L, -9223371485494954757L, true),
    UUID(47931835027456L, -9223371485494954757L, true),
    CALIBRATED_TX_POWER_LEVELS(48348446855168L, -9223371485494954757L, true),
    TAG_ADVERTISING_DATA(47278999998464L, -9223371485494954757L, true),
    /**
     * BLEOperationRequest tags raw-characteristic requests with this constant.
     */
    CHARACTERISTIC(4096L, -9223371485494954757L, false);

    /**
     * The characteristic UUID
     */
    private UUID mUUID;
    /**
     * Counted into sPublicCharacteristicCount; 18 of the 22 constants set it.
     */
    private boolean mPublic;

    /**
     * The number of public characteristics
     */
    private static int sPublicCharacteristicCount;

    static {
        // Enum static initialisers run after every constant has been constructed, so values() is
        // complete here.
        int publicCharacteristicCount = 0;
        for (WiBeatCharacteristicType value : WiBeatCharacteristicType.values()) {
            publicCharacteristicCount += value.mPublic ? 1 : 0;
        }
        sPublicCharacteristicCount = publicCharacteristicCount;
    }


    WiBeatCharacteristicType(long msb, long lsb, boolean publicState) {
        mUUID = new UUID(msb, lsb);
        mPublic = publicState;
    }

    /**
     * Get the characteristic UUID
     *
     * @return the characteristic UUID
     */
    public UUID getUUID() {
        return mUUID;
    }

    /**
     * The number of public characteristics
     *
     * @see WiBeatCharacteristicType#mPublic
     */
    static int getDeviceInfoCharacteristicsCount() {
        // Returns the number of constants whose public flag is true, which is 18 with the
        // constants above.
        return sPublicCharacteristicCount;
    }

    /**
     * Check the bluetooth gatt characteristic {@link BluetoothGattCharacteristic#getUuid()} with this characteristic UUID
     *
     * @param btGattChar the bluetooth gatt characteristic
     * @return true if the UUIDs are equal
     */
    boolean equals(BluetoothGattCharacteristic btGattChar) {
        // This overloads equals for a GATT characteristic and does not override Object.equals; it
        // compares only UUIDs.
        return mUUID.equals(btGattChar.getUuid());
    }

}
