// Stand-in for the Mob SMS SDK: makes verification codes, logs the "sent" SMS and checks submitted codes.
package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Verification codes are made locally as four random digits and only written to the log. Submitted
 * codes are checked against an in-memory map, and a correct code is removed so it works once. The
 * real SDK instead sends a text message through its service and checks codes there.
 */
public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final String TAG = "SMSSDK";
    private static final List<EventHandler> HANDLERS = new CopyOnWriteArrayList<EventHandler>();
    /** The last code made for each "country phone". */
    private static final Map<String, String> CODES = new HashMap<String, String>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private SMSSDK() {
    }

    public static void registerEventHandler(EventHandler handler) {
        if (handler != null) {
            HANDLERS.add(handler);
        }
    }

    public static void unregisterAllEventHandler() {
        HANDLERS.clear();
    }

    public static void getVerificationCode(String country, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            deliver(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable("手机号码不能为空"));
            return;
        }
        String code = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));
        synchronized (CODES) {
            CODES.put(key(country, phone), code);
        }
        Log.i(TAG, "SMS to +" + country + " " + phone + ": 验证码 " + code);
        deliver(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
    }

    public static void submitVerificationCode(final String country, final String phone,
            final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                synchronized (CODES) {
                    String expected = CODES.get(key(country, phone));
                    ok = expected != null && expected.equals(code);
                    if (ok) {
                        CODES.remove(key(country, phone));
                    }
                }
                if (ok) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("country", country);
                    data.put("phone", phone);
                    dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
                } else {
                    dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("验证码错误"));
                }
            }
        }, "SMSSDK").start();
    }

    private static String key(String country, String phone) {
        return country + " " + phone;
    }

    /** Delivers an event to every registered handler on a new thread, as the SDK does. */
    private static void deliver(final int event, final int result, final Object data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                dispatch(event, result, data);
            }
        }, "SMSSDK").start();
    }

    private static void dispatch(int event, int result, Object data) {
        for (EventHandler handler : HANDLERS) {
            handler.afterEvent(event, result, data);
        }
    }
}
