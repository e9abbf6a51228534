/*
 * Shows the login screen and sends each button to signup, settings, or a login request made
 * through Login, which reports back through the HttpPostUIupdate callbacks. The host activity must
 * implement loginChangedCallback, which onAttach checks. Both a successful signup result and a
 * successful login response are forwarded to that callback as a result code plus the user info
 * JSON text. Widgets are found through the activity in onActivityCreated, after onCreateView has
 * inflated the layout and read the optional name and password arguments.
 */
package com.miritra.ehongbei.mainFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miritra.Common;
import com.miritra.Login;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.ehongbei.MemberConfigActivity;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.SysSignUpActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MainLoginFragment extends Fragment implements View.OnClickListener,
		MiritraAsyncHttpClient.HttpPostUIupdate {

	// request code for intent calls
	private static final int SIGNUP_REQUEST_CODE = 1;

	// used for loading the user image
	private ImageLoader imageLoader;

	private static final String UMENG_MOBCLICKAGENT_NAME = "MainLoginFragment";

	/**
	 * Passed to each Login call; afterPostSuccess switches on them and handles all four the same
	 * way.
	 */
	private static final int UI_SYS = 0, UI_WECHAT = 1, UI_WEIBO = 2, UI_QQ = 3;

	// for username and password edit text which should be checked before
	// sending to server.
	private EditText loginNameEditText, loginPassEditText;

	// login button and signup button
	private Button loginButton, signupButton;

	// forget password textview view
	private TextView forgetPassTextView;

	// user imageview, wechat imageview, weibo imageview and qq imageview
	private ImageView userAdapterImageView, wechatView, weiboView, qqView;

	// username and userpass
	private final static String TAG_NAME = "username";
	private final static String TAG_PASS = "password";

	// custom callback interface object
	private loginChangedCallback loginCallback;

	// the activity for this fragment
	private Activity mActivity;

	// UI widgets
	private ImageButton btn_config;

	public MainLoginFragment() {

	}

	// factory methods for creating the fragment
	public static MainLoginFragment newInstance() {
		return new MainLoginFragment();
	}

	public static MainLoginFragment newInstance(Bundle bundle) {
		MainLoginFragment newFragment = new MainLoginFragment();
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// The cast fails at attach time instead of at the first login callback.
			loginCallback = (loginChangedCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.mainfragment_login, container, false);

		// get parameters from fragment arguments
		Bundle args = getArguments();
		// With no arguments, or a missing key, defaultName and defaultPass stay null.
		defaultName = args != null ? args.getString(TAG_NAME) : null;
		defaultPass = args != null ? args.getString(TAG_PASS) : null;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		// Keeps an existing loader when the view is recreated and otherwise takes the shared
		// singleton.
		imageLoader = imageLoader == null ? ImageLoader.getInstance()
				: imageLoader;
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(UMENG_MOBCLICKAGENT_NAME);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UMENG_MOBCLICKAGENT_NAME);
	}

	@Override
	public void onClick(View v) {
		try {
			// Both fields are read and trimmed on every click, even for buttons that don't log in,
			// and a new Login with this fragment as its UI callback is created each time.
			String phoneString = loginNameEditText.getText().toString().trim();
			String passwordString = loginPassEditText.getText().toString()
					.trim();

			Login login = new Login(this);

			switch (v.getId()) {
			case R.id.button_signup:
				Intent intent = new Intent();
				intent.setClass(mActivity, SysSignUpActivity.class);
				// Started from the fragment, so the result returns to this fragment's
				// onActivityResult with SIGNUP_REQUEST_CODE.
				startActivityForResult(intent, SIGNUP_REQUEST_CODE);
				break;

			case R.id.button_login:
				login.sysLogin(UI_SYS, phoneString, passwordString);
				break;

			case R.id.setting_imagebutton:
				startActivity(new Intent(mActivity, MemberConfigActivity.class));
				break;

			case R.id.textview_forgetpass:
				Toast.makeText(mActivity, "忘记密码", Toast.LENGTH_SHORT).show();
				break;

			case R.id.imageview_wechat:
				login.weixinLogin(UI_WECHAT);
				break;

			case R.id.imageview_weibo:
				login.weiboLogin(UI_WEIBO);
				break;

			case R.id.imageview_qq:
				login.qqLogin(UI_QQ);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any exception from reading the fields or starting a login is only logged, so the
			// screen stays as it was.
			Log.v("HONGBEIDASHI", "Login Exception" + e.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("HONGBEIDASHI", "requestCode:" + requestCode);

		switch (requestCode) {
		case SIGNUP_REQUEST_CODE:
			// A cancelled signup returns another code and is ignored; on success the activity must
			// supply the user info under the userinfo_response extra.
			if (resultCode == Activity.RESULT_OK) {
				loginCallback.afterLoginChanged(resultCode,
						data.getStringExtra("userinfo_response"));
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Filled from the fragment arguments in onCreateView.
	 */
	private String defaultName, defaultPass;

	/**
	 * initial some widgets used in this view.
	 */
	private void initView() {

		// Looking up views through the activity works only once this fragment's view is attached,
		// hence the call from onActivityCreated.
		userAdapterImageView = (ImageView) mActivity
				.findViewById(R.id.useradapter_imageview);

		wechatView = (ImageView) mActivity.findViewById(R.id.imageview_wechat);

		weiboView = (ImageView) mActivity.findViewById(R.id.imageview_weibo);

		qqView = (ImageView) mActivity.findViewById(R.id.imageview_qq);

		loginNameEditText = (EditText) mActivity
				.findViewById(R.id.edittext_login_name);

		loginPassEditText = (EditText) mActivity
				.findViewById(R.id.edittext_login_pass);

		signupButton = (Button) mActivity.findViewById(R.id.button_signup);

		loginButton = (Button) mActivity.findViewById(R.id.button_login);

		btn_config = (ImageButton) mActivity
				.findViewById(R.id.setting_imagebutton);

		forgetPassTextView = (TextView) mActivity
				.findViewById(R.id.textview_forgetpass);

		// Shows a bundled drawable in the user image, using the shared round display options from
		// Common.
		imageLoader.displayImage("drawable://2130839157",
				userAdapterImageView, Common.roundOptions, null);

		// add listeners for widgets
		btn_config.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		signupButton.setOnClickListener(this);
		forgetPassTextView.setOnClickListener(this);
		wechatView.setOnClickListener(this);
		weiboView.setOnClickListener(this);
		qqView.setOnClickListener(this);
	}

	/**
	 * Implemented by the host activity: state is the result code and userInfo is the member info
	 * JSON text, which can be null.
	 */
	public interface loginChangedCallback {
		public void afterLoginChanged(int state, String userInfo);
	}

	@Override
	public Activity getContextActivity() {
		return getActivity();
	}

	@Override
	public void afterPostSuccess(int activityState, int resultState,
			JSONObject response) {
		// All four login kinds share one path: the MemInfo field of the response goes to the host
		// activity.
		switch (activityState) {
		case UI_SYS:
		case UI_QQ:
		case UI_WEIBO:
		case UI_WECHAT:
			String userInfoJson = null;

			try {
				// If MemInfo is missing, the exception is printed and null is passed on together
				// with resultState.
				userInfoJson = response.getString("MemInfo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			loginCallback.afterLoginChanged(resultState, userInfoJson);
			break;
		}

	}

	@Override
	public void afterPostFailure(int requestCode, int resultCode, JSONObject response) {

	}

}
