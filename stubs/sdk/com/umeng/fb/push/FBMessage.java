// Stand-in for the Umeng feedback SDK: a push payload that may carry a feedback reply.
package com.umeng.fb.push;

public class FBMessage {
    final String custom;

    public FBMessage(String custom) {
        this.custom = custom;
    }
}
