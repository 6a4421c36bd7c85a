// Stand-in for Google Play services' OnMapReadyCallback in this project.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
