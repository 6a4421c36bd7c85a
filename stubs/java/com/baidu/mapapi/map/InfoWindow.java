// Stand-in for the Baidu map SDK's InfoWindow in this project: a bitmap shown above a point
// (yOffset px, negative is up); MapView calls its listener when a tap lands on it.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    final BitmapDescriptor bitmap;
    final LatLng position;
    final int yOffset;
    final OnInfoWindowClickListener listener;

    public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
        this.bitmap = bitmap;
        this.position = position;
        this.yOffset = yOffset;
        this.listener = listener;
    }

    public LatLng getPosition() {
        return position;
    }
}
