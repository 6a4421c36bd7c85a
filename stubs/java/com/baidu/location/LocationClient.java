// Stand-in for the Baidu location SDK's LocationClient in this project: start() asks Android's
// LocationManager for fixes from the network provider and, when the option opens GPS, the GPS
// provider, at the option's scan span; each fix reaches every registered listener on the main
// looper. stop() removes the requests.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private final LocationListener gpsFixes = this::deliver;
    private final LocationListener networkFixes = this::deliver;

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (option.openGps) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0f, gpsFixes,
                    Looper.getMainLooper());
        }
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.scanSpan, 0f, networkFixes,
                Looper.getMainLooper());
    }

    public void stop() {
        manager.removeUpdates(gpsFixes);
        manager.removeUpdates(networkFixes);
    }

    private void deliver(Location fix) {
        BDLocation location = new BDLocation(fix);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
