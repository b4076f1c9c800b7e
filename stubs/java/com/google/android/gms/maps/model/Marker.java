// Stand-in for Google Maps (Play services), which can't be had here: not the real library;
// it keeps only the values that can be read back, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map; remove() takes it out of the list of the map that added it.
 */
public final class Marker {

    private final String mId;
    private final List<Marker> mLayer;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private float mAlpha = 1f;

    public Marker(String id, MarkerOptions options, List<Marker> layer) {
        mId = id;
        mLayer = layer;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        mLayer.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public void setVisible(boolean visible) {
    }
}
