// Stand-in for the Baidu map SDK's overlay description: base of the option builders the app adds to a BaiduMap.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
