// Stand-in for the Baidu map SDK's marker image factory: descriptors that name a drawable resource.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
