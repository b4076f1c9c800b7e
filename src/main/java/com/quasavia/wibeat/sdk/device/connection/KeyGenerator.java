package com.quasavia.wibeat.sdk.device.connection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives a beacon's default lock key from its MAC address: the 16-byte MD5 digest of the address.
 * The native library quasavia_sdk_native that derived it can't be had here. The beacon stand-in
 * (StandInBeacon) derives its default key with this class too.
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
