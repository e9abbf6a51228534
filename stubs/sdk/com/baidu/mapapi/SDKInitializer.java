// Stand-in for the Baidu map SDK: SDK initialisation entry point (only logs).
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {
    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        Log.i("SDKInitializer", "Baidu map SDK stand-in initialised");
    }
}
