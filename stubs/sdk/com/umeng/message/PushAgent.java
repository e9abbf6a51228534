// Stand-in for the Umeng push SDK: device registration and local delivery of push messages.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {
    private static final String TAG = "UmengStub";
    private static final String PREFS = "umeng_push";
    private static final String KEY_ID = "registration_id";
    private static PushAgent instance;

    private Context context;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context.getApplicationContext());
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void onAppStart() {
        Log.d(TAG, "push: app start");
    }

    public synchronized void enable() {
        SharedPreferences prefs = prefs();
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).commit();
        }
        Log.d(TAG, "push: enabled, registration id " + id);
    }

    public String getRegistrationId() {
        return prefs().getString(KEY_ID, null);
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** Delivers a message as the push service would. */
    public void receive(final UMessage msg) {
        onMain(new Runnable() {
            @Override
            public void run() {
                UmengMessageHandler handler =
                        messageHandler != null ? messageHandler : new UmengMessageHandler();
                Log.d(TAG, "push: received " + msg.msg_id + " (" + msg.display_type + ")");
                if ("notification".equals(msg.display_type)) {
                    handler.dealWithNotificationMessage(context, msg);
                } else {
                    handler.dealWithCustomMessage(context, msg);
                }
            }
        });
    }

    /** The user tapped the notification for this message. */
    public void click(final UMessage msg) {
        onMain(new Runnable() {
            @Override
            public void run() {
                UmengNotificationClickHandler handler =
                        clickHandler != null ? clickHandler : new UmengNotificationClickHandler();
                Log.d(TAG, "push: clicked " + msg.msg_id);
                handler.handleMessage(context, msg);
            }
        });
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
