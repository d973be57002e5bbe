// Stand-in for com.google.android.gms.maps.model.Polyline: a line on the stand-in GoogleMap, holding its points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    /** Called by remove(); the map drops the line from its list. */
    public interface Owner {
        void onRemoved(Polyline polyline);
    }

    private final String id;
    private final Owner owner;
    private List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean removed;

    public Polyline(String id, PolylineOptions options, Owner owner) {
        this.id = id;
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
    }

    public String getId() { return id; }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }

    public float getWidth() { return width; }

    public void setWidth(float width) { this.width = width; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public float getZIndex() { return zIndex; }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }

    /** Whether remove() was called or the map was cleared (recorder for tests). */
    public boolean isRemoved() { return removed; }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.onRemoved(this);
        }
    }
}
