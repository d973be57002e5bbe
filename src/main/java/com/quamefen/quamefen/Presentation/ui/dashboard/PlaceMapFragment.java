package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quamefen.quamefen.Domain.LatLong;
import com.quamefen.quamefen.Domain.Place;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.UserLoc;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.helpers.BitmapHelper;
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's map: the shown route or point, the places of a category, the user's recorded path and
 * position, and the other users of a meeting. Every call records what is to be shown and draws it
 * once the Google map is ready, so screens may call it before the map exists. Create it through
 * getInstance(), which gives a PlaceMapFragment_ with its resources injected.
 */
public class PlaceMapFragment extends Fragment implements OnMapReadyCallback {

    public interface Listener {
        void onPlaceSelected(Place place);
    }

    public interface Listener2 {
        void onPuntoSelected(Punto punto);
    }

    private static final float DEFAULT_ZOOM = 14f;

    public GoogleMap googleMap;

    // Injected by PlaceMapFragment_: largest side of a marker icon and line width in pixels, the
    // colour of the user's own path, and the helper that paints the icons.
    protected float maxSize;
    protected float pathWidth;
    protected int blue;
    protected BitmapHelper bitmapHelper;

    /** Colour of route lines: a colour resource id or a colour value, as setupViews was given it. */
    private int trackColor = R.color.trackColor;
    private float zoom = DEFAULT_ZOOM;
    private boolean navigationControls = true;
    private boolean userInteraction = true;
    private boolean enabled = true;

    // The shown route or point.
    private Ruta ruta;
    private Punto punto;
    private Listener2 itemListener;
    private Polyline routeLine;
    private final List<Marker> itemMarkers = new ArrayList<>();

    // Places of a category, with the icon of that category (null: the default icon).
    private final List<MarkerSpec> placeSpecs = new ArrayList<>();
    private final List<Marker> placeMarkers = new ArrayList<>();
    private String rutaIcono;
    private Bitmap rutaIconoBitmap;
    private String rutaIconoLoading;

    // Other users of a meeting, by user id.
    private final Map<String, UserLoc> users = new LinkedHashMap<>();
    private final List<Marker> userMarkers = new ArrayList<>();

    // The user's recorded path, the route drawn since the last reset, and the user's position.
    private final List<LatLng> pathPoints = new ArrayList<>();
    private Polyline pathLine;
    private final List<LatLng> userRoutePoints = new ArrayList<>();
    private int lastIndexRoute = 0;
    private Polyline userRouteLine;
    private LatLong userLatLong;
    private String userDistance = "";
    private Marker userMarker;

    private final Map<Marker, Runnable> clickActions = new HashMap<>();
    /** The place icon painted in each colour asked for so far. */
    private final Map<Integer, BitmapDescriptor> icons = new HashMap<>();
    private Runnable pendingCamera;

    public static PlaceMapFragment getInstance() {
        return PlaceMapFragment_.builder().build();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_place_map, container, false);
    }

    /**
     * Runs once the view exists: puts the Google map in it and waits for it.
     */
    protected void initViews() {
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.place_map, mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        forgetMapObjects();
        googleMap = map;
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        applyUiSettings();
        renderItem();
        renderPlaces();
        renderUsers();
        renderPath();
        renderUserRoute();
        renderUserMarker();
        if (pendingCamera != null) {
            Runnable camera = pendingCamera;
            pendingCamera = null;
            camera.run();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        googleMap = null;
        forgetMapObjects();
    }

    // ---------------- Settings ----------------

    /**
     * Colour of the route lines: a colour resource id or a colour value. Redraws them.
     */
    public void setupViews(int color) {
        trackColor = color;
        renderItem();
        renderUserRoute();
    }

    public void applyZoom(float zoom) {
        this.zoom = zoom;
        moveCamera(() -> CameraUpdateFactory.zoomTo(this.zoom));
    }

    /**
     * Hides the map toolbar with its directions buttons; the screens have their own.
     */
    public void disableNavigationControls() {
        navigationControls = false;
        applyUiSettings();
    }

    /**
     * Turns the map gestures on or off (screen lock).
     */
    public void setUserInteraction(boolean enabled) {
        userInteraction = enabled;
        applyUiSettings();
    }

    /**
     * While disabled, taps on markers do nothing.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Opens turn-by-turn directions to the given place in the maps app.
     */
    public void navigateTo(double lat, double lon) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
        startActivity(intent);
    }

    // ---------------- The shown route or point ----------------

    public void setNewRoute(Ruta route) {
        showItem(route, null, null, true);
    }

    /**
     * The route of a news post: shown still, since it sits in a pager of photos.
     */
    public void setNewRouteFromNew(Ruta route) {
        setUserInteraction(false);
        showItem(route, null, null, true);
    }

    public void setNewPoi(Punto poi) {
        showItem(null, poi, itemListener, true);
    }

    /**
     * Shows this route and/or point alone: the places shown before are removed. With
     * setDefaultZoomLevel the camera goes to it.
     */
    public void showNewPlace(Ruta ruta, Punto place, boolean setDefaultZoomLevel, String automatic_, Listener2 listener2) {
        removePlaces();
        showItem(ruta, place, listener2, setDefaultZoomLevel);
    }

    private void showItem(Ruta ruta, Punto punto, Listener2 listener2, boolean moveCamera) {
        this.ruta = ruta;
        this.punto = punto;
        this.itemListener = listener2;
        renderItem();
        if (moveCamera) {
            moveCamera(this::itemCamera);
        }
    }

    // ---------------- Places ----------------

    /**
     * Shows this place alone among the places. With setDefaultZoomLevel the camera goes to it.
     */
    public void showPlace(Place place, boolean setDefaultZoomLevel, int automatic_, Listener listener) {
        removePlaces();
        addPlaces(placeSpecs(Collections.singletonList(place), listener), setDefaultZoomLevel);
    }

    /**
     * Adds the places to the map; with setDefaultZoomLevel the camera centres them at the zoom of
     * applyZoom.
     */
    public void showPlaces(List<? extends Place> places, boolean setDefaultZoomLevel, int automatic_, Listener listener) {
        addPlaces(placeSpecs(places, listener), setDefaultZoomLevel);
    }

    public void showNewPlaces(List<? extends Punto> places, boolean setDefaultZoomLevel, int automatic_, Listener2 listener2) {
        List<MarkerSpec> added = new ArrayList<>();
        for (Punto place : places) {
            LatLng position = toLatLng(place);
            if (position != null) {
                added.add(new MarkerSpec(position, place.getTitle(),
                        listener2 != null ? () -> listener2.onPuntoSelected(place) : null));
            }
        }
        addPlaces(added, setDefaultZoomLevel);
    }

    /**
     * Icon of the places shown from now on, loaded from this address.
     */
    public void setRutaIcono(String rutaIcono) {
        this.rutaIcono = rutaIcono;
        this.rutaIconoBitmap = null;
        renderPlaces();
    }

    /**
     * Back to the default icon; the places shown are removed.
     */
    public void resetIcon() {
        rutaIcono = null;
        rutaIconoBitmap = null;
        removePlaces();
    }

    private void addPlaces(List<MarkerSpec> added, boolean moveCamera) {
        placeSpecs.addAll(added);
        renderPlaces();
        if (moveCamera && !added.isEmpty()) {
            moveCamera(() -> centreCamera(added));
        }
    }

    private List<MarkerSpec> placeSpecs(List<? extends Place> places, Listener listener) {
        List<MarkerSpec> specs = new ArrayList<>();
        for (Place place : places) {
            LatLong latLong = place.getLatLong();
            if (latLong != null) {
                specs.add(new MarkerSpec(toLatLng(latLong), place.getName(),
                        listener != null ? () -> listener.onPlaceSelected(place) : null));
            }
        }
        return specs;
    }

    private void removePlaces() {
        placeSpecs.clear();
        removeMarkers(placeMarkers);
    }

    // ---------------- Meeting users ----------------

    /**
     * The positions of the other users of a meeting, in place of the ones shown before.
     */
    public void showUsersPoints(List<? extends UserLoc> users, boolean moveCamera, int automatic_, Listener2 listener2) {
        this.users.clear();
        for (UserLoc user : users) {
            this.users.put(user.getIdusuario(), user);
        }
        renderUsers();
        if (moveCamera) {
            moveCamera(() -> centreCamera(userSpecs()));
        }
    }

    /**
     * Shows or moves one user of a meeting.
     */
    public void showUserPoint(UserLoc user, boolean moveCamera, String automatic_, Listener2 listener2) {
        users.put(user.getIdusuario(), user);
        renderUsers();
        if (moveCamera) {
            moveCamera(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(user.getLat(), user.getLon()), zoom));
        }
    }

    // ---------------- The user's own route ----------------

    /**
     * The whole path recorded so far; an empty list removes it.
     */
    public void drawPathUser(List<LatLong> path) {
        pathPoints.clear();
        for (LatLong latLong : path) {
            pathPoints.add(toLatLng(latLong));
        }
        renderPath();
    }

    /**
     * Extends the drawn route with the waypoints recorded since the last call.
     */
    public void drawUserRoute(List<LatLong> waypoints) {
        if (waypoints.size() < lastIndexRoute) {
            resetLastIndexRoute();
        }
        for (int i = lastIndexRoute; i < waypoints.size(); i++) {
            userRoutePoints.add(toLatLng(waypoints.get(i)));
        }
        lastIndexRoute = waypoints.size();
        renderUserRoute();
    }

    /**
     * The next drawUserRoute draws its list again from the start (recording starts or resumes).
     */
    public void resetLastIndexRoute() {
        lastIndexRoute = 0;
        userRoutePoints.clear();
    }

    public void clearRoute() {
        resetLastIndexRoute();
        renderUserRoute();
    }

    /**
     * Moves the user's marker, titled with the distance covered; with moveCamera the camera
     * follows it.
     */
    public void updateUserLocation(LatLong latLong, String distance, boolean moveCamera) {
        userLatLong = latLong;
        userDistance = distance;
        renderUserMarker();
        if (moveCamera && !isEmpty(latLong)) {
            moveCamera(() -> CameraUpdateFactory.newLatLng(toLatLng(latLong)));
        }
    }

    /**
     * The user's marker at this position, with no distance.
     */
    public void resetUserPosition(LatLong latLong) {
        userLatLong = latLong;
        userDistance = "";
        renderUserMarker();
    }

    // ---------------- Drawing ----------------

    private void applyUiSettings() {
        if (googleMap == null) {
            return;
        }
        googleMap.getUiSettings().setMapToolbarEnabled(navigationControls);
        googleMap.getUiSettings().setAllGesturesEnabled(userInteraction);
    }

    private void renderItem() {
        if (googleMap == null) {
            return;
        }
        if (routeLine != null) {
            routeLine.remove();
            routeLine = null;
        }
        removeMarkers(itemMarkers);
        if (ruta != null) {
            List<LatLng> points = routePoints(ruta);
            if (points.size() > 1) {
                routeLine = googleMap.addPolyline(new PolylineOptions()
                        .addAll(points).color(color(trackColor)).width(pathWidth));
            }
            if (!points.isEmpty()) {
                itemMarkers.add(addMarker(new MarkerSpec(points.get(0), ruta.getTitle(), null), defaultIcon()));
            }
        }
        if (punto != null) {
            LatLng position = toLatLng(punto);
            if (position != null) {
                Punto shown = punto;
                Listener2 listener2 = itemListener;
                itemMarkers.add(addMarker(new MarkerSpec(position, punto.getTitle(),
                        listener2 != null ? () -> listener2.onPuntoSelected(shown) : null), defaultIcon()));
            }
        }
    }

    private void renderPlaces() {
        if (googleMap == null) {
            return;
        }
        removeMarkers(placeMarkers);
        if (rutaIcono != null && rutaIconoBitmap == null) {
            loadRutaIcono();
        }
        BitmapDescriptor icon = rutaIconoBitmap != null
                ? BitmapDescriptorFactory.fromBitmap(scaled(rutaIconoBitmap)) : defaultIcon();
        for (MarkerSpec spec : placeSpecs) {
            placeMarkers.add(addMarker(spec, icon));
        }
    }

    private void renderUsers() {
        if (googleMap == null) {
            return;
        }
        removeMarkers(userMarkers);
        BitmapDescriptor icon = defaultIcon();
        for (MarkerSpec spec : userSpecs()) {
            userMarkers.add(addMarker(spec, icon));
        }
    }

    private void renderPath() {
        if (googleMap == null) {
            return;
        }
        if (pathLine != null) {
            pathLine.remove();
            pathLine = null;
        }
        if (!pathPoints.isEmpty()) {
            pathLine = googleMap.addPolyline(new PolylineOptions().addAll(pathPoints).color(blue).width(pathWidth));
        }
    }

    private void renderUserRoute() {
        if (googleMap == null) {
            return;
        }
        if (userRouteLine != null) {
            userRouteLine.remove();
            userRouteLine = null;
        }
        if (!userRoutePoints.isEmpty()) {
            userRouteLine = googleMap.addPolyline(new PolylineOptions()
                    .addAll(userRoutePoints).color(color(trackColor)).width(pathWidth));
        }
    }

    private void renderUserMarker() {
        if (googleMap == null) {
            return;
        }
        if (userMarker != null) {
            userMarker.remove();
            userMarker = null;
        }
        if (!isEmpty(userLatLong)) {
            userMarker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(userLatLong))
                    .title(userDistance)
                    .icon(icon(blue)));
        }
    }

    private Marker addMarker(MarkerSpec spec, BitmapDescriptor icon) {
        Marker marker = googleMap.addMarker(new MarkerOptions().position(spec.position).title(spec.title).icon(icon));
        if (spec.onClick != null) {
            clickActions.put(marker, spec.onClick);
        }
        return marker;
    }

    private void removeMarkers(List<Marker> markers) {
        for (Marker marker : markers) {
            clickActions.remove(marker);
            marker.remove();
        }
        markers.clear();
    }

    private boolean onMarkerClick(Marker marker) {
        if (!enabled) {
            return true;
        }
        Runnable action = clickActions.get(marker);
        if (action != null) {
            action.run();
        }
        return false;
    }

    /**
     * The references to the drawn objects belong to one map; a new map starts without them.
     */
    private void forgetMapObjects() {
        routeLine = null;
        pathLine = null;
        userRouteLine = null;
        userMarker = null;
        itemMarkers.clear();
        placeMarkers.clear();
        userMarkers.clear();
        clickActions.clear();
    }

    private void loadRutaIcono() {
        final String url = rutaIcono;
        if (url.equals(rutaIconoLoading) || getContext() == null) {
            return;
        }
        rutaIconoLoading = url;
        Glide.with(getContext().getApplicationContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                rutaIconoLoading = null;
                if (url.equals(rutaIcono)) {
                    rutaIconoBitmap = resource;
                    renderPlaces();
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // The places keep the default icon.
                rutaIconoLoading = null;
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    // ---------------- Camera ----------------

    /**
     * Moves the camera now, or once the map is ready.
     */
    private void moveCamera(CameraTarget target) {
        if (googleMap == null) {
            pendingCamera = () -> moveCamera(target);
            return;
        }
        CameraUpdate update = target.update();
        if (update != null) {
            googleMap.moveCamera(update);
        }
    }

    /**
     * A route is fitted on screen; a point is centred at the zoom of applyZoom.
     */
    private CameraUpdate itemCamera() {
        List<LatLng> points = ruta != null ? routePoints(ruta) : new ArrayList<>();
        if (points.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : points) {
                builder.include(point);
            }
            View view = getView();
            int width = view != null && view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int height = view != null && view.getHeight() > 0 ? view.getHeight() : getResources().getDisplayMetrics().heightPixels;
            return CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, (int) maxSize);
        }
        LatLng position = punto != null ? toLatLng(punto) : null;
        if (position == null && !points.isEmpty()) {
            position = points.get(0);
        }
        return position != null ? CameraUpdateFactory.newLatLngZoom(position, zoom) : null;
    }

    private CameraUpdate centreCamera(List<MarkerSpec> specs) {
        if (specs.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MarkerSpec spec : specs) {
            builder.include(spec.position);
        }
        return CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), zoom);
    }

    // ---------------- Helpers ----------------

    private List<MarkerSpec> userSpecs() {
        List<MarkerSpec> specs = new ArrayList<>();
        for (UserLoc user : users.values()) {
            specs.add(new MarkerSpec(new LatLng(user.getLat(), user.getLon()), user.getNombre(), null));
        }
        return specs;
    }

    /**
     * The recorded points of the route, or its start when it has none.
     */
    private List<LatLng> routePoints(Ruta ruta) {
        List<LatLng> points = new ArrayList<>();
        if (ruta.getRuta() != null) {
            for (LatLong latLong : ruta.getRuta()) {
                points.add(toLatLng(latLong));
            }
        }
        if (points.isEmpty()) {
            LatLng start = toLatLng(ruta.getLat_inicio(), ruta.getLong_inicio());
            if (start != null) {
                points.add(start);
            }
        }
        return points;
    }

    /**
     * The place icon in the theme's primary colour.
     */
    private BitmapDescriptor defaultIcon() {
        return icon(BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault));
    }

    private BitmapDescriptor icon(int color) {
        BitmapDescriptor icon = icons.get(color);
        if (icon == null) {
            Bitmap bitmap = bitmapHelper.getBitmap(getContext(), R.drawable.ic_place_50dp);
            icon = BitmapDescriptorFactory.fromBitmap(scaled(bitmapHelper.getTintedBitmap(bitmap, color)));
            icons.put(color, icon);
        }
        return icon;
    }

    /**
     * Scales the bitmap so that its larger side is maxSize pixels.
     */
    private Bitmap scaled(Bitmap bitmap) {
        float scale = maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize <= 0 || scale == 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * setupViews is given either a colour resource id or a colour value.
     */
    private int color(int color) {
        Context context = getContext();
        if (context == null) {
            return color;
        }
        try {
            return ContextCompat.getColor(context, color);
        } catch (Resources.NotFoundException e) {
            return color;
        }
    }

    private static boolean isEmpty(LatLong latLong) {
        return latLong == null || (latLong.getLatitude() == 0 && latLong.getLongitude() == 0);
    }

    private static LatLng toLatLng(LatLong latLong) {
        return new LatLng(latLong.getLatitude(), latLong.getLongitude());
    }

    private static LatLng toLatLng(Punto punto) {
        return toLatLng(punto.getLatitud(), punto.getLongitud());
    }

    /**
     * Coordinates kept as text; null when either is missing or not a number.
     */
    private static LatLng toLatLng(String latitude, String longitude) {
        if (latitude == null || longitude == null) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private interface CameraTarget {
        CameraUpdate update();
    }

    private static class MarkerSpec {
        final LatLng position;
        final String title;
        final Runnable onClick;

        MarkerSpec(LatLng position, String title, Runnable onClick) {
            this.position = position;
            this.title = title;
            this.onClick = onClick;
        }
    }
}
