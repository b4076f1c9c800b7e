/*
 * Holds one device's settings and identity as read over a connection, and is built through the
 * nested Builder because the constructor is package-private and takes twenty positional arguments.
 * Builder fields start at 0 or null, setters fill them in any order, and build() passes them all
 * to the constructor; the copy constructor lets a caller start from an existing DeviceInfo and
 * change a few fields. equals, hashCode and toString each cover all twenty fields and treat byte
 * arrays by content through Arrays. Arrays and other references are stored as given, so the
 * instance, its builder and getter callers share the same arrays.
 */
package com.quasavia.wibeat.sdk.device.info;

import com.quasavia.wibeat.sdk.device.Capabilities;
import com.quasavia.wibeat.sdk.device.DeviceStatus;
import com.quasavia.wibeat.sdk.device.adv.EddystoneADVSlotData;

import java.util.Arrays;

public class DeviceInfo {
    /**
     * Like every int field here, 0 is also what an unread or missing characteristic leaves behind,
     * so it cannot be told apart from a real 0.
     */
    private int mAdvertisingInterval;
    private String mFirmwareVersion;
    private String mSerial;
    /**
     * Not read from the device; WiBeatReadHelper seeds it from the connection's address.
     */
    private String mMACAddress;
    private String mName;
    private int mMajor;
    private int mMinor;
    private String mUUID;
    /**
     * This id and mNetworkId come from the two halves of the location tag advertising data.
     */
    private int mDeviceId;
    private int mNetworkId;
    /**
     * Kept as raw bytes; compared, hashed and printed by content.
     */
    private byte[] mCalibratedTXPowerLevels;
    private DeviceStatus mDeviceStatus;
    private Capabilities mDeviceCapabilities;
    private int mActiveSlot;
    private int mRadioTXPower;
    private int mAdvertisingTXPower;
    private int mLockState;
    /**
     * Same array handling as mCalibratedTXPowerLevels.
     */
    private byte[] mECDHKey;
    private byte[] mEIDIdentityKey;

    /**
     * Compared and hashed through its own equals and hashCode, with null allowed.
     */
    private EddystoneADVSlotData mADVSlotData;

    /**
     * Parameter order differs from field order and ends with networkId before deviceId. Many
     * parameters are ints, so swapping two at a call site still compiles; build() is the place to
     * check when adding a field.
     */
    DeviceInfo(final DeviceStatus deviceStatus, final String firmwareVersion, final String serial, final String UUID,
               final byte[] calibratedTXPowerLevels, final int major, final int minor, final String name,
               final Capabilities deviceCapabilities, final int activeSlot, final String MACAddress, final int advertisingInterval,
               final int radioTXPower, final int advertisingTXPower, final int lockState, final byte[] ECDHKey, final byte[] EIDIdentityKey,
               final EddystoneADVSlotData ADVSlotData, final int networkId, final int deviceId) {
        this.mDeviceStatus = deviceStatus;
        this.mFirmwareVersion = firmwareVersion;
        this.mSerial = serial;
        this.mUUID = UUID;
        // Stores the caller's array itself, so later changes to that array show up here.
        this.mCalibratedTXPowerLevels = calibratedTXPowerLevels;
        this.mMajor = major;
        this.mMinor = minor;
        this.mName = name;
        this.mDeviceCapabilities = deviceCapabilities;
        this.mActiveSlot = activeSlot;
        this.mMACAddress = MACAddress;
        this.mAdvertisingInterval = advertisingInterval;
        this.mRadioTXPower = radioTXPower;
        this.mAdvertisingTXPower = advertisingTXPower;
        this.mLockState = lockState;
        this.mECDHKey = ECDHKey;
        this.mEIDIdentityKey = EIDIdentityKey;
        this.mADVSlotData = ADVSlotData;
        this.mNetworkId = networkId;
        this.mDeviceId = deviceId;
    }

    public int getAdvertisingInterval() {
        return mAdvertisingInterval;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getSerial() {
        return mSerial;
    }

    public String getMACAddress() {
        return mMACAddress;
    }

    public String getName() {
        return mName;
    }

    // Get device status
    public DeviceStatus getDeviceStatus() {
        return mDeviceStatus;
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * Returns the stored array, not a copy, so writing into it changes this object's equals and
     * hashCode results.
     */
    public byte[] getCalibratedTXPowerLevels() {
        return mCalibratedTXPowerLevels;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public Capabilities getDeviceCapabilities() {
        return mDeviceCapabilities;
    }

    public int getActiveSlot() {
        return mActiveSlot;
    }

    public int getRadioTXPower() {
        return mRadioTXPower;
    }

    public int getAdvertisingTXPower() {
        return mAdvertisingTXPower;
    }

    public int getLockState() {
        return mLockState;
    }

    public byte[] getECDHKey() {
        return mECDHKey;
    }

    public byte[] getEIDIdentityKey() {
        return mEIDIdentityKey;
    }

    public EddystoneADVSlotData getADVSlotData() {
        return mADVSlotData;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public int getDeviceId() {
        return mDeviceId;
    }


    /**
     * Using getClass() rather than instanceof means a subclass instance is never equal to a plain
     * DeviceInfo. Ints are compared first, and arrays match when Arrays.equals finds the same
     * length and bytes, so two separately read keys with identical bytes compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null or different-class argument returns false before the cast, so the cast below
        // cannot fail.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        if (mMajor != that.mMajor) return false;
        if (mMinor != that.mMinor) return false;
        if (mActiveSlot != that.mActiveSlot) return false;
        if (mAdvertisingInterval != that.mAdvertisingInterval) return false;
        if (mRadioTXPower != that.mRadioTXPower) return false;
        if (mAdvertisingTXPower != that.mAdvertisingTXPower) return false;
        if (mLockState != that.mLockState) return false;
        if (mNetworkId != that.mNetworkId) return false;
        if (mDeviceId != that.mDeviceId) return false;
        // A null field equals only a null field; otherwise the field's own equals decides.
        if (mDeviceStatus != null ? !mDeviceStatus.equals(that.mDeviceStatus) : that.mDeviceStatus != null)
            return false;
        if (mFirmwareVersion != null ? !mFirmwareVersion.equals(that.mFirmwareVersion) : that.mFirmwareVersion != null)
            return false;
        if (mSerial != null ? !mSerial.equals(that.mSerial) : that.mSerial != null) return false;
        if (mUUID != null ? !mUUID.equals(that.mUUID) : that.mUUID != null) return false;
        if (!Arrays.equals(mCalibratedTXPowerLevels, that.mCalibratedTXPowerLevels))
            return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mDeviceCapabilities != null ? !mDeviceCapabilities.equals(that.mDeviceCapabilities) : that.mDeviceCapabilities != null)
            return false;
        if (mMACAddress != null ? !mMACAddress.equals(that.mMACAddress) : that.mMACAddress != null)
            return false;
        if (!Arrays.equals(mECDHKey, that.mECDHKey)) return false;
        if (!Arrays.equals(mEIDIdentityKey, that.mEIDIdentityKey)) return false;
        // The last field decides the result directly instead of through another early return.
        return mADVSlotData != null ? mADVSlotData.equals(that.mADVSlotData) : that.mADVSlotData == null;

    }

    /**
     * Folds the same twenty fields as equals into a base-31 sum, with null objects and null arrays
     * counting as 0, so equal instances hash equally. A builder with nothing set yields 0, because
     * every step is 31 * 0 + 0. Reordering these lines changes the hash values but not their
     * consistency with equals.
     */
    @Override
    public int hashCode() {
        int result = mDeviceStatus != null ? mDeviceStatus.hashCode() : 0;
        result = 31 * result + (mFirmwareVersion != null ? mFirmwareVersion.hashCode() : 0);
        result = 31 * result + (mSerial != null ? mSerial.hashCode() : 0);
        result = 31 * result + (mUUID != null ? mUUID.hashCode() : 0);
        // Arrays.hashCode hashes content, which matches Arrays.equals in equals().
        result = 31 * result + Arrays.hashCode(mCalibratedTXPowerLevels);
        // If only mMajor is 1, this step gives 1, and each of the 14 later steps multiplies the
        // result by 31 with silent int overflow wrapping.
        result = 31 * result + mMajor;
        result = 31 * result + mMinor;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mDeviceCapabilities != null ? mDeviceCapabilities.hashCode() : 0);
        result = 31 * result + mActiveSlot;
        result = 31 * result + (mMACAddress != null ? mMACAddress.hashCode() : 0);
        result = 31 * result + mAdvertisingInterval;
        result = 31 * result + mRadioTXPower;
        result = 31 * result + mAdvertisingTXPower;
        result = 31 * result + mLockState;
        result = 31 * result + Arrays.hashCode(mECDHKey);
        result = 31 * result + Arrays.hashCode(mEIDIdentityKey);
        result = 31 * result + (mADVSlotData != null ? mADVSlotData.hashCode() : 0);
        result = 31 * result + mNetworkId;
        result = 31 * result + mDeviceId;
        return result;
    }

    /**
     * Arrays are printed element by element, for example [1, 2], and a null array as null; string
     * fields appear in single quotes.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "mDeviceStatus=" + mDeviceStatus +
                ", mFirmwareVersion='" + mFirmwareVersion + '\'' +
                ", mSerial='" + mSerial + '\'' +
                ", mUUID='" + mUUID + '\'' +
                ", mCalibratedTXPowerLevels=" + Arrays.toString(mCalibratedTXPowerLevels) +
                ", mMajor=" + mMajor +
                ", mMinor=" + mMinor +
                ", mName='" + mName + '\'' +
                ", mDeviceCapabilities=" + mDeviceCapabilities +
                ", mActiveSlot=" + mActiveSlot +
                ", mMACAddress='" + mMACAddress + '\'' +
                ", mAdvertisingInterval=" + mAdvertisingInterval +
                ", mRadioTXPower=" + mRadioTXPower +
                ", mAdvertisingTXPower=" + mAdvertisingTXPower +
                ", mLockState=" + mLockState +
                ", mECDHKey=" + Arrays.toString(mECDHKey) +
                ", mEIDIdentityKey=" + Arrays.toString(mEIDIdentityKey) +
                ", mADVSlotData=" + mADVSlotData +
                ", mNetworkId=" + mNetworkId +
                ", mDeviceId=" + mDeviceId +
                '}';
    }

    /**
     * Mutable collector for DeviceInfo. Each setter overwrites one field and returns this for
     * chaining, unset fields stay 0 or null, and nothing is validated.
     */
    public final static class Builder {
        private int mAdvertisingInterval;
        private String mFirmwareVersion;
        private String mSerial;
        private String mMACAddress;
        private String mName;
        private int mMajor;
        private int mMinor;
        private String mUUID;
        private int mDeviceId;
        private int mNetworkId;
        private byte[] mCalibratedTXPowerLevels;
        private DeviceStatus mDeviceStatus;
        private Capabilities mDeviceCapabilities;
        private int mActiveSlot;
        private int mRadioTXPower;
        private int mAdvertisingTXPower;
        private int mLockState;
        private byte[] mECDHKey;
        private byte[] mEIDIdentityKey;

        private EddystoneADVSlotData mADVSlotData;

        public Builder() {
        }

        /**
         * Starts from every field of an existing DeviceInfo and shares its arrays and objects, so
         * a changed copy can be built by calling a few setters. deviceInfo must not be null.
         */
        public Builder(DeviceInfo deviceInfo) {
            this.mDeviceStatus = deviceInfo.mDeviceStatus;
            this.mFirmwareVersion = deviceInfo.mFirmwareVersion;
            this.mSerial = deviceInfo.mSerial;
            this.mUUID = deviceInfo.mUUID;
            this.mCalibratedTXPowerLevels = deviceInfo.mCalibratedTXPowerLevels;
            this.mMajor = deviceInfo.mMajor;
            this.mMinor = deviceInfo.mMinor;
            this.mName = deviceInfo.mName;
            this.mDeviceCapabilities = deviceInfo.mDeviceCapabilities;
            this.mActiveSlot = deviceInfo.mActiveSlot;
            this.mMACAddress = deviceInfo.mMACAddress;
            this.mAdvertisingInterval = deviceInfo.mAdvertisingInterval;
            this.mRadioTXPower = deviceInfo.mRadioTXPower;
            this.mAdvertisingTXPower = deviceInfo.mAdvertisingTXPower;
            this.mLockState = deviceInfo.mLockState;
            this.mECDHKey = deviceInfo.mECDHKey;
            this.mEIDIdentityKey = deviceInfo.mEIDIdentityKey;
            this.mADVSlotData = deviceInfo.mADVSlotData;
            this.mNetworkId = deviceInfo.mNetworkId;
            this.mDeviceId = deviceInfo.mDeviceId;
        }

        public Builder setAdvertisingInterval(int advertisingInterval) {
            this.mAdvertisingInterval = advertisingInterval;
            return this;
        }

        public Builder setFirmwareVersion(String firmwareVersion) {
            this.mFirmwareVersion = firmwareVersion;
            return this;
        }

        public Builder setSerial(String serial) {
            this.mSerial = serial;
            return this;
        }

        public Builder setMACAddress(String MACAddress) {
            this.mMACAddress = MACAddress;
            return this;
        }

        public Builder setName(String name) {
            this.mName = name;
            return this;
        }

        public Builder setMajor(int major) {
            this.mMajor = major;
            return this;
        }

        public Builder setMinor(int minor) {
            this.mMinor = minor;
            return this;
        }

        /**
         * Receives null when no UUID was parsed.
         */
        public Builder setUUID(String UUID) {
            this.mUUID = UUID;
            return this;
        }

        public Builder setDeviceId(int deviceID) {
            this.mDeviceId = deviceID;
            return this;
        }

        public Builder setNetworkId(int networkID) {
            this.mNetworkId = networkID;
            return this;
        }

        /**
         * Keeps the array reference, so the built DeviceInfo will share it.
         */
        public Builder setCalibratedTXPowerLevels(byte[] calibratedTXPowerLevelArray) {
            this.mCalibratedTXPowerLevels = calibratedTXPowerLevelArray;
            return this;
        }

        public Builder setDeviceStatus(DeviceStatus deviceStatus) {
            this.mDeviceStatus = deviceStatus;
            return this;
        }

        public Builder setDeviceCapabilities(Capabilities deviceCapabilities) {
            this.mDeviceCapabilities = deviceCapabilities;
            return this;
        }

        public Builder setActiveSlot(int activeSlot) {
            this.mActiveSlot = activeSlot;
            return this;
        }

        public Builder setRadioTXPower(int radioTXPower) {
            this.mRadioTXPower = radioTXPower;
            return this;
        }

        public Builder setAdvertisingTXPower(int advertisingTXPower) {
            this.mAdvertisingTXPower = advertisingTXPower;
            return this;
        }

        public Builder setLockState(int lockState) {
            this.mLockState = lockState;
            return this;
        }

        public Builder setECDHKey(byte[] ECDHKey) {
            this.mECDHKey = ECDHKey;
            return this;
        }

        public Builder setEIDIdentityKey(byte[] EIDIdentityKey) {
            this.mEIDIdentityKey = EIDIdentityKey;
            return this;
        }

        public Builder setADVSlotData(EddystoneADVSlotData ADVSlotData) {
            this.mADVSlotData = ADVSlotData;
            return this;
        }

        /**
         * Each call makes a new DeviceInfo from the builder's current state, so one builder can
         * produce several instances. Setting an int or reassigning a field later does not alter
         * instances already built, but they keep sharing any array passed in.
         */
        public DeviceInfo build() {
            return new DeviceInfo(mDeviceStatus, mFirmwareVersion, mSerial, mUUID, mCalibratedTXPowerLevels, mMajor, mMinor, mName,
                    mDeviceCapabilities, mActiveSlot, mMACAddress, mAdvertisingInterval, mRadioTXPower, mAdvertisingTXPower, mLockState,
                    mECDHKey, mEIDIdentityKey, mADVSlotData, mNetworkId, mDeviceId);
        }
    }


}
