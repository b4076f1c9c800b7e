// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A line on a map; remove() takes it out of the list of the map that added it.
 */
public final class Polyline {

    private final List<Polyline> mLayer;

    public Polyline(List<Polyline> layer) {
        mLayer = layer;
    }

    public void remove() {
        mLayer.remove(this);
    }
}
