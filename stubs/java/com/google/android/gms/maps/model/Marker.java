// Stand-in for Google Play services' Marker in this project: a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }
}
