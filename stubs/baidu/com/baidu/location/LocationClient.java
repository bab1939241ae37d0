// Stand-in for the Baidu location SDK's client (the device): start() and requestLocation(), while started,
// each ask for ONE fix, delivered to the registered listeners on the looper of the thread that made the
// client (main looper if it had none). Asks made before the pending fix is delivered share that fix, so
// start() followed at once by requestLocation() gives one fix. The fix is read at delivery from the system
// property "baidu.location" = "lat,lon,radius[,address]": with an address a network fix (type 161, that
// address), without a GPS fix (type 61, no address). No (or empty/bad) property: no fix. No timers.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    public static final String PROPERTY = "baidu.location";

    private final Handler handler;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean pending;

    public LocationClient(Context context) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public synchronized void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized LocationClientOption getLocOption() {
        return option;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public synchronized void start() {
        started = true;
        askForFix();
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /** 0: a fix was asked for; 1: the client is not started. */
    public synchronized int requestLocation() {
        if (!started) return 1;
        askForFix();
        return 0;
    }

    private void askForFix() {
        if (pending) return;
        pending = true;
        handler.post(new Runnable() {
            public void run() {
                List<BDLocationListener> targets;
                synchronized (LocationClient.this) {
                    pending = false;
                    if (!started) return;
                    targets = new ArrayList<>(listeners);
                }
                BDLocation fix = readFix();
                if (fix == null) return;
                for (BDLocationListener l : targets) l.onReceiveLocation(fix);
            }
        });
    }

    static BDLocation readFix() {
        String p = System.getProperty(PROPERTY);
        if (p == null || p.trim().isEmpty()) return null;
        String[] f = p.split(",", 4);
        if (f.length < 3) return null;
        try {
            String addr = f.length == 4 && !f[3].trim().isEmpty() ? f[3].trim() : null;
            return new BDLocation(Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()),
                    Float.parseFloat(f[2].trim()), addr);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
