// Stand-in for the Umeng feedback SDK: logs where the feedback conversation would open.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {
    private static final String TAG = "UmengStub";

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void startFeedbackActivity() {
        Log.d(TAG, "feedback: would open the feedback conversation for " + context.getPackageName());
    }
}
