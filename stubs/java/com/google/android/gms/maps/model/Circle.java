// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// it keeps only the values that can be read back, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle on a map; remove() takes it out of the list of the map that added it.
 */
public final class Circle {

    private final List<Circle> mLayer;
    private LatLng mCenter;
    private double mRadius;

    public Circle(CircleOptions options, List<Circle> layer) {
        mLayer = layer;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
    }

    public void remove() {
        mLayer.remove(this);
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
