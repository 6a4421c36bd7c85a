// Stand-in for the Baidu map SDK's MapView in this project: a FrameLayout holding a BaiduMap, with
// no tile renderer. Its children are zoom controls (0) and a scale label (1). Real touch events go
// to the map's touch listener; a drag pans the map, a long press reports the LatLng under the
// finger, a tap hits the shown InfoWindow or a Marker. Screen points are projected with Web Mercator
// (256 px world at zoom 0) around the map status target, at the view's centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class MapView extends FrameLayout {
    private static final float MARKER_TOUCH_RADIUS = 48f;

    private final BaiduMap map = new BaiduMap(this);
    private final ZoomControls zoomControls;
    private final TextView scale;
    private final GestureDetector gestures;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomControls = new ZoomControls(context);
        zoomControls.setOnZoomInClickListener(v -> zoomBy(1));
        zoomControls.setOnZoomOutClickListener(v -> zoomBy(-1));
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        scale = new TextView(context);
        scale.setVisibility(GONE);
        addView(scale, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        updateScale();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                map.setMapStatus(MapStatusUpdateFactory.newLatLng(
                        fromScreen(getWidth() / 2f + dx, getHeight() / 2f + dy)));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.longClickListener != null) {
                    map.longClickListener.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return tap(e.getX(), e.getY());
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    public void showScaleControl(boolean show) {
        scale.setVisibility(show ? VISIBLE : GONE);
    }

    /** Nothing to resume, pause or release: there is no renderer. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.touchListener != null) {
            map.touchListener.onTouch(event);
        }
        gestures.onTouchEvent(event);
        return true;
    }

    private boolean tap(float x, float y) {
        InfoWindow w = map.getInfoWindow();
        if (w != null && w.listener != null && w.bitmap != null && w.bitmap.bitmap != null) {
            PointF p = toScreen(w.position);
            float bottom = p.y + w.yOffset;
            int bw = w.bitmap.bitmap.getWidth();
            if (Math.abs(x - p.x) <= bw / 2f && y <= bottom && y >= bottom - w.bitmap.bitmap.getHeight()) {
                w.listener.onInfoWindowClick();
                return true;
            }
        }
        if (map.markerClickListener == null) {
            return false;
        }
        for (int i = map.overlays.size() - 1; i >= 0; i--) {
            if (map.overlays.get(i) instanceof Marker) {
                Marker m = (Marker) map.overlays.get(i);
                PointF p = toScreen(m.getPosition());
                if (Math.hypot(x - p.x, y - p.y) <= MARKER_TOUCH_RADIUS) {
                    return map.markerClickListener.onMarkerClick(m);
                }
            }
        }
        return false;
    }

    private void zoomBy(float delta) {
        map.setMapStatus(MapStatusUpdateFactory.zoomTo(map.getMapStatus().zoom + delta));
    }

    /** Shows how many metres 100 px span at the map centre. */
    void updateScale() {
        MapStatus s = map.getMapStatus();
        double metres = 100 * 40075016.686 / 256 * Math.cos(Math.toRadians(s.target.latitude))
                / Math.pow(2, s.zoom);
        scale.setText(metres >= 1000 ? String.format(Locale.US, "%.1f km", metres / 1000)
                : String.format(Locale.US, "%d m", Math.round(metres)));
    }

    private LatLng fromScreen(float x, float y) {
        MapStatus s = map.getMapStatus();
        double size = 256 * Math.pow(2, s.zoom);
        double nx = (s.target.longitude + 180) / 360 + (x - getWidth() / 2.0) / size;
        double ny = mercatorY(s.target.latitude) + (y - getHeight() / 2.0) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * ny)))), nx * 360 - 180);
    }

    private PointF toScreen(LatLng p) {
        MapStatus s = map.getMapStatus();
        double size = 256 * Math.pow(2, s.zoom);
        return new PointF((float) (getWidth() / 2.0 + (p.longitude - s.target.longitude) / 360 * size),
                (float) (getHeight() / 2.0 + (mercatorY(p.latitude) - mercatorY(s.target.latitude)) * size));
    }

    /** Web Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    private static double mercatorY(double latitude) {
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }
}
