// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor: the image of a marker (a bitmap, a drawable resource or a default pin hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The bitmap given to fromBitmap, or null (recorder for tests). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
