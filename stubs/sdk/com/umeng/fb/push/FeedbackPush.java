// Stand-in for the Umeng feedback SDK: recognises feedback replies among push messages.
package com.umeng.fb.push;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackPush {
    private static final String TAG = "UmengStub";
    private static FeedbackPush instance;

    private FeedbackPush() {
    }

    public static synchronized FeedbackPush getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackPush();
        }
        return instance;
    }

    public boolean dealFBMessage(FBMessage message) {
        if (message == null || message.custom == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(message.custom);
            if (json.has("feedback")) {
                Log.d(TAG, "feedback: reply received " + json.opt("feedback"));
                return true;
            }
        } catch (JSONException e) {
            // not a JSON object: not a feedback message
        }
        return false;
    }
}
