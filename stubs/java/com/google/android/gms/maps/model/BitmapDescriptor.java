// Stand-in for Google Play services' BitmapDescriptor in this project: a marker icon given as a
// drawable resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
