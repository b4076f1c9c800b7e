package com.quasavia.wibeat.sdk.device.adv;

import com.quasavia.wibeat.sdk.device.EddystoneAdvertisingType;

/**
 * UID manufacturer data
 */
public class EddystoneUIDSlotData extends EddystoneADVSlotData {
    /**
     * The Tx Power field indicates the calibrated measured RF radio output power
     * of the beacon. The Tx Power is common for all beacon frames that are sent in
     * a particular ADV slot. This value, representing the time-averaged RF output
     * power of the beacon, is measured 1 meter from the device.
     * The value is the signed 2's complement integer.
     */
    private int mTxPower;

    /**
     * The first 10 bytes advertised by a beacon are a namespace, allowing grouping
     * by beacon type
     */
    private byte[] mNamespace;

    /**
     * The next 6 bytes advertised by a beacon form an instance code.
     * <p>
     * Allows a beacon to be uniquely identified. This is useful to distinguish
     * between a chain of beacons.
     */
    private byte[] mInstance;


    /**
     * The parser passes byte 1 here. Widening a byte to int keeps its sign, so 0xEC arrives as
     * -20. Unlike EddystoneUID, the array lengths are not checked here; the builder always passes
     * fresh 10- and 6-byte copies.
     */
    public EddystoneUIDSlotData(EddystoneAdvertisingType advertisingType, int txPower, byte[] namespace, byte[] instance) {
        super(advertisingType);
        mTxPower = txPower;
        mNamespace = namespace;
        mInstance = instance;
    }

    /**
     * Get the measured value of the current TX power
     *
     * @return this value, representing the time-averaged RF output power of the beacon, is measured 1 meter from the device. The value is the signed 2's complement integer
     */
    public int getTxPower() {
        return mTxPower;
    }

    /**
     * Get the first 10 bytes advertised by a beacon are a namespace, allowing grouping by beacon type
     *
     * @return the namespace value
     */
    public byte[] getNamespace() {
        // Returns the stored array itself, not a copy.
        return mNamespace;
    }

    /**
     * Get the next 6 bytes advertised by a beacon form an instance code
     *
     * @return the instance code value
     */
    public byte[] getInstance() {
        // Returns the stored array itself, not a copy.
        return mInstance;
    }
}
