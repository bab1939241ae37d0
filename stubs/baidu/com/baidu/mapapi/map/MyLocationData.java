// Stand-in for the Baidu map SDK's my-location data: the app only declares fields of this type.
package com.baidu.mapapi.map;

public final class MyLocationData {
}
