// Stand-in for Google Play services' GoogleMap in this project: keeps the camera position and the
// markers it was given (no renderer).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private final List<Marker> markers = new ArrayList<>();

    GoogleMap() {
    }

    /** No animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
