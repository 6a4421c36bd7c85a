// Stand-in for the Baidu map SDK's MyLocationConfiguration in this project: only its LocationMode.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode {
        NORMAL, FOLLOWING
    }
}
