/*
 * Stand-in body: the key generation lived in the native library quasavia_sdk_native, which can't be
 * had here. This body derives the 16-byte key as the MD5 digest of the given MAC address; the beacon
 * stand-in (stubs/server/.../StandInBeacon) derives its default key with this class too.
 */
package com.quasavia.wibeat.sdk.device.connection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to provide key generation.
 */
abstract class KeyGenerator {

    /**
     * Generate a key from the given MAC address
     *
     * @param macAddress the beacon's MAC address, lower-cased
     * @return generated key
     */
    public static byte[] generateKey(String macAddress) {
        try {
            return MessageDigest.getInstance("MD5").digest(macAddress.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
