// Stand-in for the Baidu location SDK's BDLocationListener in this project.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
