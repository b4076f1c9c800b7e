package com.quasavia.wibeat.sdk.device;

import android.support.annotation.NonNull;

/**
 * Eddystone UID scan data
 */
public class EddystoneUID {
    private byte[] mNamespace;
    private byte[] mInstance;

    /**
     * @param namespace 10 bytes array representation namespace value
     * @param instance 6 bytes array representation instance value
     */
    public EddystoneUID(@NonNull byte[] namespace, @NonNull byte[] instance) {
        // Both lengths are checked before anything is assigned, so a bad pair never yields a
        // half-built object. A null array throws NullPointerException here, because @NonNull is
        // not enforced at run time.
        if (namespace.length != 10) {
            throw new IllegalArgumentException("namespace value must contains 10 bytes");
        }
        if (instance.length != 6) {
            throw new IllegalArgumentException("instance value must contains 6 bytes");
        }
        // Arrays are kept by reference, so later changes by the caller show through.
        mNamespace = namespace;
        mInstance = instance;
    }

    /**
     * Get the UID instance value
     *
     * @return UID instance
     */
    public byte[] getInstance() {
        return mInstance;
    }

    /**
     * Get the UID namespace value
     *
     * @return UID namespace
     */
    public byte[] getNamespace() {
        return mNamespace;
    }
}
