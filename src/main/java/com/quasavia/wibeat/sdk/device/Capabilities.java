package com.quasavia.wibeat.sdk.device;

import java.util.Arrays;

/**
 * Device protocol capabilities
 */
public class Capabilities {
    /**
     * Device supports variable advertising
     */
    public static final int IS_VARIABLE_ADV_SUPPORTED = 1;

    /**
     * Device supports variable tx power
     */
    public static final int IS_VARIABLE_TX_POWER_SUPPORTED = 2;

    /**
     * Device support UID frames
     */
    public static final int UID = 1;

    /**
     * Device support URL frames
     */
    public static final int URL = 1 << 1;

    /**
     * Device support TLM frames
     */
    public static final int TLM = 1 << 2;

    /**
     * Device support Eddystone EID
     */
    public static final int EID = 1 << 3;

    /**
     * Version of the protocol
     */
    private int mVersion;

    /**
     * Maximum supported total slots
     */
    private int mMaxSupportedTotalSlots;

    /**
     * Maximum supported EID slots
     */
    private int mMaxSupportedEidSlots;

    /**
     * The capabilities for variable advertising and variable tx power are described below,
     * b0 - support variable advertising
     * b1 - support variable tx power
     */
    private int mVariableSupported;

    /**
     * Supported frame types
     */
    private int mSupportedFrameTypes;

    /**
     * Supported radio tx power
     */
    private byte[] mSupportedRadioTxPower;

    /**
     * Values are stored exactly as given, with no range or null check. mVariableSupported is a bit
     * set tested with IS_VARIABLE_ADV_SUPPORTED and IS_VARIABLE_TX_POWER_SUPPORTED, while
     * mSupportedFrameTypes is tested with UID, URL, TLM and EID. The two sets share values, so
     * each mask must be applied to its own field. Example: frame types 0x05 means UID and TLM.
     */
    public Capabilities(int version, int maxSupportedTotalSlots, int maxSupportedEidSlots, int variableSupported, int supportedFrameTypes, byte[] supportedRadioTxPower) {
        mVersion = version;
        mMaxSupportedTotalSlots = maxSupportedTotalSlots;
        mMaxSupportedEidSlots = maxSupportedEidSlots;
        mVariableSupported = variableSupported;
        mSupportedFrameTypes = supportedFrameTypes;
        // The array is kept by reference, so later changes by the caller show through here.
        mSupportedRadioTxPower = supportedRadioTxPower;
    }

    public int getVersion() {
        return mVersion;
    }

    public int getMaxSupportedTotalSlots() {
        return mMaxSupportedTotalSlots;
    }

    public int getMaxSupportedEidSlots() {
        return mMaxSupportedEidSlots;
    }

    public int getVariableSupported() {
        return mVariableSupported;
    }

    public int getSupportedFrameTypes() {
        return mSupportedFrameTypes;
    }

    /**
     * Returns the stored array itself; changing it changes this object.
     */
    public byte[] getSupportedRadioTxPower() {
        return mSupportedRadioTxPower;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the elements, and prints "null" for a null array.
        return "Capabilities{" +
                "mVersion=" + mVersion +
                ", mMaxSupportedTotalSlots=" + mMaxSupportedTotalSlots +
                ", mMaxSupportedEidSlots=" + mMaxSupportedEidSlots +
                ", mVariableSupported=" + mVariableSupported +
                ", mSupportedFrameTypes=" + mSupportedFrameTypes +
                ", mSupportedRadioTxPower=" + Arrays.toString(mSupportedRadioTxPower) +
                '}';
    }


}
