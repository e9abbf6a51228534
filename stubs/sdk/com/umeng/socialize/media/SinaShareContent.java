// Stand-in for the Umeng social SDK: share content for Sina Weibo.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
    public SinaShareContent() {
    }
}
