// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one location result
// (its type and the city name), made by LocationClient from Android's location and geocoder services.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    /** The device could not be placed (no fix or no city name). */
    public static final int TypeServerError = 167;

    private final int locType;
    private final String city;

    BDLocation(int locType, String city) {
        this.locType = locType;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public String getCity() {
        return city;
    }
}
