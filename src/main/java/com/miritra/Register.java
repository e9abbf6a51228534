/*
 * Sends a sign-up request, adding system parameters for "Register" plus device token, model,
 * release and app version to the caller's fields. The server response reaches the callback given
 * at construction, tagged with the caller's request code.
 */
package com.miritra;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.network.LoginAsyncHttpClient;
import com.umeng.message.PushAgent;

public class Register {
	private Activity activity;
	private PushAgent mPushAgent;
	private MiritraAsyncHttpClient.HttpPostUIupdate uIupdate;
	
	public Register(MiritraAsyncHttpClient.HttpPostUIupdate uIupdate){
		this.uIupdate = uIupdate;
		this.activity = uIupdate.getContextActivity();
		this.mPushAgent = PushAgent.getInstance(activity);

	}

	public void signup(int requestCode,RequestParams params){
		
		try{
			RequestParams mParams = new RequestParams(); 
			// combine_sys_para is applied to the caller's params, and its result is used for the
			// request.
			mParams = MiritraSDK.combine_sys_para("Register", params);
			mParams.put("Devicetoken", mPushAgent.getRegistrationId());
			mParams.put("DeviceSystem","Android: "+ Build.MODEL +"," + Build.VERSION.RELEASE);
			mParams.put("AppVersion",MiritraSDK.getVersion(activity));
			Log.v("HONGBEIDASHI", "注册网址:  "+ "http://server.example/HongBeiServ/Login/Register" );

			
			// The response is delivered to uIupdate with requestCode.
			LoginAsyncHttpClient.signupPost(uIupdate, requestCode
	        		, "http://server.example/HongBeiServ/Login/Register", mParams);
			
		} catch (Exception e) {
			// Any exception while building or posting shows a generic error toast.
			Toast.makeText(activity, activity.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		
	}
}
