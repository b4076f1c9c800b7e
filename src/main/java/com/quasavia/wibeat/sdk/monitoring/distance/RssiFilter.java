/*
 * Smooths a frame's RSSI; results come back only through the frame.
 */
package com.quasavia.wibeat.sdk.monitoring.distance;

import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;

public interface RssiFilter {
    void smooth(BaseFrame baseFrame);
}
