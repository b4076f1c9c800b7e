// Stand-in for Google Maps (Play services), which can't be had here: not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
