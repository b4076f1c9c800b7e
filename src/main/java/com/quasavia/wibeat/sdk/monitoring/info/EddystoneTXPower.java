package com.quasavia.wibeat.sdk.monitoring.info;

/**
 * TX power interface shared among Eddystone frames.
 */
public interface EddystoneTXPower {

    /**
     * Implemented by the URL, UID and EID frames; TLM frames carry no TX power.
     */
    int getTxPower();
}
