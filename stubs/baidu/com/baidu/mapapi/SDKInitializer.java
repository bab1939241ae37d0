// Stand-in for the Baidu map SDK's initializer: nothing to load here, initialize() only notes the call.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    /** Test-facing: whether initialize was called. */
    public static boolean isInitialized() {
        return initialized;
    }
}
