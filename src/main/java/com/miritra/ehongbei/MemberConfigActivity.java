/*
 * Runs the member settings screen: profile, feedback, store rating, cache clearing, update check,
 * guide replay, terms and logout rows, all handled by one onClick dispatcher. onCreate reads the
 * profile JSON passed under MEMINFO, binds the rows, and registers the update listener that
 * reports the result of an update check. A profile edited in MyDataActivity comes back through
 * onActivityResult and is passed on as this activity's own result. Logout goes through Login,
 * whose HTTP reply arrives in afterPostSuccess through the HttpPostUIupdate interface and restarts
 * the task on the anonymous main screen.
 */
package com.miritra.ehongbei;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miritra.AccountIdentify;
import com.miritra.Common;
import com.miritra.Login;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.guide.GuideActivity;
import com.miritra.ehongbei.member.MyDataActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberConfigActivity extends Activity implements View.OnClickListener, MiritraAsyncHttpClient.HttpPostUIupdate {

    /**
     * Extra key for the member's profile JSON given to this screen.
     */
    public static final String MEMINFO="MemberConfigMemInfo";

    private LinearLayout info_line,opinion_line,rating_line,clear_line,update_line,animate_line,terms_line;
    private FeedbackAgent agent;
    private Button logout_btn;
    private String meminfoJson;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_config);
        MiritraSDK.beforeActivity(this);
        initBundle();
        init();
        update();
    }

    @Override
    public void onResume() {
        MobclickAgent.onPageStart("MemberConfig"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("MemberConfig");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    public void OnBack(View view) {
        finish();
    }

    private void initBundle() {
        // Reads the extra only while nothing is held, so a profile updated by onActivityResult is
        // not replaced by the launch extra.
        if(meminfoJson == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
                meminfoJson = bundle.getString(MEMINFO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the startActivityForResult call on the profile row.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // The returned intent is reused as this screen's result with
                    // "userinfo_changed" set, so whoever opened settings learns of the edit;
                    // meminfoJson is also kept so reopening the profile shows the new data.
                    data.putExtra("userinfo_changed", true);
                    meminfoJson = data.getStringExtra("userinfo_response");
                    data.putExtra("userinfo_response", meminfoJson);
                    setResult(RESULT_OK, data);
                }
                break;
            default:
                break;
        }
    }

    private void init() {
        logout_btn = (Button)findViewById(R.id.logout_btn);
        info_line = (LinearLayout)findViewById(R.id.check_info);
        opinion_line = (LinearLayout)findViewById(R.id.opinion_delivery);
        rating_line = (LinearLayout)findViewById(R.id.rating_ourselves);
        clear_line = (LinearLayout)findViewById(R.id.clean_memory);
        update_line = (LinearLayout)findViewById(R.id.update_version);
        animate_line = (LinearLayout)findViewById(R.id.browse_animate);
        terms_line = (LinearLayout)findViewById(R.id.terms_of_use);
        agent = new FeedbackAgent(this);

        // Profile and logout rows are switched to visible only when logged in; otherwise they keep
        // the visibility the layout gives them.
        if(AccountIdentify.isLogin()){
            logout_btn.setVisibility(View.VISIBLE);
            info_line.setVisibility(View.VISIBLE);
        }

        logout_btn.setOnClickListener(this);
        info_line.setOnClickListener(this);
        opinion_line.setOnClickListener(this);
        rating_line.setOnClickListener(this);
        clear_line.setOnClickListener(this);
        update_line.setOnClickListener(this);
        animate_line.setOnClickListener(this);
        terms_line.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_info: {
                // Login is checked again at click time, so the row does nothing if the user is no
                // longer logged in.
                if(AccountIdentify.isLogin()) {
                    Intent intent = new Intent();
                    intent.putExtra("meminfo",meminfoJson);
                    intent.setClass(this, MyDataActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
            break;
            case R.id.opinion_delivery: {
                agent.startFeedbackActivity();
            }
            break;
            case R.id.rating_ourselves: {
                // The intent targets this app's own package id in an app store.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent r_intent = new Intent(Intent.ACTION_VIEW, uri);
                r_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(r_intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "未找到应用市场", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.clean_memory: {
                // Clears the shared preferences and the internal cache through Common helpers.
                Common.cleanSharedPreference(getApplicationContext());
                Common.cleanInternalCache(getApplicationContext());
                Toast.makeText(this,"缓存清理完成！",Toast.LENGTH_SHORT).show();
            }
            break;
            case R.id.update_version: {
                // The result of this check reaches the listener registered in update().
                UmengUpdateAgent.forceUpdate(this);
            }
            break;
            case R.id.browse_animate: {
                Intent intent = new Intent();
                intent.setClass(this,GuideActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.terms_of_use: {
                // 使用法律条款
                Uri uri_terms = Uri.parse("http://app.example/terms/index");
                Intent intent_terms = new Intent(Intent.ACTION_VIEW, uri_terms);
                startActivity(intent_terms);
            }
            break;
            case R.id.logout_btn: {
                // afterPostSuccess treats requestCode 1 as the logout reply.
                new Login(this).logout(1);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public Activity getContextActivity() {
        return this;
    }

    @Override
    public void afterPostSuccess(int requestCode, int statusCode, JSONObject response) {
        if(requestCode==0) {
            Intent intent = new Intent();
            intent.setClass(this, MainBaseActivity.class);
            finish();
            startActivity(intent);
        }
        // getString throws JSONException when "Code" is missing; it is caught and logged, and the
        // screen stays open.
        try {
            // 注销成功后回到匿名首页
            if(requestCode==1) {
                // A "Code" of either "0" or "1" counts as a completed logout.
                if(response.getString("Code").equals("0") || response.getString("Code").equals("1")){
                    Intent intent = new Intent();
                    intent.setClass(this, MainAnomyActivity.class);
                    intent.putExtra(MainBaseActivity.SELECTED_TAB_EXTRA, "0");
                    // NEW_TASK with CLEAR_TASK removes every activity of the logged-in session;
                    // "0" opens the baking tab.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void afterPostFailure(int requestCode, int statusCode, JSONObject response) {

    }

    private void update(){
        // Removes download and dialog listeners and allows updates on any network, not only Wi-Fi.
        UmengUpdateAgent.setDownloadListener(null);
        UmengUpdateAgent.setDialogListener(null);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, final UpdateResponse updateInfo) {
                // Status values other than 0, 1 and 3 are ignored; case 3 needs no break because
                // it is the last case.
                switch(updateStatus)
                {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(getApplicationContext(), updateInfo);
                        break;
                    case 1: // has no update
                        OnNotice("当前已是最新版.");
                        break;
                    case 3: // time out
                        OnNotice("连接超时，请稍候重试");
                }
            }

            // Uses the outer activity as the toast's context.
            private void OnNotice(String message) {
                Toast.makeText(MemberConfigActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
