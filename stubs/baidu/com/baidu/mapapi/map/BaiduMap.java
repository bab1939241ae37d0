// Stand-in for the Baidu map SDK's map controller: keeps what the map shows (overlays, status, type,
// traffic, my-location flag) instead of rendering it. Callable from any thread (all synchronized).
// Test-facing readers: getOverlays(), getOverlayOptions(), getMapStatus(), getMapType(),
// isTrafficEnabled(), isMyLocationEnabled(), getOnMarkerClickListener().
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(null, 12f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    /** Returns a Marker for MarkerOptions, a plain Overlay otherwise. */
    public synchronized Overlay addOverlay(OverlayOptions options) {
        Overlay o = options instanceof MarkerOptions ? new Marker((MarkerOptions) options) : new Overlay(options);
        overlays.add(o);
        return o;
    }

    public synchronized void clear() {
        overlays.clear();
    }

    public synchronized void setMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
    }

    /** Applied at once (no animation here). */
    public synchronized void animateMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
    }

    public synchronized void setMapType(int type) {
        mapType = type;
    }

    public synchronized void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    public synchronized void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public synchronized void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Calls back on the main looper with a blank bitmap the size of the view (at least 1x1). */
    public void snapshot(final SnapshotReadyCallback callback) {
        final int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSnapshotReady(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
            }
        });
    }

    // ---- test-facing readers ----

    public synchronized List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public synchronized List<OverlayOptions> getOverlayOptions() {
        List<OverlayOptions> list = new ArrayList<>();
        for (Overlay o : overlays) list.add(o.getOptions());
        return list;
    }

    public synchronized MapStatus getMapStatus() {
        return status;
    }

    public synchronized int getMapType() {
        return mapType;
    }

    public synchronized boolean isTrafficEnabled() {
        return traffic;
    }

    public synchronized boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public synchronized OnMarkerClickListener getOnMarkerClickListener() {
        return markerClickListener;
    }
}
