/*
 * Collects a phone number, a password entered twice, an SMS verification code and an account type,
 * then registers the account through Register.signup. The code button registers an SMSSDK event
 * handler on first use and requests a code. The sign-up button checks the fields, then either
 * signs up at once in debug mode or submits the code. The SMS result, passed to the main thread
 * through a Handler, calls signUp only when the verified phone matches the typed one. On a
 * successful post, the server's MemInfo string goes back to the caller as the activity result.
 */
package com.miritra.ehongbei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.loopj.android.http.RequestParams;
import com.miritra.Common;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.Register;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SysSignUpActivity extends Activity implements View.OnClickListener,
		MiritraAsyncHttpClient.HttpPostUIupdate {

	private ImageView userAdapterImageView;
	private RadioButton radiobutton_user;
	private RadioButton radiobutton_shop;
	private RadioGroup radiogroup_userstyle;
	private EditText Phone;
	private EditText Password;
	private EditText PasswordRe;
	private Button Signup;
	private Button button_getverifcode;
	private String phoneString;
	private String passwordString;
	private String passwordStringRe;
	private EditText edittext_verifcode;
	private String verifcodeString;
	private ImageLoader imageLoader;

	/**
	 * Set once the SMSSDK handler is registered; it prevents a second registration, gates code
	 * submission and decides whether onDestroy unregisters.
	 */
	private boolean smsReady;

	private static final int USER_STYLE = 0;
	private static final int SHOP_STYLE = 1;

	private int userstyle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syssignup);
		MiritraSDK.beforeActivity(this);
		// The field is always null in a new instance, so this takes the shared ImageLoader
		// instance.
		imageLoader = (imageLoader == null) ? ImageLoader.getInstance() : imageLoader;
		initView();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// All inputs are reread on every click, before branching, so the SMS callback and signUp
		// later use the values from the most recent click.
		phoneString = Phone.getText().toString().trim();
		passwordString = Password.getText().toString().trim();
		passwordStringRe = PasswordRe.getText().toString().trim();
		verifcodeString = edittext_verifcode.getText().toString().trim();
		// Any checked id other than the user button maps to SHOP_STYLE, including the case where
		// nothing is checked (-1).
		userstyle = radiogroup_userstyle.getCheckedRadioButtonId() == R.id.radiobutton_user ? USER_STYLE : SHOP_STYLE;
		switch (viewId) {
		case R.id.button_getverifcode:
			// Registering only on the first request keeps a single event handler; after that,
			// smsReady stays true for the life of the activity.
			if (!smsReady) {
				initSmsReg();
			}
			smsReady = true;
			// The same country argument is used when the code is submitted, so both SMSSDK calls
			// refer to the same number.
			SMSSDK.getVerificationCode("86", phoneString);
			break;
		case R.id.signup:
			// Checks run in order and stop at the first failure: phone length, then password
			// length, then a match with the repeat entry. For example, if
			// CONFIG.MIN_PASSWORD_LENGTH were 6, a 5-character password would show the
			// passtooshort text followed by 6.
			if (phoneString.length() < CONFIG.MIN_PHONE_LENGTH) {
				Toast.makeText(this, getString(R.string.phonetooshort) + CONFIG.MIN_PHONE_LENGTH, Toast.LENGTH_LONG)
						.show();
			} else if (passwordString.length() < CONFIG.MIN_PASSWORD_LENGTH) {
				Toast.makeText(this, getString(R.string.passtooshort) + CONFIG.MIN_PASSWORD_LENGTH, Toast.LENGTH_LONG)
						.show();
			} else if (!passwordString.equals(passwordStringRe)) {
				Toast.makeText(getApplicationContext(), "密码输入错误", Toast.LENGTH_SHORT).show();
			} else {
				// In debug mode the SMS step is skipped, and signUp posts whatever code text was
				// typed, even an empty one.
				if (CONFIG.DEBUG) {
					signUp();
				} else if (verifcodeString.length() < CONFIG.MIN_VERIF_LENGTH) {
					Toast.makeText(getApplicationContext(), "验证码输入错误", Toast.LENGTH_SHORT).show();
				} else if (!smsReady) {
					Toast.makeText(getApplicationContext(), "还未获取验证码", Toast.LENGTH_SHORT).show();
				} else {
					// The verification result arrives later through the event handler registered
					// in initSmsReg, not here.
					SMSSDK.submitVerificationCode("86", phoneString, verifcodeString);// 提交验证码
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SysSignUpActivity"); 
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SysSignUpActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Handlers are unregistered only if initSmsReg ran.
		if (smsReady)
			SMSSDK.unregisterAllEventHandler();
		super.onDestroy();
	}

	@Override
	public Activity getContextActivity() {
		return this;
	}

	@Override
	public void afterPostSuccess(int requestCode, int statusCode, JSONObject response) {
		// Returns RESULT_OK with the request and status codes; if the response has no MemInfo, the
		// stack trace is printed and userinfo_response is null.
		Intent intent = new Intent();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("statusCode", statusCode);
		String userInfo = null;
		try {
			userInfo = response.getString("MemInfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("userinfo_response", userInfo);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void afterPostFailure(int requestCode, int responseCode, JSONObject errorDetail) {
	}

	private void initView() {
		userAdapterImageView = (ImageView) findViewById(R.id.useradapter_imageview);
		radiogroup_userstyle = (RadioGroup) findViewById(R.id.radiogroup_userstyle);
		radiobutton_user = (RadioButton) findViewById(R.id.radiobutton_user);
		radiobutton_shop = (RadioButton) findViewById(R.id.radiobutton_shop);
		Phone = (EditText) findViewById(R.id.phone);
		Password = (EditText) findViewById(R.id.password);
		PasswordRe = (EditText) findViewById(R.id.password_re);
		edittext_verifcode = (EditText) findViewById(R.id.edittext_verifcode);
		Signup = (Button) findViewById(R.id.signup);
		button_getverifcode = (Button) findViewById(R.id.button_getverifcode);
		// Loads a drawable given as a resource-URI string, using the shared round display options.
		imageLoader.displayImage("drawable://2130839157", userAdapterImageView, Common.roundOptions, null);
		Signup.setOnClickListener(this);
		button_getverifcode.setOnClickListener(this);
	}

	private void initSmsReg() {
		// handler消息回调处理
		final Handler smsHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// arg1, arg2 and obj hold the event, result and data that afterEvent packs below.
				int event = msg.arg1;
				int result = msg.arg2;
				Object data = msg.obj;
				switch (event) {
				case SMSSDK.EVENT_GET_VERIFICATION_CODE:
					if (result == SMSSDK.RESULT_COMPLETE) {
						Toast.makeText(getApplicationContext(), "短信发送成功", Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(getApplicationContext(), "短信发送失败", Toast.LENGTH_SHORT).show();
					break;
				case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
					if (result == SMSSDK.RESULT_COMPLETE) {
						// On success, data is cast to a map with country and phone entries; the
						// phone must equal the typed one before signUp runs, so a code verified
						// for another number does not register this one.
						HashMap<String, Object> phoneMap = (HashMap<String, Object>) data;
						String country = (String) phoneMap.get("country");
						String phone = (String) phoneMap.get("phone");
						if (MiritraSDK.equalStringIgnoreNull(phone, phoneString)) {
							signUp();
						} else {
							Toast.makeText(getApplicationContext(), "短信验证的手机和注册手机号不匹配",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "短信验证失败", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
		EventHandler eventHandler = new EventHandler() {
			// Forwards each event to smsHandler instead of touching views, so all UI work happens
			// on the handler's thread.
			public void afterEvent(int event, int result, Object data) {
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				smsHandler.sendMessage(msg);
			}
		};
		SMSSDK.registerEventHandler(eventHandler);
	}

	private void signUp() {
		// This activity implements HttpPostUIupdate, and its afterPostSuccess closes the screen
		// with the result.
		Register account = new Register(this);
		RequestParams params = new RequestParams();
		params.put("Mobile", phoneString);
		params.put("Password", passwordString);
		params.put("Type", userstyle);
		params.put("Msgcode", verifcodeString);
		account.signup(0, params);
	}
}
