// Stand-in for the Baidu location SDK's BDLocation in this project: one fix of Android's
// LocationManager; locType 61 for a GPS fix, 161 for a network fix, radius = its accuracy (m).
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
    private final Location fix;

    BDLocation(Location fix) {
        this.fix = fix;
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public float getRadius() {
        return fix.getAccuracy();
    }

    public int getLocType() {
        return LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? 61 : 161;
    }
}
