// Stand-in for com.google.android.gms.maps.CameraUpdate: a camera move, worked out against the map's current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** widthPx and heightPx: the map area left after padding. */
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
