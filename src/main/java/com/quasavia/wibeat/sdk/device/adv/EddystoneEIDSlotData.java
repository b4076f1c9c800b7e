package com.quasavia.wibeat.sdk.device.adv;

import com.quasavia.wibeat.sdk.device.EddystoneAdvertisingType;

/**
 * Eddystone EID data
 */
public class EddystoneEIDSlotData extends EddystoneADVSlotData {
    /**
     * The number of bits of the period parameter on an unsigned integer power
     * of 2, expressed as a logarithm. A Period of 0 suspends Eddystone-EID operation.
     */
    private byte mExponent;

    /**
     * Clock power on time, master counts seconds as the frequency of the UTC
     */
    private int mClockValue;

    /**
     * Identity Key derivative
     */
    private long mEID;

    /**
     * Values are stored as given, with no range checks. The builder passes byte 1 as the exponent,
     * bytes 2-5 as the clock value and bytes 6-13 as the EID.
     */
    public EddystoneEIDSlotData(EddystoneAdvertisingType advertisingType, byte exponent, int clockValue, long EID) {
        super(advertisingType);
        mExponent = exponent;
        mClockValue = clockValue;
        mEID = EID;
    }

    /**
     * Get the number of bits of the period parameter on an unsigned integer
     *
     * @return the number of bits of the period parameter on an unsigned integer represented as a logarithm
     */
    public byte getExponent() {
        return mExponent;
    }

    /**
     * Get the clock power on time, master counts seconds as the frequency of the UTC
     *
     * @return the clock power on time in seconds
     */
    public int getClockValue() {
        return mClockValue;
    }

    /**
     * Get the Identity Key derivative
     *
     * @return Identity Key derivative
     */
    public long getEID() {
        return mEID;
    }
}
