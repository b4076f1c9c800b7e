package com.quasavia.wibeat.sdk.monitoring.listeners;

import com.quasavia.wibeat.sdk.monitoring.info.BaseFrame;
import com.quasavia.wibeat.sdk.monitoring.info.Region;

import java.util.List;

/**
 * Receives periodic batches of frames for a region, delivered together as one list.
 */
public interface RangingListener {
    /**
     * Called at specified intervals in the ranging service to periodically send the list of Beacons.
     *
     * @param region  for which determined a list of beacons.
     * @param beacons assigned to the given range.
     */
    void onBeaconsInRegion(Region region, List<BaseFrame> beacons);
}
