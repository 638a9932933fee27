// STAND-IN for com.google.android.gms:play-services-maps (Google Play services is not on this
// machine). Nothing is rendered: the map keeps what the app draws so that tests can read it back.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in marker image: a drawable resource id or a bitmap.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id, 0 for a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, null for a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
