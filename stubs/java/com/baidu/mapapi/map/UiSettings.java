// Stand-in for the Baidu map SDK's UiSettings in this project: the overlooking (3D tilt) gesture
// switch. The stand-in MapView has no tilt gesture; the switch is kept as set.
package com.baidu.mapapi.map;

public class UiSettings {
    private boolean overlookingGesturesEnabled = true;

    UiSettings() {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGesturesEnabled = enabled;
    }
}
