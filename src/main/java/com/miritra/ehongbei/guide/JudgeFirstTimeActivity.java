/*
 * Entry screen that shows no layout and only routes the user onward. It reads the "firsttime" flag
 * from the "appinfo" preferences that GuideActivity sets. When the flag is true it opens
 * PreLoadActivity, otherwise GuideActivity, and it finishes itself either way. Any exception while
 * reading the flag also sends the user to the guide. The Umeng calls in onResume and onPause track
 * it as a page.
 */
package com.miritra.ehongbei.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.miritra.ActivityGCApplication;
import com.miritra.ehongbei.PreLoadActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 判断是否第一次打开
 * 
 * 
 */
public class JudgeFirstTimeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityGCApplication.getInstance().addActivity(this);

		/**
		 * 设置初始化模式
		 */
		MobclickAgent.openActivityDurationTrack(false);

		try {

			SharedPreferences pre = getSharedPreferences("appinfo", MODE_PRIVATE);

			// Defaults to false, so a fresh install with no stored value takes the guide branch.
			Boolean guided = pre.getBoolean("firsttime", false);

			if (guided) {
				Intent intent = new Intent();
				intent.setClass(JudgeFirstTimeActivity.this, PreLoadActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
			} else {
				firstTime();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.v("HONGBEIDASHI", "判断是否第一次打开时出现异常");
			// Falls back to the guide on any failure, so the intro is shown rather than nothing.
			firstTime();
		}

	}

	/*
	 * 判断屏幕旋转
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	/**
	 * Same launch pattern as GuideActivity.redirect: a clear-top flag and finish, so this router
	 * is not left on the back stack.
	 */
	private void firstTime() {
		Intent intent = new Intent();
		intent.setClass(JudgeFirstTimeActivity.this, GuideActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("JudgeFirstTimeActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("JudgeFirstTimeActivity");
		MobclickAgent.onPause(this);
	}
}
