// Stand-in for com.google.android.gms.maps.CameraUpdateFactory: camera moves to a point, a zoom, a position or a fitted bounds (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(current.target, clampZoom(zoom), current.tilt, current.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(camera.target, clampZoom(camera.zoom), camera.tilt, camera.bearing));
    }

    /** The largest zoom at which the bounds fit the map, less padding (px) on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, w, h, density) -> fit(bounds, w, h, padding, density));
    }

    /** The same fit for a map of the given size (px), whether or not the map is laid out yet. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, w, h, density) -> fit(bounds, width, height, padding, density));
    }

    private static CameraPosition fit(LatLngBounds bounds, int w, int h, int padding, float density) {
        double width = Math.max(1, w - 2 * padding);
        double height = Math.max(1, h - 2 * padding);
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double spanY = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));
        double tile = 256.0 * density;
        double zoomX = spanX > 0 ? log2(width / (tile * spanX)) : MAX_ZOOM;
        double zoomY = spanY > 0 ? log2(height / (tile * spanY)) : MAX_ZOOM;
        float zoom = clampZoom((float) Math.min(zoomX, zoomY));
        return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
    }

    /** Fraction of the world's height (0 at the top) where the latitude lies. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
