// Stand-in for the Umeng social SDK: tells whether a platform sign-in is held on this device.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Locale;

public class OauthHelper {
    static final String PREFS = "umeng_social";

    private OauthHelper() {
    }

    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return prefs(context).getString(uidKey(platform), null) != null;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String platformName(SHARE_MEDIA platform) {
        return platform.name().toLowerCase(Locale.ROOT);
    }

    static String uidKey(SHARE_MEDIA platform) {
        return platformName(platform) + "_uid";
    }

    static String tokenKey(SHARE_MEDIA platform) {
        return platformName(platform) + "_token";
    }
}
