// Stand-in for com.google.android.gms.maps.OnMapReadyCallback: told when the map of a SupportMapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
