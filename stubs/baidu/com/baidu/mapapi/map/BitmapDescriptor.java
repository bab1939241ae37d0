// Stand-in for the Baidu map SDK's marker image: only remembers which drawable resource it names.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    /** The SDK frees the image here; the stand-in holds none. */
    public void recycle() {
    }
}
