// Stand-in for the Baidu map SDK's drawn overlay: remembers the options it was added with and its extra info.
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
    private final OverlayOptions options;
    private Bundle extraInfo;

    Overlay(OverlayOptions options) {
        this.options = options;
    }

    public OverlayOptions getOptions() {
        return options;
    }

    public synchronized void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public synchronized Bundle getExtraInfo() {
        return extraInfo;
    }
}
