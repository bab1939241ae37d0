// Stand-in for the Baidu map SDK's marker: the overlay returned for MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    Marker(MarkerOptions options) {
        super(options);
    }

    public LatLng getPosition() {
        return ((MarkerOptions) getOptions()).getPosition();
    }

    public BitmapDescriptor getIcon() {
        return ((MarkerOptions) getOptions()).getIcon();
    }
}
