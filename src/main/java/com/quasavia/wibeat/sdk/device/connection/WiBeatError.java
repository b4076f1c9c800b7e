package com.quasavia.wibeat.sdk.device.connection;

/**
 * getError looks up constants by ordinal, so their order is the code mapping. Inserting or
 * reordering constants changes which error an existing code means.
 */
public enum WiBeatError {

    /**
     * Request must be done in connected state, but state is not connected.
     */
    ERROR_NOT_CONNECTED,
    /**
     * Maybe request limit reached
     */
    ERROR_REQUEST_LIMIT,
    /**
     * Characteristic for requested operation not found
     */
    ERROR_CHARACTERISTIC_NOT_FOUND,
    /**
     * Some error in read.
     */
    ERROR_READ,
    /**
     * Some error in write.
     */
    ERROR_WRITE,
    /**
     * Bluetooth is not available or turned off.
     */
    ERROR_BLUETOOTH_NOT_FOUND,
    /**
     * Connection failed.
     */
    ERROR_CONNECTION_FAILED,
    /**
     * Connection failed. Required permission is not granted to application.
     */
    ERROR_PERMISSION_NOT_PROVIDED,
    /**
     * Connection closed due to bluetooth connection problems.
     */
    ERROR_CONNECTION_CLOSED,
    /**
     * Connection scan failed
     */
    ERROR_CONNECTION_SCAN_FAILED,
    /**
     * No Looper in current thread
     */
    ERROR_NO_LOOPER_IN_THREAD,
    /**
     * ECB encryption is not supported
     */
    ERROR_AEC_ECB_NOT_SUPPORTED,
    /**
     * Connection context does not exist or destroyed
     */
    ERROR_CONNECTION_CONTEXT_DESTROYED,
    /**
     * Unknown error. Check log buffer.
     */
    ERROR;

    /**
     * Any code outside 0 to 13 maps to ERROR. For example, 0 gives ERROR_NOT_CONNECTED, 13 gives
     * ERROR, and both -1 and 14 also give ERROR.
     */
    public static WiBeatError getError(int errorCode) {
        final WiBeatError[] errors = values();
        return errorCode >= 0 && errorCode < errors.length ? errors[errorCode] : ERROR;
    }
}
