/*
 * Splash screen that decides which main screen the app opens with. onCreate starts three jobs at
 * once: a server update of the rank rules, a location request, and a background read of the stored
 * login. Each job reports one arrival to MeminfoDatabaseHandle. The handler counts the arrivals,
 * and on the third one checkLog opens the logged-in or the anonymous main screen and finishes this
 * activity. The rank-rule post sends its message on both success and failure, so startup goes on
 * either way.
 */
package com.miritra.ehongbei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.miritra.AccountIdentify;
import com.miritra.ActivityGCApplication;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.UMENG;
import com.miritra.ehongbei.bdLocation.GetLocation;
import com.miritra.ehongbei.database.MemInfoHelper;
import com.miritra.ehongbei.network.MemAsyncHttpClient;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PreLoadActivity extends Activity implements MiritraAsyncHttpClient.HttpPostUIupdate {

    /**
     * These are the message codes for MeminfoDatabaseHandle. A MEMINFO_MSG carries the login state
     * in arg1: 1 means a valid stored login, 0 means none.
     */
    public static final int MEMINFO_MSG = 0;
    public static final int MEM_RANKRULE_MSG = 1;
    public static final int LOCATION_MSG = 1;

    /**
     * The handler is created on the main thread, so handleMessage and the activity starts in
     * checkLog run there.
     */
    private MeminfoDatabaseHandle meminfoHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.preload);
        super.onCreate(savedInstanceState);

        ActivityGCApplication.getInstance().addActivity(this);

        // Turns on the social library's logging when CONFIG.DEBUG is set.
        if (CONFIG.DEBUG) Log.LOG = true;

        //从服务器更新排名规则
        MemAsyncHttpClient.updateMemRankRule(0, this);

        meminfoHandle = new MeminfoDatabaseHandle(this);

        getLocation();

        // The database read runs off the UI thread, and its 0 or 1 result travels to the handler
        // in arg1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int loginState = getMeminfo();
                Message msg = new Message();
                msg.what = MEMINFO_MSG;

                msg.arg1 = loginState;
                android.util.Log.v("HONGBEIDASHI", "get mem info");
                meminfoHandle.sendMessage(msg);
            }
        }).start();

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("PreLoadActivity"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PreLoadActivity");
        MobclickAgent.onPause(this);
    }
    /**
     * Returns 1 only when a push registration id exists, a member id is stored, and the stored
     * device sign matches, ignoring case, the SHA that MiritraSDK computes locally for that id. In
     * that case it also loads the ids into AccountIdentify. Every other path, including any
     * exception, returns 0.
     */
    private Integer getMeminfo() {

        String deviceid = UmengRegistrar.getRegistrationId(PreLoadActivity.this);
        android.util.Log.v("HONGBEIDASHI", "deviceid: " + deviceid);
        // A null registration id counts as not logged in, and the database is not read.
        if (deviceid == null) {
            return 0;
        }

        MemInfoHelper memHelper = null;

        try {
            memHelper = new MemInfoHelper(PreLoadActivity.this, "verification");
            String memid = memHelper.getMemVerifValue("memid");
            String logintype = memHelper.getMemVerifValue("logintype");
            String memtype = memHelper.getMemVerifValue("memtype");
            String devicesign = memHelper.getMemVerifValue("devicesign");
            memHelper.close();

            if (memid != "" && devicesign.equalsIgnoreCase(MiritraSDK.getLoginLocalSHA(PreLoadActivity.this, memid))) {
                Map<String, Object> map = new HashMap<String, Object>();
                // Each stored value must parse as an int. For example, "123" becomes 123, while a
                // non-numeric value throws before addUserInfo runs and ends in the catch, which
                // returns 0.
                map.put("memid", Integer.parseInt(memid));
                map.put("logintype", Integer.parseInt(logintype));
                map.put("memtype", Integer.parseInt(memtype));
                AccountIdentify accountIdentify = AccountIdentify.getInstance();
                accountIdentify.addUserInfo(map);
                return 1;
            } else {
                return 0;
            }

        } catch (Exception e) {
            if (memHelper != null) {
                memHelper.close();
            }
            e.printStackTrace();
        }

        return 0;

    }

    private void getLocation() {

        GetLocation location = GetLocation.getInstance(PreLoadActivity.this);
        // The location callback counts as one of the three arrivals, the same as a handler
        // message.
        location.getLocation(new GetLocation.AfterGetLocation() {
            @Override
            public void afterReceiveLocation() {
                android.util.Log.v("HONGBEIDASHI", "getLocation");
                meminfoHandle.handleLocation();
            }
        });
    }

    @Override
    public Activity getContextActivity() {
        return this;
    }

    @Override
    public void afterPostSuccess(int position, int websiteStatusError, JSONObject jsonResponse) {
        /**
         * 会员等级信息已获取
         */
        android.util.Log.v("HONGBEIDASHI", "get mem rankrule");
        Message msg = new Message();
        msg.what = MEM_RANKRULE_MSG;
        // A message is sent rather than the counter being touched directly, so the counting runs
        // through handleMessage on the handler's thread.
        meminfoHandle.sendMessage(msg);
    }

    @Override
    public void afterPostFailure(int position, int websiteStatusError, JSONObject jsonResponse) {
        Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
        // The splash goes on with the rank rules stored before, as it goes on without a stored
        // login.
        Message msg = new Message();
        msg.what = MEM_RANKRULE_MSG;
        meminfoHandle.sendMessage(msg);
    }

    /**
     * isReady counts arrivals from 0 to 2, and the arrival that finds it at 2 runs checkLog. For
     * example: the login read goes 0 to 1, the rank rules 1 to 2, and the location finds 2 and
     * opens a main screen.
     */
    class MeminfoDatabaseHandle extends Handler {
        private int isReady = 0;
        private Context context;
        private Activity activity;
        private int isLogin;
        private UMENG umengAgent;

        MeminfoDatabaseHandle(Activity activity) {
            context = activity;
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEM_RANKRULE_MSG:
                    if (isReady()) {
                        checkLog(isLogin);
                    } else {
                        ready();
                    }
                    break;
                case MEMINFO_MSG:
                    // The login state is stored before the check because the login message can
                    // come at any position. When it comes earlier, a later arrival reads the
                    // stored value.
                    isLogin = msg.arg1; //保存登录状态
                    if (isReady()) {
                        checkLog(isLogin);
                    } else {
                        ready();
                    }
                    break;
            }
        }

        public void handleLocation() {
            if (isReady()) {
                checkLog(isLogin);
            } else {
                ready();
            }
        }

        /**
         * The counter methods are synchronized on the handler, because handleLocation is called
         * from the location callback as well as from handleMessage.
         */
        private synchronized Boolean isReady() {
            if (isReady == 2) {
                return true;
            } else {
                return false;
            }
        }

        private synchronized void ready() {
            isReady += 1;
        }


        private void checkLog(int islogin) {

            // The stored state and AccountIdentify must both report a login. AccountIdentify is
            // filled by getMeminfo only on its success path.
            int item = (islogin == 1 && AccountIdentify.isLogin()) ? 1 : 0;

            switch (item) {
                case 0:
                    android.util.Log.v("HONGBEIDASHI", "未登录");
                    Intent intent = new Intent();
                    intent.setClass(context, MainAnomyActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the task, so Back from the main screen
                    // cannot return to this splash. The selectedtab value "0" opens that screen on
                    // its first tab.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    intent.putExtra("selectedtab", "0");
                    context.startActivity(intent);
                    activity.finish();
                    break;
                case 1:
                    android.util.Log.v("HONGBEIDASHI", "已经登录");
                    intent = new Intent();
                    intent.setClass(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    intent.putExtra("selectedtab", "0");
                    context.startActivity(intent);
                    activity.finish();
                    break;
                default:
                    android.util.Log.e("HONGBEIDASHI", "检测登录状态异常");
                    Toast.makeText(context, context.getString(R.string.log_checked_error), Toast.LENGTH_LONG).show();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    activity.finish();
                    break;
            }
        }

    }
}
