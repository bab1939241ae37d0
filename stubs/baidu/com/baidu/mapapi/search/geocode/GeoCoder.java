// Stand-in for the Baidu search SDK's geocoding service: reverseGeoCode answers asynchronously, on the
// looper of the calling thread (main looper if it has none), with the address "纬度<lat>,经度<lon>附近"
// (5 decimals) and NO_ERROR; without a coordinate it answers RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {
    private volatile OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng p = option == null ? null : option.getLocation();
        final ReverseGeoCodeResult result = p == null
                ? new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null)
                : new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, addressOf(p), p);
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                OnGetGeoCoderResultListener l = listener;
                if (l != null) l.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public static String addressOf(LatLng p) {
        return String.format(Locale.US, "纬度%.5f,经度%.5f附近", p.latitude, p.longitude);
    }
}
