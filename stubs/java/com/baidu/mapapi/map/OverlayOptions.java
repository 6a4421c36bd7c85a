// Stand-in for the Baidu map SDK's OverlayOptions in this project: what BaiduMap.addOverlay takes.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay newOverlay();
}
