// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// it keeps only the values that can be read back, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * An image laid on a map; remove() takes it out of the list of the map that added it.
 */
public final class GroundOverlay {

    private final List<GroundOverlay> mLayer;
    private final BitmapDescriptor mImage;
    private final LatLngBounds mBounds;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> layer) {
        mLayer = layer;
        mImage = options.mImage;
        mBounds = options.mBounds;
    }

    public void remove() {
        mLayer.remove(this);
    }

    public BitmapDescriptor getImage() {
        return mImage;
    }

    public LatLngBounds getBounds() {
        return mBounds;
    }
}
