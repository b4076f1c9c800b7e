// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// it keeps only the values that can be read back, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a map; remove() takes it out of the list of the map that added it.
 */
public final class Polyline {

    private final List<Polyline> mLayer;
    private final List<LatLng> mPoints;

    public Polyline(PolylineOptions options, List<Polyline> layer) {
        mLayer = layer;
        mPoints = new ArrayList<>(options.mPoints);
    }

    public void remove() {
        mLayer.remove(this);
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
