// Stand-in for Google Maps (Play services), which can't be had here: a plain value class, not the
// real library; nothing is served or drawn by it.
package com.google.android.gms.maps.model;

/**
 * A box from its south-west to its north-east corner (not crossing the 180th meridian).
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }
}
