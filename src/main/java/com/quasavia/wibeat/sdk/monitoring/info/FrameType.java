/*
 * Kinds of frame that each frame object reports through getType.
 */
package com.quasavia.wibeat.sdk.monitoring.info;

public enum FrameType {
    I_BEACON,
    EDDYSTONE_URL,
    TAG,
    EDDYSTONE_TLM,
    EDDYSTONE_UID,
    EDDYSTONE_EID
}
