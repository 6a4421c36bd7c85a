// Stand-in for the Baidu map SDK's BaiduMap in this project: the controller of a MapView. It keeps
// what the app puts on the map (overlays, map status, my-location data and flag, the shown
// InfoWindow) and the listeners that MapView calls from real touch events.
package com.baidu.mapapi.map;

import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private final UiSettings uiSettings = new UiSettings();
    private MyLocationData locationData;
    private boolean myLocationEnabled;
    private InfoWindow infoWindow;
    OnMapTouchListener touchListener;
    OnMapLongClickListener longClickListener;
    OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
        view.updateScale();
    }

    /** No animation: the new status applies at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    public void clear() {
        overlays.clear();
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
