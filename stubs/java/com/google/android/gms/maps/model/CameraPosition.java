// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// it keeps only the values that can be read back, nothing is drawn.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks and how near.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
