/*
 * Builds and posts account requests for the app's own login and logout, and starts QQ, WeChat and
 * Weibo logins through UMENG helpers. Each instance takes its activity from the given callback,
 * and HTTP results reach that callback tagged with the caller's type code. Logout clears stored
 * member records and the shared AccountIdentify map before telling the server.
 */
package com.miritra;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.SysLoginActivity;
import com.miritra.ehongbei.database.MemInfoHelper;
import com.miritra.ehongbei.network.LoginAsyncHttpClient;
import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class Login {
	private Activity activity;
	private PushAgent mPushAgent;
	
	private MiritraAsyncHttpClient.HttpPostUIupdate uIupdate;
	
	public Login(MiritraAsyncHttpClient.HttpPostUIupdate uIupdate){
		this.uIupdate = uIupdate;
		this.activity = uIupdate.getContextActivity();
		this.mPushAgent = PushAgent.getInstance(activity);

	}
	
	public void sysLogin(int type, String phoneString
			, String passwordString){
		// Empty phone or password shows a toast and sends nothing.
		if ( phoneString.equals("") || passwordString.equals("")) {
			Toast.makeText(activity, activity.getString(R.string.login_pre_error), Toast.LENGTH_LONG).show();
		} else {
			try {
				AccountIdentify accountIdentify = AccountIdentify.getInstance();
				RequestParams params= new RequestParams(); 
				// System parameters for the "Login" action are added first, then the user's
				// credentials, device token, device model and release, and app version.
				params = MiritraSDK.combine_sys_para("Login", params);
				params.put("Mobile",phoneString);
				params.put("Password",passwordString);
				params.put("Devicetoken", mPushAgent.getRegistrationId());
				params.put("DeviceSystem","Android: "+ Build.MODEL +"," 
							+ Build.VERSION.RELEASE);
				params.put("AppVersion",MiritraSDK.getVersion(activity));
				params.put("LoginType","0");

				// Longitude and latitude are read from AccountIdentify and exist only if a caller
				// stored them earlier; its defaults do not include them.
				params.put("LocationLo", accountIdentify.getUserInfo(AccountIdentify.LONGITUDE));
				params.put("LocationLa", accountIdentify.getUserInfo(AccountIdentify.LATITUDE));
				
				// The response goes to uIupdate along with type so the caller can tell which
				// request finished.
				LoginAsyncHttpClient.loginPost(uIupdate, type
						, "http://server.example/HongBeiServ/Login/Login", params);
			} catch (Exception e) {
				// Any exception while building or posting the request becomes a generic error
				// toast.
				Toast.makeText(activity, activity.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Shows a prompt toast, then opens SysLoginActivity on top of the current activity.
	 */
	public void toSysLogin(){
		Toast.makeText(activity, activity.getString(R.string.sys_login), Toast.LENGTH_LONG).show();
		Log.v("HONGBEIDASHI", "activity"+activity.toString());
		Log.v("HONGBEIDASHI", "sysactivity"+SysLoginActivity.class.toString());
		Intent intent = new Intent(activity, SysLoginActivity.class);
		activity.startActivity(intent);
	}
	
	public void qqLogin(int type){
		Log.v("HONGBEIDASHI", "QQ第三方登录");
		// An already verified QQ account fetches profile info directly; otherwise the OAuth verify
		// flow starts first.
		if(UMENG.isQQVerify(activity)){
			UMENG.getThirdLoginOauthInfo(uIupdate,type,SHARE_MEDIA.QQ);
		}else{
			UMENG.doThirdLoginOauthVerify(uIupdate, type,SHARE_MEDIA.QQ);
		}

	}
	
	public void weixinLogin(int type){
		Log.v("HONGBEIDASHI", "微信第三方登录");
		// The verify flow below runs whatever isWeixinVerify returns.
		UMENG.isWeixinVerify(activity);
		UMENG.doThirdLoginOauthVerify(uIupdate,type,SHARE_MEDIA.WEIXIN);
	}
	
	public void weiboLogin(int type){
		Log.v("HONGBEIDASHI", "新浪微博第三方登录");
		if(UMENG.isSinaVerify(activity)){
			UMENG.getThirdLoginOauthInfo(uIupdate, type, SHARE_MEDIA.SINA);
		}else{
			UMENG.doThirdLoginOauthVerify(uIupdate,type,SHARE_MEDIA.SINA);
		}
	}
	
	public void logout(int type){
		MemInfoHelper memHelper = new MemInfoHelper(activity,"verification");
		// Read before the local records are deleted so it can still be sent with the logout
		// request.
		String memid = memHelper.getMemVerifValue("memid");

		// The shared user map is reset only when deleting the stored records succeeds.
		if(memHelper.deleteMemVerifAll()){
			AccountIdentify accountIdentify = AccountIdentify.getInstance();
			accountIdentify.clearUserInfo();
			Toast.makeText(activity, activity.getResources().getString(R.string.logout_success),Toast.LENGTH_LONG).show();;
		}else{
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
		}
		memHelper.close();
		
		// The server logout is posted whether or not the local delete succeeded.
		RequestParams params= new RequestParams(); 
		params = MiritraSDK.combine_sys_para("LoginOff", params);
		params.put("MemID", memid);
		Log.v("HONGBEIDASHI", "退出账号post参数:  "+params.toString() );
		
		LoginAsyncHttpClient.logoutPost(uIupdate, type
				,"http://server.example/HongBeiServ/Login/LoginOFF", params);
	}
}
