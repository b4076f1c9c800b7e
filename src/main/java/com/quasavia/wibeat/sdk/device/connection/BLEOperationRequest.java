/*
 * Holds one pending GATT operation, either on a raw BluetoothGattCharacteristic or on a
 * WiBeatCharacteristicType, together with its value and the listener to call back. The constructor
 * chosen fixes the RequestType and which fields are filled; all other fields stay null or 0.
 * ReadHandlerObject pairs a finished read request with its result, given either as a parsed
 * WiBeatCharacteristic or as raw bytes.
 */
package com.quasavia.wibeat.sdk.device.connection;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Represents a request item in the ble operation manager
 */
class BLEOperationRequest {
    /**
     * Decides which other fields are meaningful: READ uses mCharacteristic and mReadListener,
     * WRITE adds mByteArrayValue and mWriteListener, WRITE_WI_BEAT uses the characteristic type, a
     * value and mWiBeatWriteListener, and READ_WI_BEAT uses the characteristic type and
     * mWiBeatReadListener.
     */
    private RequestType mType;
    /**
     * The raw-characteristic constructors set this to CHARACTERISTIC, so it is non-null for every
     * request built with a non-null type.
     */
    private WiBeatCharacteristicType mCharacteristicType;
    private BluetoothGattCharacteristic mCharacteristic;
    private BaseDeviceConnection.ReadListener mReadListener;
    private byte[] mByteArrayValue;
    private BaseDeviceConnection.WriteListener mWriteListener;
    /**
     * Left at 0 by every constructor except the int write, so 0 cannot be told apart from an unset
     * value. A WRITE_WI_BEAT request built from a byte array has this at 0, and one built from an
     * int has mByteArrayValue null.
     */
    private int mIntValue;
    private WiBeatConnection.WiBeatWriteListener mWiBeatWriteListener;
    private WiBeatConnection.WiBeatReadListener mWiBeatReadListener;

    public BLEOperationRequest(BluetoothGattCharacteristic characteristic, BaseDeviceConnection.ReadListener readListener) {
        mType = RequestType.READ;
        mCharacteristicType = WiBeatCharacteristicType.CHARACTERISTIC;
        mCharacteristic = characteristic;
        mReadListener = readListener;
    }

    public BLEOperationRequest(BluetoothGattCharacteristic characteristic, byte[] byteArrayValue, BaseDeviceConnection.WriteListener writeListener) {
        mType = RequestType.WRITE;
        mCharacteristicType = WiBeatCharacteristicType.CHARACTERISTIC;
        mByteArrayValue = byteArrayValue;
        mCharacteristic = characteristic;
        mWriteListener = writeListener;
    }

    /**
     * This and the next constructor both produce WRITE_WI_BEAT and differ only in whether the
     * value is a byte array or an int.
     */
    public BLEOperationRequest(WiBeatCharacteristicType characteristicType, byte[] byteArrayValue, WiBeatConnection.WiBeatWriteListener writeListener) {
        mType = RequestType.WRITE_WI_BEAT;
        mCharacteristicType = characteristicType;
        mByteArrayValue = byteArrayValue;
        mWiBeatWriteListener = writeListener;
    }

    public BLEOperationRequest(WiBeatCharacteristicType characteristicType, int intValue, WiBeatConnection.WiBeatWriteListener writeListener) {
        mType = RequestType.WRITE_WI_BEAT;
        mCharacteristicType = characteristicType;
        mIntValue = intValue;
        mWiBeatWriteListener = writeListener;
    }

    public BLEOperationRequest(WiBeatCharacteristicType characteristicType, WiBeatConnection.WiBeatReadListener readListener) {
        mType = RequestType.READ_WI_BEAT;
        mCharacteristicType = characteristicType;
        mWiBeatReadListener = readListener;
    }

    public WiBeatCharacteristicType getCharacteristicType() {
        return mCharacteristicType;
    }

    public RequestType getType() {
        return mType;
    }

    /**
     * Null for both read types and for int-valued WiBeat writes.
     */
    public byte[] getByteArrayValue() {
        return mByteArrayValue;
    }

    /**
     * Null for READ_WI_BEAT and WRITE_WI_BEAT requests, which name their target only by
     * characteristic type.
     */
    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    public int getIntValue() {
        return mIntValue;
    }

    public WiBeatConnection.WiBeatReadListener getWiBeatReadListener() {
        return mWiBeatReadListener;
    }

    public WiBeatConnection.WiBeatWriteListener getWiBeatWriteListener() {
        return mWiBeatWriteListener;
    }

    public BaseDeviceConnection.ReadListener getReadListener() {
        return mReadListener;
    }

    public BaseDeviceConnection.WriteListener getWriteListener() {
        return mWriteListener;
    }

    /**
     * Operation type
     */
    public enum RequestType {
        READ,
        READ_WI_BEAT,
        WRITE,
        WRITE_WI_BEAT
    }

    /**
     * The read event handler wrapper class
     */
    public static class ReadHandlerObject {
        private WiBeatCharacteristic mWiBeatCharacteristic;
        private BLEOperationRequest mBLEOperationRequest;
        private byte[] mByteArray;

        /**
         * Used for a parsed read result; mByteArray stays null.
         */
        public ReadHandlerObject(WiBeatCharacteristic wiBeatCharacteristic, BLEOperationRequest bleOperationRequest) {
            mWiBeatCharacteristic = wiBeatCharacteristic;
            mBLEOperationRequest = bleOperationRequest;
        }

        /**
         * Used for a raw read result; mWiBeatCharacteristic stays null.
         */
        public ReadHandlerObject(byte[] byteArray, BLEOperationRequest bleOperationRequest) {
            mByteArray = byteArray;
            mBLEOperationRequest = bleOperationRequest;
        }

        public BLEOperationRequest getBLEOperationRequest() {
            return mBLEOperationRequest;
        }

        public byte[] getByteArray() {
            return mByteArray;
        }

        public WiBeatCharacteristic getWiBeatCharacteristic() {
            return mWiBeatCharacteristic;
        }
    }
}
