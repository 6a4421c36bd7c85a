// Stand-in for the Baidu map SDK's MKOLUpdateElement in this project: the download state of one
// city. status 1 downloading, 2 waiting, 3 paused, 4 done; ratio 0..100; update: a newer version of
// a downloaded map exists; geoPt the city centre.
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
    public int cityID;
    public String cityName;
    public int status;
    public int ratio;
    public boolean update;
    public LatLng geoPt;
}
