/*
 * Makes MainLoginFragment the whole content and registers the screen for
 * ActivityGCApplication.exit. The fragment reports through afterLoginChanged. Only when
 * AccountIdentify says the member is signed in does the screen hand back the response and close;
 * otherwise it stays open. onResume and onPause report the page to Umeng analytics.
 */
package com.miritra.ehongbei;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.miritra.AccountIdentify;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.mainFragment.MainLoginFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Sign-in screen opened where a guest needs an account. It shows the login fragment; once signed
 * in it returns RESULT_OK with the member info under bundle_account / userinfo_response.
 */
public class SysLoginActivity extends FragmentActivity implements MainLoginFragment.loginChangedCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MiritraSDK.beforeActivity(this);
		// Adds the fragment only on first creation; a recreated activity gets its fragment back
		// from the manager, and adding again would stack a second login fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, MainLoginFragment.newInstance()).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SysLoginActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SysLoginActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void afterLoginChanged(int state, String userInfo) {
		if (AccountIdentify.isLogin()) {
			Bundle bundle = new Bundle();
			bundle.putString("userinfo_response", userInfo);
			Intent data = new Intent();
			// The result is a Bundle under FRAGMENT_BUNDLE_ACCOUNT, with the userInfo string
			// inside it.
			data.putExtra(MainBaseActivity.FRAGMENT_BUNDLE_ACCOUNT, bundle);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
