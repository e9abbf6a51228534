// Stand-in for the Umeng social SDK: the platforms used for sign-in and sharing.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA
}
