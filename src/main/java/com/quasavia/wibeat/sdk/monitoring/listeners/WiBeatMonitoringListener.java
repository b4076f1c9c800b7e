/*
 * Receives a WiBeat device's move from one proximity zone to another, with both zones and the time
 * of the change.
 */
package com.quasavia.wibeat.sdk.monitoring.listeners;

import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

/**
 * Listener for WiBeat Devices.
 */
public interface WiBeatMonitoringListener {
    void onChangeZone(WiBeat device, ProximityZone prevProximityZone, ProximityZone proximityZone, long timestamp);
}
