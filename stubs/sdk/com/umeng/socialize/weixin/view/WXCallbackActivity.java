// Stand-in for the Umeng social SDK: the WeChat callback screen; it has nothing to handle and closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class WXCallbackActivity extends Activity {
    private static final String TAG = "UmengStub";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "social: WeChat callback " + getIntent());
        finish();
    }
}
