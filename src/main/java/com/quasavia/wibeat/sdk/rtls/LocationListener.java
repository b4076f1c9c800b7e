package com.quasavia.wibeat.sdk.rtls;

import android.util.Pair;

import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.monitoring.service.ScanError;

/**
 * The interface is for receiving location and distances updates..
 */
public interface LocationListener {

    /**
     * Called when a calculated new user location is received.
     *
     * @param floorId floor id
     * @param location actual user location
     */
    void onLocationUpdate(int floorId, Pair<Double, Double> location);

    /**
     * Called when a new distance to WiBeat is calculated.
     *
     * @param wiBeat a {@link WiBeat} object to which the distance was calculated
     * @param distance distance in meters
     */
    void onNewDistance(WiBeat wiBeat, double distance);

    /**
     * Callback indicating that something has gone wrong with the scan.
     *
     * @param error the error reported by the scanner.
     */
    void onError(ScanError error);
}
