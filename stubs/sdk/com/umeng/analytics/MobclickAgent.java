// Stand-in for the Umeng analytics SDK: logs the page and session events it would report.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "UmengStub";

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        Log.d(TAG, "analytics: session resume " + name(context));
    }

    public static void onPause(Context context) {
        Log.d(TAG, "analytics: session pause " + name(context));
    }

    public static void onPageStart(String page) {
        Log.d(TAG, "analytics: page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "analytics: page end " + page);
    }

    public static void openActivityDurationTrack(boolean track) {
        Log.d(TAG, "analytics: activity duration tracking " + (track ? "on" : "off"));
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getName();
    }
}
