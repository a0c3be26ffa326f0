// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption. Only the scan span
// changes what LocationClient does here: the fix comes from Android's GPS/network providers, the
// coordinates are not converted, and the city name is always looked up; the other settings are accepted
// and have no effect.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    int scanSpan;

    /** Milliseconds between results while started; below 1000, one result per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode mode) {}

    public void setCoorType(String coorType) {}

    public void setIsNeedAddress(boolean need) {}

    public void setOpenGps(boolean open) {}

    public void setLocationNotify(boolean notify) {}

    public void setIsNeedLocationDescribe(boolean need) {}

    public void setIsNeedLocationPoiList(boolean need) {}

    public void setIgnoreKillProcess(boolean ignore) {}

    public void SetIgnoreCacheException(boolean ignore) {}

    public void setNeedDeviceDirect(boolean need) {}
}
