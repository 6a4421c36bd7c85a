// Stand-in for the Baidu map SDK's MapStatusUpdate in this project: a change of centre and/or zoom
// (zoom kept within 3..21) that BaiduMap applies to its MapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    private final LatLng target; // null keeps the centre
    private final float zoom; // NaN keeps the zoom

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    MapStatus applyTo(MapStatus s) {
        return new MapStatus(target != null ? target : s.target,
                Float.isNaN(zoom) ? s.zoom : Math.max(3f, Math.min(21f, zoom)));
    }
}
