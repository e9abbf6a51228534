/*
 * Chains two asynchronous Umeng calls before the backend login. doThirdLoginOauthVerify
 * authorises, and only a non-empty uid leads on to getThirdLoginOauthInfo, which fetches the
 * profile and builds a signed Login request. An error, a cancel or a failed status ends in a toast
 * in the caller's activity, and the caller's success and failure callbacks are then never called.
 * Every call shares one static controller.
 */
package com.miritra;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.network.LoginAsyncHttpClient;
import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.OauthHelper;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

/**
 * Third-party sign-in: authorise with QQ, Weibo or WeChat through the Umeng social service, then
 * sign in to the backend with that platform's OpenID and OpenToken. The type passed in is both
 * the LoginType sent to the backend and the request code the caller gets back.
 */
public class UMENG {

	/**
	 * One controller for the login descriptor, shared by every activity; the activity is therefore
	 * passed in on each call instead of being held here.
	 */
	private static final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

	public static boolean isQQVerify(Activity activity) {
		return OauthHelper.isAuthenticated(activity, SHARE_MEDIA.QQ);
	}

	public static boolean isSinaVerify(Activity activity) {
		return OauthHelper.isAuthenticated(activity, SHARE_MEDIA.SINA);
	}

	public static boolean isWeixinVerify(Activity activity) {
		return OauthHelper.isAuthenticated(activity, SHARE_MEDIA.WEIXIN);
	}

	public static void doThirdLoginOauthVerify(final MiritraAsyncHttpClient.HttpPostUIupdate uIupdate,
			final int type, final SHARE_MEDIA platform) {
		final Activity activity = uIupdate.getContextActivity();
		mController.doOauthVerify(activity, platform, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A bundle without a uid counts as a failed authorisation even though onComplete
				// fired; for example, an empty uid shows oauth_error and no profile is fetched.
				if (value != null && value.getString("uid", "").length() != 0) {
					getThirdLoginOauthInfo(uIupdate, type, platform);
				} else {
					Toast.makeText(activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				Toast.makeText(activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(activity, R.string.oauth_cancel, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void getThirdLoginOauthInfo(final MiritraAsyncHttpClient.HttpPostUIupdate uIupdate,
			final int type, SHARE_MEDIA platform) {
		final Activity activity = uIupdate.getContextActivity();
		mController.getPlatformInfo(activity, platform, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Only ST_CODE_SUCCESSED together with a non-null map goes on; in any other case
				// no login request is sent.
				if (status != StatusCode.ST_CODE_SUCCESSED || info == null) {
					Toast.makeText(activity, R.string.oauth_error, Toast.LENGTH_SHORT).show();
					return;
				}
				AccountIdentify accountIdentify = AccountIdentify.getInstance();
				// The system parameters (method Login, timestamp, sign) go in first, and the login
				// fields are added after them.
				RequestParams params = MiritraSDK.combine_sys_para("Login", new RequestParams());
				params.put("LoginType", String.valueOf(type));
				// String.valueOf turns a missing openid or access_token into the text "null"
				// instead of leaving the field out.
				params.put("OpenID", String.valueOf(info.get("openid")));
				params.put("OpenToken", String.valueOf(info.get("access_token")));
				params.put("MemName", info.get("screen_name"));
				params.put("Devicetoken", PushAgent.getInstance(activity).getRegistrationId());
				params.put("DeviceSystem", "Android: " + Build.MODEL + "," + Build.VERSION.RELEASE);
				params.put("AppVersion", MiritraSDK.getVersion(activity));
				// Longitude and latitude are whatever GetLocation last stored in AccountIdentify.
				params.put("LocationLo", accountIdentify.getUserInfo(AccountIdentify.LONGITUDE));
				params.put("LocationLa", accountIdentify.getUserInfo(AccountIdentify.LATITUDE));
				LoginAsyncHttpClient.loginPost(uIupdate, type,
						"http://server.example/HongBeiServ/Login/Login", params);
			}
		});
	}
}
