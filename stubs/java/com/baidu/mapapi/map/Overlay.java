// Stand-in for the Baidu map SDK's Overlay in this project: something drawn on a BaiduMap;
// remove() takes it off the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;

    public void remove() {
        map.overlays.remove(this);
    }
}
