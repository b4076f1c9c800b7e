package com.quasavia.wibeat.sdk.device.connection;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.List;

/**
 * Wibeat device connection
 */
public interface BaseDeviceConnection {

    /**
     * Start connect
     */
    void connect();

    /**
     * Disconnect from device
     */
    void disconnect();

    /**
     * Returns the connection status
     *
     * @return true - connection is active
     * false - connection is inactive
     */
    boolean isConnected();

    /**
     * Write data in characteristic
     *
     * @param characteristic characteristic where data must be written
     * @param value          data
     */
    void write(BluetoothGattCharacteristic characteristic, byte[] value, WriteListener writeListener);

    /**
     * Read data from characteristic
     *
     * @param characteristic characteristic for reading
     */
    void read(BluetoothGattCharacteristic characteristic, ReadListener readListener);

    /**
     * Devices available services
     *
     * @return BluetoothGattCharacteristic list
     */
    List<BluetoothGattCharacteristic> getCharacteristics();

    /**
     * The read data  callback listener
     */
    interface ReadListener {

        /**
         * read() returns nothing, so read results arrive only through this callback.
         */
        void onSuccess(byte[] data);

        /**
         * status is the code the implementation reports for the failed operation.
         */
        void onError(int status);
    }

    /**
     * The write data callback listener
     */
    interface WriteListener {

        /**
         * write() has no return value, so this call is the only sign that the write succeeded.
         */
        void onSuccess();

        void onError(int status);
    }
}
