// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// it keeps only the values that can be read back, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A polygon on a map; remove() takes it out of the list of the map that added it.
 */
public final class Polygon {

    private final List<Polygon> mLayer;
    private int mFillColor;

    public Polygon(PolygonOptions options, List<Polygon> layer) {
        mLayer = layer;
        mFillColor = options.mFillColor;
    }

    public void remove() {
        mLayer.remove(this);
    }

    public void setStrokeColor(int color) {
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }
}
