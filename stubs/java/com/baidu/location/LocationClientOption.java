// Stand-in for the Baidu location SDK's LocationClientOption in this project: whether GPS is used
// and the interval between fixes (ms). Fixes are handed on in the host's coordinates whatever the
// mode and coordinate type.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean openGps;
    int scanSpan;

    public void setLocationMode(LocationMode mode) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
