// Stand-in for the Umeng social SDK: hands out one local sign-in/share service per descriptor.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMediaObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMServiceFactory {
    private static final Map<String, UMSocialService> SERVICES = new HashMap<String, UMSocialService>();

    private UMServiceFactory() {
    }

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = SERVICES.get(descriptor);
        if (service == null) {
            service = new Service(descriptor);
            SERVICES.put(descriptor, service);
        }
        return service;
    }

    /** Signs in against a configured platform user and "shares" by logging; no network. */
    private static final class Service implements UMSocialService {
        private static final String TAG = "UmengStub";

        private final String descriptor;
        private final SocializeConfig config = new SocializeConfig();
        private volatile UMediaObject content;

        Service(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public SocializeConfig getConfig() {
            return config;
        }

        @Override
        public void setShareMedia(UMediaObject content) {
            this.content = content;
        }

        @Override
        public void doOauthVerify(Context context, final SHARE_MEDIA platform,
                final SocializeListeners.UMAuthListener listener) {
            final SharedPreferences prefs = OauthHelper.prefs(context);
            final String uid = OauthHelper.platformName(platform) + "_" + platformUser();
            final String token = UUID.randomUUID().toString().replace("-", "");
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(platform);
                    prefs.edit()
                            .putString(OauthHelper.uidKey(platform), uid)
                            .putString(OauthHelper.tokenKey(platform), token)
                            .commit();
                    Log.d(TAG, "social[" + descriptor + "]: authorised " + platform + " as " + uid);
                    Bundle value = new Bundle();
                    value.putString("uid", uid);
                    value.putString("access_token", token);
                    listener.onComplete(value, platform);
                }
            });
        }

        @Override
        public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
                final SocializeListeners.UMDataListener listener) {
            final SharedPreferences prefs = OauthHelper.prefs(context);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                    String uid = prefs.getString(OauthHelper.uidKey(platform), null);
                    if (uid == null) {
                        Log.d(TAG, "social[" + descriptor + "]: " + platform + " not authorised");
                        listener.onComplete(StatusCode.ST_CODE_ERROR_CANCEL, null);
                        return;
                    }
                    String prefix = OauthHelper.platformName(platform) + "_";
                    Map<String, Object> info = new HashMap<String, Object>();
                    info.put("uid", uid);
                    info.put("openid", uid);
                    info.put("access_token", prefs.getString(OauthHelper.tokenKey(platform), null));
                    info.put("screen_name",
                            uid.startsWith(prefix) ? uid.substring(prefix.length()) : uid);
                    info.put("profile_image_url", "");
                    listener.onComplete(StatusCode.ST_CODE_SUCCESSED, info);
                }
            });
        }

        @Override
        public void directShare(Context context, SHARE_MEDIA platform,
                SocializeListeners.SnsPostListener listener) {
            share("direct share", platform, listener);
        }

        @Override
        public void postShare(Context context, SHARE_MEDIA platform,
                SocializeListeners.SnsPostListener listener) {
            share("post share", platform, listener);
        }

        private void share(final String how, final SHARE_MEDIA platform,
                final SocializeListeners.SnsPostListener listener) {
            final UMediaObject shared = content;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                    if (shared == null) {
                        Log.d(TAG, "social[" + descriptor + "]: " + how + " to " + platform
                                + " with no content");
                        listener.onComplete(platform, StatusCode.ST_CODE_ERROR_CANCEL,
                                new SocializeEntity());
                        return;
                    }
                    if (shared instanceof BaseShareContent) {
                        BaseShareContent c = (BaseShareContent) shared;
                        Log.d(TAG, "social[" + descriptor + "]: " + how + " to " + platform
                                + ": title=" + c.getTitle() + " text=" + c.getShareContent()
                                + " url=" + c.getTargetUrl() + " image=" + c.getShareImage());
                    } else {
                        Log.d(TAG, "social[" + descriptor + "]: " + how + " to " + platform
                                + ": " + shared);
                    }
                    listener.onComplete(platform, StatusCode.ST_CODE_SUCCESSED,
                            new SocializeEntity());
                }
            });
        }

        private static String platformUser() {
            return System.getProperty("umeng.social.user", "tester");
        }

        private static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
