// Stand-in for the Baidu location SDK's request options: only kept (and readable); they change nothing here.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private String coorType = "gcj02";
    private String prodName;
    private int scanSpan;
    private boolean needAddress;
    private boolean openGps;

    public void setLocationMode(LocationMode mode) { locationMode = mode; }
    public void setCoorType(String type) { coorType = type; }
    public void setProdName(String name) { prodName = name; }
    /**
     * In the Baidu SDK a span of 1000 ms or more makes the client repeat fixes; here it is only
     * stored.
     */
    public void setScanSpan(int millis) { scanSpan = millis; }
    public void setIsNeedAddress(boolean need) { needAddress = need; }
    public void setOpenGps(boolean open) { openGps = open; }

    public LocationMode getLocationMode() { return locationMode; }
    public String getCoorType() { return coorType; }
    public String getProdName() { return prodName; }
    public int getScanSpan() { return scanSpan; }
    public boolean isNeedAddress() { return needAddress; }
    public boolean isOpenGps() { return openGps; }
}
