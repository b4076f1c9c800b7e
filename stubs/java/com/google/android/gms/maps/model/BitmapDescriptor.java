// Stand-in for Google Maps (Play services), which can't be had here: not the real library; it
// only keeps what an icon was made from, nothing is drawn.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An icon: either a drawable resource id or a bitmap.
 */
public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /**
     * The drawable resource id, or 0 for an icon made from a bitmap.
     */
    public int getResourceId() {
        return mResourceId;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
