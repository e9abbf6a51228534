// Stand-in for the Umeng update SDK: update dialog listener (marker; the app only passes null).
package com.umeng.update;

public interface UmengDialogButtonListener {
}
