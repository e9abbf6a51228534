// Stand-in for the Umeng social SDK: the sign-in and sharing service a caller works with.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

public interface UMSocialService {
    SocializeConfig getConfig();

    void setShareMedia(UMediaObject content);

    void doOauthVerify(Context context, SHARE_MEDIA platform,
            SocializeListeners.UMAuthListener listener);

    void getPlatformInfo(Context context, SHARE_MEDIA platform,
            SocializeListeners.UMDataListener listener);

    void directShare(Context context, SHARE_MEDIA platform,
            SocializeListeners.SnsPostListener listener);

    void postShare(Context context, SHARE_MEDIA platform,
            SocializeListeners.SnsPostListener listener);
}
