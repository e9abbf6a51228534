/*
 * Shows the member's home panel: avatar, name, a credit line and counts of shared bakings,
 * favourites and unread pushes, with entries that open the related screens. Member JSON comes from
 * the fragment arguments or from a member-info request whose success callback parses it.
 * initVariable turns the JSON into display fields, and setData writes them into the views that
 * initView binds on the host activity, so views must be bound before setData runs. The settings
 * and new-baking screens return results that either bring fresh JSON or cause a refetch. A
 * member-info failure with result code 200 wipes the stored login and restarts at the anonymous
 * activity with the task cleared.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.miritra.AccountIdentify;
import com.miritra.Common;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.ehongbei.CONFIG;
import com.miritra.ehongbei.MainAnomyActivity;
import com.miritra.ehongbei.MemberConfigActivity;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.MemInfoHelper;
import com.miritra.ehongbei.database.PushHelper;
import com.miritra.ehongbei.member.MyFavorActivity;
import com.miritra.ehongbei.member.MyPushActivity;
import com.miritra.ehongbei.member.MyShareBakingActivity;
import com.miritra.ehongbei.network.MemAsyncHttpClient;
import com.miritra.ehongbei.networkResponseJson.MemInfoResponse;
import com.miritra.ehongbei.newbaking.ManageBakingActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MainUserhomeFragment extends Fragment implements View.OnClickListener, MiritraAsyncHttpClient.HttpPostUIupdate {
	private static final String UMENG_MOBCLICKAGENT_NAME = "MainUserhomeFragment";
	
	/**
	 * Key for the member JSON, read both from the fragment arguments and from the settings
	 * screen's result extras.
	 */
	public static final String USERINFO_RESPONSE = "userinfo_response";
	/**
	 * Key for the flag that forces a member-info refetch, read from the arguments and from both
	 * activity results.
	 */
	public static final String USERINFO_CHANGED = "userinfo_changed";
	private Activity mActivity;
	private ImageView userAdapterImageView;
	private ImageButton settingImageButton;
	private TextView usernameTextView,userscoreTextView,myshareTextView,mycolleTextView,mymessageTextView;
	private LinearLayout myshareLayout,mycolleLayout,mymessageLayout;
	private TextView newbakingTextView;
	private ImageLoader imageLoader;
	private String memAdapter,memName,memCredit,creditLevel;
	private PushHelper pushHelper;
	private MemInfoResponse memInfoResponse;
	private String userinfoJson;
	/**
	 * Request codes for startActivityForResult; the member-info HTTP request also uses 0, but its
	 * answer comes through afterPostSuccess, not onActivityResult.
	 */
	private int CONFIG_REQUEST_ID = 0;
	private int NEW_BAKING_REQUEST_ID = 1;
	/**
	 * When true at onActivityCreated, the fragment refetches even though JSON is already present.
	 */
	private Boolean changed = false;
	private Gson gson = new Gson();
	/**
	 * These counts stay 0 until parsed JSON or the push store supplies them.
	 */
	private int bakingCount = 0;
	private int favorCount = 0;
	private int messageCount = 0;

	public MainUserhomeFragment(){}

	public static MainUserhomeFragment newInstance(){
		return new MainUserhomeFragment();
	}
	public static MainUserhomeFragment newInstance(Bundle bundle){
		MainUserhomeFragment newFragment = new MainUserhomeFragment();
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mainfragment_userhome, container, false);
		// Runs before onActivityCreated, so userinfoJson and changed are set before the fetch
		// check there.
		initBundle();
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		// Keeps an existing loader reference when the view is created again.
		imageLoader = imageLoader==null?ImageLoader.getInstance():imageLoader;
		// The fetch answers asynchronously, so the initVariable and initView calls below first
		// render whatever JSON is present, or the defaults, and afterPostSuccess renders again
		// later.
		if (userinfoJson == null || changed)
			getUserinfo();
		initVariable();
		initView();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Settings hands back fresh JSON, so it is parsed and shown directly with no network round
		// trip.
		if (requestCode == CONFIG_REQUEST_ID && resultCode == Activity.RESULT_OK){
			changed = data.getBooleanExtra(USERINFO_CHANGED, false);
			userinfoJson = data.getStringExtra(USERINFO_RESPONSE);
			initVariable();
			setData();
		}else if (requestCode == NEW_BAKING_REQUEST_ID && resultCode == Activity.RESULT_OK){
			changed = data.getBooleanExtra(USERINFO_CHANGED, false);
			getUserinfo();
		}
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
	public void onDestroy() {
		// Closes the push store that initVariable opened.
		pushHelper.close();
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		// Settings and new baking are started for a result; the three list entries are plain
		// starts.
		switch(v.getId()){
			case R.id.setting_imagebutton:
				Intent intent = new Intent();
				intent.putExtra("MemberConfigMemInfo", userinfoJson);
				intent.setClass(mActivity, MemberConfigActivity.class);
				startActivityForResult(intent,CONFIG_REQUEST_ID);
				break;
			case R.id.myshare_layout:
				Intent intent_share = new Intent();
				intent_share.setClass(mActivity, MyShareBakingActivity.class);
				startActivity(intent_share);
				break;
			case R.id.mycolle_layout:
				Intent intent_collect = new Intent();
				intent_collect.setClass(mActivity, MyFavorActivity.class);
				startActivity(intent_collect);
				break;
			case R.id.mymessage_layout:
				Intent intent_push = new Intent();
				intent_push.setClass(mActivity, MyPushActivity.class);
				startActivity(intent_push);
				break;
			case R.id.newbaking_textview:
				Intent intent_newbaking = new Intent();
				// Passes ManageBakingActivity's default editing id under the extra key the editor
				// reads.
				intent_newbaking.putExtra("com.miritra.ehongbei.EDITING_BAKING_ID", ManageBakingActivity.TAG_EDITTING_BAKING_ID_DEFAULT);
				intent_newbaking.setClass(mActivity, ManageBakingActivity.class);
				startActivityForResult(intent_newbaking,NEW_BAKING_REQUEST_ID);
				break;
		}
	}
	
	private void initBundle(){
		if (getArguments() != null){
			if(CONFIG.DEBUG) Log.v("HONGBEIDASHI", "mainuserhome arguments:" + getArguments().toString());
			userinfoJson = getArguments().getString(USERINFO_RESPONSE);
			// getBoolean yields false when the key is absent, so no refetch is forced by default.
			changed = getArguments().getBoolean(USERINFO_CHANGED);
		}
	}
	private void initVariable(){
		// Gson returns null for a null string, so with no JSON the display fields keep their
		// earlier values or defaults.
		memInfoResponse = gson.fromJson(userinfoJson, MemInfoResponse.class);
		if(memInfoResponse!=null){
			// When AvatarUrl is null, memAdapter keeps whatever it held before; the check below
			// replaces only null or the bare prefix.
			if(memInfoResponse.AvatarUrl!=null)
				memAdapter = "http://images.example/img/" + memInfoResponse.AvatarUrl;
			// no avatar: fall back to the bundled default image
			if(memAdapter==null||memAdapter.equals("http://images.example/img/"))
				memAdapter = "drawable://2130839157";
			memName = memInfoResponse.MemName;
			memCredit = String.valueOf(memInfoResponse.MemCredit);
			creditLevel = memInfoResponse.CreditLevel;
			bakingCount = memInfoResponse.BakingNum;
			favorCount = memInfoResponse.FavorNum;
		}
		// The store is created once and reused, but the unread count is read again on every parse,
		// so each fetch refreshes the message count.
		pushHelper = pushHelper==null?new PushHelper(mActivity):pushHelper;
		messageCount = pushHelper.getUnreadCount();
	}
	private void initView(){
		// Views are found through the host activity, which works because onActivityCreated runs
		// after onCreateView has attached this layout.
		userAdapterImageView = (ImageView) mActivity.findViewById(R.id.useradapter_imageview);
		settingImageButton = (ImageButton) mActivity.findViewById(R.id.setting_imagebutton);
		usernameTextView = (TextView) mActivity.findViewById(R.id.username_textview);
		userscoreTextView = (TextView) mActivity.findViewById(R.id.userscore_textview);
		myshareTextView = (TextView) mActivity.findViewById(R.id.myshare_textview);
		mycolleTextView = (TextView) mActivity.findViewById(R.id.mycolle_textview);
		mymessageTextView = (TextView) mActivity.findViewById(R.id.mymessage_textview);
		myshareLayout = (LinearLayout) mActivity.findViewById(R.id.myshare_layout);
		mycolleLayout = (LinearLayout) mActivity.findViewById(R.id.mycolle_layout);
		mymessageLayout = (LinearLayout) mActivity.findViewById(R.id.mymessage_layout);
		newbakingTextView = (TextView) mActivity.findViewById(R.id.newbaking_textview);
		
		// Fills the views before the click listeners are attached.
		setData();
		
		settingImageButton.setOnClickListener(this);
		myshareLayout.setOnClickListener(this);
		mycolleLayout.setOnClickListener(this);
		mymessageLayout.setOnClickListener(this);
		newbakingTextView.setOnClickListener(this);
	}
	private void setData(){
		imageLoader.displayImage(memAdapter, userAdapterImageView, Common.roundOptions,null);	
		usernameTextView.setText(memName);
		// With creditLevel "A" and memCredit "120" this gives "A 积分120"; a null level shows as
		// "null".
		userscoreTextView.setText(new StringBuilder(String.valueOf(creditLevel)).append(" 积分").append(memCredit).toString());
		// Each label gets its count in parentheses, e.g. the share label followed by "(3)".
		myshareTextView.setText(new StringBuilder(getResources().getString(R.string.myshare)).append("(").append(bakingCount).append(")").toString());
		mycolleTextView.setText(new StringBuilder(getResources().getString(R.string.mycolle)).append("(").append(favorCount).append(")").toString());
		mymessageTextView.setText(new StringBuilder(getResources().getString(R.string.mymessage)).append("(").append(messageCount).append(")").toString());
	}

	private void getUserinfo() {
		AccountIdentify accountIdentify = AccountIdentify.getInstance();
		// The casts unbox, so AccountIdentify must hold Integer values for memid and memtype.
		int memid = (Integer)accountIdentify.getUserInfo("memid");
		int memtype = (Integer)accountIdentify.getUserInfo("memtype");
		// Request code 0 is what both callbacks test for.
		MemAsyncHttpClient.getMemInfo(this,0,memid,memtype);
	}
	@Override
	public Activity getContextActivity() {
		return getActivity();
	}
	@Override
	public void afterPostSuccess(int requestCode, int resultCode,
			JSONObject response) {
		if(requestCode==0){
			try{
				// The member record is the string under "MemInfo"; if it is missing, the exception
				// is printed and the views are left as they were.
				userinfoJson = response.getString("MemInfo");
				initVariable();
				setData();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	@Override
	public void afterPostFailure(int requestCode, int resultCode,
			JSONObject response) {
		// Only a member-info failure carrying result code 200 leads to the sign-out below; any
		// other failure leaves the screen unchanged.
		if(requestCode==0&&resultCode==200){
			try{
				MemInfoHelper memVerifDatabaseHelper = new MemInfoHelper(mActivity,"verification");
				AccountIdentify ai = AccountIdentify.getInstance();
				// Stored verification rows and in-memory user info are both cleared before the
				// anonymous screen starts.
				memVerifDatabaseHelper.deleteMemVerifAll();
				ai.clearUserInfo();
				
				Intent intent = new Intent();
				intent.setClass(mActivity,MainAnomyActivity.class);
				// NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot
				// return to the member screens.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mActivity.startActivity(intent);
				mActivity.finish();
			}catch(Exception e){}
		}
	}
}
