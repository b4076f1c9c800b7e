// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// it keeps only the values that can be read back, nothing is drawn.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    BitmapDescriptor mImage;
    LatLngBounds mBounds;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        mBounds = bounds;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        return this;
    }
}
