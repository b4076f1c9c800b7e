package com.quasavia.wibeat.sdk.device;

/**
 * The device can operate in different operation modes. The operation mode selects which protocol(s)
 * the device shall use for its advertisements. It is important to note that scanning
 * is not affected by this mode, but instead the iBeacon protocol (on base UUID) is
 * always scanned for.
 */
public enum OperationMode {

    /**
     * The iBeacon and Eddystone advertisements are multiplexed in the same ADV slot,
     * dividing the available time evenly (i.e. maximum 50ms before a device is repeated
     * on the other series of slots)
     */
    HYBRID,

    /**
     * Only the iBeacon advertisements are active
     */
    I_BEACON,

    /**
     * Only Eddystone advertisements are active
     */
    EDDYSTONE,

    /**
     * Both iBeacon + Eddystone- UID (all "holes" in the ADV slot are then time= 0)
     */
    TAG
}
