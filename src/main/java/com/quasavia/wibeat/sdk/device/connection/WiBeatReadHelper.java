/*
 * Reads a device's full info set over one connection and merges the results into a single
 * DeviceInfo for the caller. readWiBeatInfo starts eighteen characteristic reads, and all of them
 * report to one NestedDeviceInfoReadListener. That listener copies each result into a
 * DeviceInfo.Builder seeded with the connection's MAC address and counts finished reads. It calls
 * the caller's listener at most once: onSuccess with the built DeviceInfo when the count reaches
 * the expected total, or onError at the first failure other than a missing characteristic.
 */
package com.quasavia.wibeat.sdk.device.connection;

import android.util.Pair;

import com.quasavia.wibeat.sdk.device.info.DeviceInfo;
import com.quasavia.wibeat.sdk.utils.Log;

import java.util.Objects;

/**
 * Helper class for read operations
 * For internal usage only.
 */
final class WiBeatReadHelper {
    private static final String TAG = WiBeatReadHelper.class.getSimpleName();

    /**
     * Static methods only, so no instances are made.
     */
    private WiBeatReadHelper() {
    }

    /**
     * All reads share one listener, which keys each result by its characteristic type, so it does
     * not depend on the order in which results come back. The number of reads started here must
     * equal REQUEST_COUNT, or onSuccess fires too early or never.
     */
    public static void readWiBeatInfo(final WiBeatConnection wiBeatConnection, final WiBeatConnection.DeviceInfoReadListener readListener) {
        // The MAC address is not one of the read characteristics, so it comes from the connection
        // up front.
        final NestedDeviceInfoReadListener nestedDeviceInfoReadListener = new NestedDeviceInfoReadListener(
                wiBeatConnection.getDeviceMACAddress(), readListener);

        // Read device info
        wiBeatConnection.readAdvertisingInterval(nestedDeviceInfoReadListener);
        wiBeatConnection.readLockState(nestedDeviceInfoReadListener);
        wiBeatConnection.readFirmwareVersion(nestedDeviceInfoReadListener);
        wiBeatConnection.readMajor(nestedDeviceInfoReadListener);
        wiBeatConnection.readMinor(nestedDeviceInfoReadListener);
        wiBeatConnection.readADVDataSlot(nestedDeviceInfoReadListener);
        wiBeatConnection.readActiveSlot(nestedDeviceInfoReadListener);
        wiBeatConnection.readSerial(nestedDeviceInfoReadListener);
        wiBeatConnection.readUUID(nestedDeviceInfoReadListener);
        wiBeatConnection.readLocalName(nestedDeviceInfoReadListener);
        wiBeatConnection.readAdvertisedTXPower(nestedDeviceInfoReadListener);
        wiBeatConnection.readCalibratedTxPowerLevels(nestedDeviceInfoReadListener);
        wiBeatConnection.readDeviceCapabilities(nestedDeviceInfoReadListener);
        wiBeatConnection.readDeviceStatus(nestedDeviceInfoReadListener);
        wiBeatConnection.readECDHKey(nestedDeviceInfoReadListener);
        wiBeatConnection.readEIDIdentityKey(nestedDeviceInfoReadListener);
        wiBeatConnection.readLocationTAGAdvData(nestedDeviceInfoReadListener);
        wiBeatConnection.readRadioTXPower(nestedDeviceInfoReadListener);
    }

    private static class NestedDeviceInfoReadListener implements WiBeatConnection.WiBeatReadListener {
        /**
         * Completion threshold, compared against every counted success or missing-characteristic
         * error.
         */
        private final int REQUEST_COUNT = WiBeatCharacteristicType.getDeviceInfoCharacteristicsCount();

        /**
         * Successes of handled types plus missing-characteristic errors seen so far.
         */
        private int mCompletedRequestCount;
        /**
         * Latch set right before the caller is notified. Once it is true every later callback is
         * dropped, so the caller hears at most one outcome.
         */
        private boolean mReadFinished;
        /**
         * Collects values as they arrive; a field whose read never succeeds keeps 0 or null.
         */
        private DeviceInfo.Builder mBuilder;
        private final WiBeatConnection.DeviceInfoReadListener mReadListener;

        public NestedDeviceInfoReadListener(final String deviceMACAddress, final WiBeatConnection.DeviceInfoReadListener readListener) {
            this.mBuilder = new DeviceInfo.Builder().setMACAddress(deviceMACAddress);
            this.mReadListener = readListener;
        }

        @Override
        public void onSuccess(WiBeatCharacteristic value) {
            if (!mReadFinished) {  // Results after finish or failure are ignored
                Log.d(TAG, "Device Info: " + value.getType() + " read success");

                switch (value.getType()) {
                    case ADVERTISING_INTERVAL: {
                        mBuilder.setAdvertisingInterval(value.getIntValue());
                        break;
                    }

                    case SERIAL: {
                        mBuilder.setSerial(value.getStringValue());
                        break;
                    }

                    case NAME: {
                        mBuilder.setName(value.getStringValue());
                        break;
                    }

                    case UUID: {
                        // Objects.toString yields null rather than the text "null" when no UUID
                        // was parsed.
                        mBuilder.setUUID(Objects.toString(value.getUUID(), null));
                        break;
                    }

                    case MAJOR: {
                        mBuilder.setMajor(value.getIntValue());
                        break;
                    }

                    case MINOR: {
                        mBuilder.setMinor(value.getIntValue());
                        break;
                    }

                    case FIRMWARE_VERSION: {
                        mBuilder.setFirmwareVersion(value.getStringValue());
                        break;
                    }

                    case CALIBRATED_TX_POWER_LEVELS: {
                        mBuilder.setCalibratedTXPowerLevels(value.getByteArrayValue());
                        break;
                    }

                    case ACTIVE_SLOT: {
                        mBuilder.setActiveSlot(value.getIntValue());
                        break;
                    }

                    case CAPABILITIES: {
                        mBuilder.setDeviceCapabilities(value.getCapabilities());
                        break;
                    }

                    case TAG_ADVERTISING_DATA: {
                        // The pair's first value becomes the device id and its second the network
                        // id.
                        final Pair<Integer, Integer>  TAGInfo = value.getLocationTAGAdvData();

                        mBuilder.setDeviceId(TAGInfo.first);
                        mBuilder.setNetworkId(TAGInfo.second);
                        break;
                    }

                    case STATUS: {
                        mBuilder.setDeviceStatus(value.getDeviceStatus());
                        break;
                    }

                    case ADV_SLOT_DATA: {
                        mBuilder.setADVSlotData(value.getADVSlotData());
                        break;
                    }
                    case PUBLIC_ECDH_KEY: {
                        mBuilder.setECDHKey(value.getByteArrayValue());
                        break;
                    }
                    case RADIO_TX_POWER: {
                        mBuilder.setRadioTXPower(value.getIntValue());
                        break;
                    }
                    case ADVERTISED_TX_POWER: {
                        mBuilder.setAdvertisingTXPower(value.getIntValue());
                        break;
                    }
                    case EID_IDENTITY_KEY: {
                        mBuilder.setEIDIdentityKey(value.getByteArrayValue());
                        break;
                    }
                    case LOCK_STATE: {
                        mBuilder.setLockState(value.getIntValue());
                        break;
                    }

                    // An unexpected type neither fills the builder nor counts toward
                    // REQUEST_COUNT.
                    default: {
                        Log.w(TAG, value.getType() + " characteristic type ignored in readDeviceInfo()");
                        return;  // No check complete request
                    }
                }

                checkComplete();
            }
        }

        @Override
        public void onError(WiBeatError error, WiBeatCharacteristicType characteristicType) {
            if (!mReadFinished) {  // Results after finish or failure are ignored
                Log.d(TAG, "Device Info: " + characteristicType + " read fail");

                // Any other error ends the whole read at once, and results still in flight are
                // then ignored. A missing characteristic leaves its builder field at 0 or null.
                if (error != WiBeatError.ERROR_CHARACTERISTIC_NOT_FOUND) {
                    mReadFinished = true;
                    mReadListener.onError(error);
                } else {
                    // A missing characteristic still counts as a completed request
                    checkComplete();
                }
            }
        }

        /**
         * Counts one finished read and builds only on the exact hit: with N expected reads,
         * results 1 to N-1 just increment the count, and result N sets the latch and delivers.
         * Equality is enough because the latch stops any further calls after that.
         */
        private void checkComplete() {
            ++mCompletedRequestCount;

            if (mCompletedRequestCount == REQUEST_COUNT) {
                Log.d(TAG, "Device info read finish");
                mReadFinished = true;
                mReadListener.onSuccess(mBuilder.build());
            }
        }
    }
}
