// Stand-in for the Umeng push SDK: a pushed message, read from its JSON payload.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
    public String msg_id;
    public String display_type;
    public String title;
    public String text;
    public String custom;
    public String after_open;

    private final JSONObject raw;

    public UMessage(JSONObject json) {
        raw = json != null ? json : new JSONObject();
        msg_id = raw.optString("msg_id", null);
        display_type = raw.optString("display_type", null);
        JSONObject body = raw.optJSONObject("body");
        if (body != null) {
            title = body.optString("title", null);
            text = body.optString("text", null);
            custom = body.optString("custom", null);
            after_open = body.optString("after_open", null);
        }
    }

    public JSONObject getRaw() {
        return raw;
    }
}
