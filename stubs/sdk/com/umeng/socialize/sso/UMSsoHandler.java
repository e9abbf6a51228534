// Stand-in for the Umeng social SDK: receives the result of a platform's single-sign-on screen.
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

public class UMSsoHandler {
    private static final String TAG = "UmengStub";

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "social: sso result request=" + requestCode + " result=" + resultCode
                + " data=" + data);
    }
}
