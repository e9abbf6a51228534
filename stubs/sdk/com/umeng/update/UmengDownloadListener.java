// Stand-in for the Umeng update SDK: download listener (marker; the app only passes null).
package com.umeng.update;

public interface UmengDownloadListener {
}
