// Stand-in for the Baidu location SDK's fix: a network fix (type 161) when it has an address,
// a GPS fix (type 61, address null) otherwise.
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Speed and satellite count are fixed at zero here, unlike the Baidu SDK, which reports them from
 * the fix.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude, longitude;
    private final float radius;
    private final String addrStr;
    private final int locType;
    private final String time;

    public BDLocation(double latitude, double longitude, float radius, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.addrStr = addrStr;
        this.locType = addrStr != null ? TypeNetWorkLocation : TypeGpsLocation;
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public String getAddrStr() { return addrStr; }
    public int getLocType() { return locType; }
    public String getTime() { return time; }
    public float getSpeed() { return 0f; }
    public int getSatelliteNumber() { return 0; }
    /** Mobile operator; 0 = unknown. */
    public int getOperators() { return 0; }
}
