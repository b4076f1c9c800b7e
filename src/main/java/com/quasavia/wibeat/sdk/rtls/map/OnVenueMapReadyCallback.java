/*
 * Callback that receives the VenueMap once its map is ready.
 */
package com.quasavia.wibeat.sdk.rtls.map;

public interface OnVenueMapReadyCallback {
    void onMapReady(VenueMap venueMap);
}
