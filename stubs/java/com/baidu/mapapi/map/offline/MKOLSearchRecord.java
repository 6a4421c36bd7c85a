// Stand-in for the Baidu map SDK's MKOLSearchRecord in this project: an entry of the offline city
// catalogue; cityType 1 is a province grouping childCities (size is their sum), 2 a city.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public int size;
    public int cityType;
    public ArrayList<MKOLSearchRecord> childCities;
}
