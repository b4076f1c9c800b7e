package com.quasavia.wibeat.sdk.device.adv;

import com.quasavia.wibeat.sdk.device.EddystoneAdvertisingType;

/**
 * URL manufacturer data
 */
public class EddystoneURLSlotData extends EddystoneADVSlotData {
    /**
     * The Tx Power field indicates the calibrated measured RF radio output power
     * of the beacon. The Tx Power is common for all beacon frames that are sent in
     * a particular ADV slot. This value, representing the time-averaged RF output
     * power of the beacon, is measured 1 meter from the device.
     * <p>
     * The value is the signed 2's complement integer representing the
     * Tx power in dBm, with a resolution of 1 dB.
     */
    private int mTxPower;

    /**
     * A complete and fully up/lowercased URL can be contained within 18 bytes
     * with definitions for the following ones:
     * <p>
     * 0x00 http://www.
     * 0x01 https://www.
     * 0x02 http://
     * 0x03 https://
     * 0x04 urn:uuid:
     * 0x05 .com/
     * 0x06 .org/
     * 0x07 .edu/
     * 0x08 .net/
     * 0x09 .info/
     * 0x0a .biz/
     * 0x0b .gov/
     * 0x0c .com
     * 0x0d .org
     * 0x0e .edu
     * 0x0f .net
     * 0x10 .info
     * 0x11 .biz
     * 0x12 .gov
     * <p>
     * The value is the decoded URL
     */
    private String mURL;

    /**
     * txPower comes from a sign-extended byte, so 0xF6 arrives as -10. url is stored as the
     * decoder returned it, with no null check.
     */
    public EddystoneURLSlotData(EddystoneAdvertisingType advertisingType, int txPower, String url) {
        super(advertisingType);
        mTxPower = txPower;
        mURL = url;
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
     * Get the beacon URL
     *
     * @return the beacon URL
     */
    public String getURL() {
        return mURL;
    }

    @Override
    public String toString() {
        // The URL is printed in quotes; a null URL prints as 'null'.
        return "EddystoneURLSlotData{" +
                "mTxPower=" + mTxPower +
                ", mURL='" + mURL + '\'' +
                '}';
    }
}
