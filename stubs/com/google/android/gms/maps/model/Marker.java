// Stand-in for com.google.android.gms.maps.model.Marker: a marker on the stand-in GoogleMap, holding what it was given.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Called by remove(); the map drops the marker from its list. */
    public interface Owner {
        void onRemoved(Marker marker);
    }

    private final String id;
    private final Owner owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float zIndex;
    private boolean visible;
    private Object tag;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(String id, MarkerOptions options, Owner owner) {
        this.id = id;
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
    }

    public String getId() { return id; }

    public LatLng getPosition() { return position; }

    /**
     * Setters here only store the value; the Maps SDK also redraws the marker on the map.
     */
    public void setPosition(LatLng position) { this.position = position; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getSnippet() { return snippet; }

    public void setSnippet(String snippet) { this.snippet = snippet; }

    /** The image last given to the marker (recorder for tests). */
    public BitmapDescriptor getIcon() { return icon; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public float getZIndex() { return zIndex; }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    /**
     * Only sets the flag that isInfoWindowShown reports; no window is drawn, unlike the Maps SDK,
     * which shows it on the map.
     */
    public void showInfoWindow() {
        infoWindowShown = visible && !removed && title != null;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    /** Whether remove() was called or the map was cleared (recorder for tests). */
    public boolean isRemoved() { return removed; }

    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            owner.onRemoved(this);
        }
    }
}
