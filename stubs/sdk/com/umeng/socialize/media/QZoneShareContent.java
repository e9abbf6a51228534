// Stand-in for the Umeng social SDK: share content for QQ zone.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
    public QZoneShareContent() {
    }
}
