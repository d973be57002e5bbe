// Stand-in for com.google.android.gms.maps.GoogleMap: draws nothing; records the markers, lines, camera and map type it is given so the screens' map code runs and tests can read it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final int DEFAULT_ANIMATION_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Marker.Owner markerOwner = markers::remove;
    private final Polyline.Owner polylineOwner = polylines::remove;
    private int nextId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private View view;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap() {
    }

    void setView(View view) {
        this.view = view;
    }

    // ---------------- drawing ----------------

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, markerOwner);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + nextId++, options, polylineOwner);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        for (Polyline polyline : new ArrayList<>(polylines)) {
            polyline.remove();
        }
    }

    /** The markers on the map now, in the order they were added (removed ones are gone). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The lines on the map now, in the order they were added (removed ones are gone). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // ---------------- camera ----------------

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
        if (onCameraIdleListener != null) {
            handler.post(() -> {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    /** The camera is at the target at once; the callback and the idle listener hear of it after durationMs. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update);
        handler.postDelayed(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        }, Math.max(0, durationMs));
    }

    private void applyCamera(CameraUpdate update) {
        DisplayMetrics metrics = view != null ? view.getResources().getDisplayMetrics() : null;
        // Before layout, the display size is used as the map's size, or 1080x1920 with no view at
        // all. So the two-argument newLatLngBounds works here, whereas the library throws
        // IllegalStateException until the map has been laid out.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics != null ? metrics.widthPixels : 1080;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics != null ? metrics.heightPixels : 1920;
        float density = metrics != null ? metrics.density : 1f;
        camera = update.move.apply(camera, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom, density);
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /**
     * Padding here only shrinks the area that a bounds fit uses. In the library it also shifts the
     * map's centre and its controls.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    // ---------------- settings ----------------

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * No location permission is checked. The library throws SecurityException when neither the
     * fine nor the coarse location permission is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // ---------------- listeners ----------------

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    // ---------------- taps (the host's part: tests call these as a user's tap) ----------------

    /** A tap on the marker: the listener first; unless it consumes the tap, the info window opens and the camera centres on the marker. */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** A tap on the open info window of the marker. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null && marker.isInfoWindowShown()) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on the map away from the markers: info windows close. */
    public void performMapClick(LatLng point) {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }
}
