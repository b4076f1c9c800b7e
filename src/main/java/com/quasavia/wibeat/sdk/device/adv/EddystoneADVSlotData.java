package com.quasavia.wibeat.sdk.device.adv;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quasavia.wibeat.sdk.device.EddystoneAdvertisingType;
import com.quasavia.wibeat.sdk.utils.Utils;

import java.util.Arrays;

/**
 * Wibeat manufacturer data
 */
public abstract class EddystoneADVSlotData {
    /**
     * Set once through the subclass constructor; the parser passes the type it read from byte 0.
     */
    private EddystoneAdvertisingType mAdvertisingType;

    protected EddystoneADVSlotData(EddystoneAdvertisingType advertisingType) {
        mAdvertisingType = advertisingType;
    }

    /**
     * Get the advertising type
     *
     * @return advertising type for scan data
     */
    public EddystoneAdvertisingType getAdvertisingType() {
        return mAdvertisingType;
    }

    /**
     * Eddystone ADV slot data builder
     */
    public static class Builder {

        /**
         * Raw manufacturer byte data
         */
        private byte[] mRawADVData;

        /**
         * @param rawADVData Raw manufacturer data
         */
        public Builder(@NonNull byte[] rawADVData) {
            // Stored without copying; each build() call parses it again.
            mRawADVData = rawADVData;
        }

        /**
         * Returns a prepared {@link EddystoneADVSlotData} object
         *
         * @return {@link EddystoneADVSlotData} object or {@code null}
         */
        @Nullable
        public EddystoneADVSlotData build() {
            return parse();
        }

        /**
         * Parse raw advertisement data
         *
         * @return {@link EddystoneADVSlotData} object or {@code null}
         */
        @Nullable
        private EddystoneADVSlotData parse() {
            // Byte 0 is read next, so an empty array must stop here to avoid
            // ArrayIndexOutOfBoundsException.
            if (mRawADVData.length == 0) {
                // empty input data
                return null;
            }

            // define the processing
            EddystoneAdvertisingType type = EddystoneAdvertisingType.getByByte(mRawADVData[0]);
            if (type == null) {
                // unknown scan packet
                return null;
            }

            // Stays null when a length check fails, so a wrong-sized frame yields null instead of
            // an exception. Byte 1 goes to every subclass: tx power for UID and URL, version for
            // TLM, exponent for EID.
            EddystoneADVSlotData resultData = null;
            switch (type) {
                case UID:
                    // the uid advertising packets must be 20 bytes
                    if (mRawADVData.length == 20) {
                        // Namespace is bytes 2-11 and instance is bytes 12-17; bytes 18 and 19 are
                        // not read.
                        resultData = new EddystoneUIDSlotData(
                                type,
                                mRawADVData[1],
                                Arrays.copyOfRange(mRawADVData, 2, 12),
                                Arrays.copyOfRange(mRawADVData, 12, 18)
                        );
                    }
                    break;
                case URL:
                    // Type and tx power take two bytes, so at least two bytes reach the URL
                    // decoder.
                    if (mRawADVData.length >= 4) {
                        resultData = new EddystoneURLSlotData(
                                type,
                                mRawADVData[1],
                                Utils.decodeBeaconURL(Arrays.copyOfRange(mRawADVData, 2, mRawADVData.length))
                        );
                    }
                    break;
                case TLM:
                    // the tlm advertising packets must be 14 bytes
                    if (mRawADVData.length == 14) {
                        // Voltage is bytes 2-3, temperature 4-5, PDU count 6-9. The time count in
                        // bytes 10-13 is multiplied by 100 to turn 0.1 s units into milliseconds,
                        // e.g. 36000 gives 3,600,000 ms. The cast to long comes before the
                        // multiply, so the product cannot overflow int; 30,000,000 × 100 already
                        // exceeds Integer.MAX_VALUE.
                        resultData = new EddystoneTLMSlotData(
                                type,
                                mRawADVData[1],
                                Utils.byteToInt16(Arrays.copyOfRange(mRawADVData, 2, 4)),
                                Utils.byteTo8_8Notation(Arrays.copyOfRange(mRawADVData, 4, 6)),
                                Utils.byteToInt32(Arrays.copyOfRange(mRawADVData, 6, 10)),
                                (long) Utils.byteToInt32(Arrays.copyOfRange(mRawADVData, 10, 14)) * 100
                        );
                    }
                    break;
                case EID:
                    // the eid advertising packets must be 14 bytes
                    if (mRawADVData.length == 14) {
                        // Clock value is bytes 2-5 and the EID is bytes 6-13.
                        resultData = new EddystoneEIDSlotData(
                                type,
                                mRawADVData[1],
                                Utils.byteToInt32(Arrays.copyOfRange(mRawADVData, 2, 6)),
                                Utils.byteToLong(Arrays.copyOfRange(mRawADVData, 6, 14))
                        );
                    }
                    break;
            }
            return resultData;
        }
    }
}
