// Stand-in for the Umeng update SDK: checks a configured "latest version" against the app's own.
package com.umeng.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * forceUpdate compares the system property umeng.update.latest with the installed versionName
 * instead of asking a server, then posts the status to the stored listener on the main thread.
 */
public class UmengUpdateAgent {
    private static final String TAG = "UmengStub";

    private static UmengUpdateListener updateListener;

    private UmengUpdateAgent() {
    }

    // this stand-in downloads nothing and shows its own dialog, so these listeners are not kept
    public static void setDownloadListener(UmengDownloadListener listener) {
    }

    public static void setDialogListener(UmengDialogButtonListener listener) {
    }

    /**
     * Only logs; the flag is never applied.
     */
    public static void setUpdateOnlyWifi(boolean wifiOnly) {
        Log.d(TAG, "update: only on wifi " + wifiOnly);
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void forceUpdate(Context context) {
        String latest = System.getProperty("umeng.update.latest");
        String current = "";
        try {
            current = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "update: own package not found", e);
        }
        final UpdateResponse response = new UpdateResponse();
        response.hasUpdate = latest != null && compareVersions(latest, current) > 0;
        if (response.hasUpdate) {
            response.version = latest;
        }
        Log.d(TAG, "update: installed " + current + ", latest " + latest
                + (response.hasUpdate ? " -> update available" : " -> up to date"));
        final UmengUpdateListener listener = updateListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(response.hasUpdate ? 0 : 1, response);
                }
            }
        });
    }

    /**
     * A toast here, not the SDK's update dialog.
     */
    public static void showUpdateDialog(Context context, UpdateResponse info) {
        Toast.makeText(context, "发现新版本 " + (info == null ? null : info.version), Toast.LENGTH_LONG).show();
    }

    /** Compares dotted version strings part by part, numerically; missing parts count as 0. */
    private static int compareVersions(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? number(pa[i]) : 0;
            long y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /** The leading digits of a version part (e.g. "3-beta" is 3), 0 if there are none. */
    private static long number(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
