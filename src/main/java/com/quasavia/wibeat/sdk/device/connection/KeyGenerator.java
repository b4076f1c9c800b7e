package com.quasavia.wibeat.sdk.device.connection;

/**
 * Utility class to provide key generation in native code.
 */
abstract class KeyGenerator {
    static {
        // Runs once, on first use of the class; if the library cannot be loaded,
        // UnsatisfiedLinkError is thrown then.
        System.loadLibrary("quasavia_sdk_native");
    }

    /**
     * Generate a key from the given value
     *
     * @param nonce the input value
     * @return generated key
     */
    public static native byte[] generateKey(String nonce);
}
