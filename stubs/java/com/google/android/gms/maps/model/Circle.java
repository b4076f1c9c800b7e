// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle on a map; remove() takes it out of the list of the map that added it.
 */
public final class Circle {

    private final List<Circle> mLayer;

    public Circle(List<Circle> layer) {
        mLayer = layer;
    }

    public void remove() {
        mLayer.remove(this);
    }

    public void setCenter(LatLng center) {
    }

    public void setRadius(double radius) {
    }
}
