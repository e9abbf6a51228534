/*
 * Read-only profile screen showing the avatar, nickname, birthday and region, and for member type
 * 1 an address plus up to three shop and three licence images. Member JSON comes from the
 * launching intent or, when absent, from a member-info request whose success callback parses it,
 * renders it and sets an OK result carrying that JSON back to the caller. The edit button opens
 * MyDataEditActivity with the current JSON, and an OK result from that editor triggers a refetch.
 */
package com.miritra.ehongbei.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.miritra.AccountIdentify;
import com.miritra.Common;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.network.MemAsyncHttpClient;
import com.miritra.ehongbei.networkResponseJson.MemInfoResponse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyDataActivity extends Activity implements View.OnClickListener,MiritraAsyncHttpClient.HttpPostUIupdate {
	/**
	 * Intent key used both for the JSON this screen receives and for the JSON it passes to the
	 * editor.
	 */
	public static final String MEMINFO = "meminfo";
	private Activity mActivity;
	private LinearLayout shopinfoLayout;
	String proName,cityName,zoneName;
	private ImageView useradapterImageView;
	private TextView provinceTextView,cityTextView,zoneTextView;
	private TextView locationEditText,birthdayEditText,nicknameEditText;
	private ImageView ImageView01,ImageView02,ImageView03,ImageView04,ImageView05,ImageView06;
	private Gson gson = new Gson();
	private MemInfoResponse memInfoResponse;
	private String meminfoJson;
	private ImageLoader imageLoader;
	private String memAdapter;
	private Boolean memInfoChangedBoolean = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydata);
		MiritraSDK.beforeActivity(this);
		initBundle();
		imageLoader = imageLoader==null?ImageLoader.getInstance():imageLoader;
		// Without the JSON the screen stays empty until the fetch's afterPostSuccess fills it.
		if(meminfoJson==null)
			getMeminfo();
		else
			initVariable();
		// Views are bound on both paths; initView fills them only if the JSON was already parsed.
		initView();
	}
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onPageStart("MyDataActivity"); //统计页面
		MobclickAgent.onResume(this);  
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyDataActivity"); // （仅有Activity的应用中SDK自动调用，不需要单独写）保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息
		MobclickAgent.onPause(this);
	}
	@Override
	public void onClick(View view) {
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
			// Request 0 is the editor started by switchToEdit.
			switch(requestCode){
			case 0:
				if(resultCode==Activity.RESULT_OK)
					getMeminfo();
				break;
			}
	}


	@Override
	public Activity getContextActivity() {
		return this;
	}
	@Override
	public void afterPostSuccess(int requestCode, int resultCode,
			JSONObject response) {
		// The result intent is set after the try, so it is set even when parsing throws, carrying
		// meminfoJson as it stands; its key matches the home fragment's USERINFO_RESPONSE.
		if(requestCode==0){
			try{
				meminfoJson = response.getString("MemInfo");
				initVariable();
				setData();
			}catch(Exception e){
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.putExtra("userinfo_response", meminfoJson);
			setResult(Activity.RESULT_OK,intent);
		}
	}
	@Override
	public void afterPostFailure(int requestCode, int resultCode,
			JSONObject response) {
	}
	private void initBundle(){
		if(this.getIntent() !=null){
			// getStringExtra yields null when the extra is missing, which sends onCreate down the
			// fetch path.
			meminfoJson = this.getIntent().getStringExtra(MEMINFO);
		}
        mActivity = this;
	}
	private void initVariable(){
		// AvatarUrl is read with no null check on the parse, so meminfoJson must be non-null here.
		memInfoResponse = gson.fromJson(meminfoJson,MemInfoResponse.class);
		if(memInfoResponse.AvatarUrl!=null)
			memAdapter = "http://images.example/img/" + memInfoResponse.AvatarUrl;
		// no avatar: fall back to the bundled default image
		if(memAdapter==null||memAdapter.equals("http://images.example/img/"))
			memAdapter = "drawable://2130839157";
	}
	private void initView(){
        useradapterImageView = (ImageView) findViewById(R.id.useradapter_imageview);
        nicknameEditText = (TextView) findViewById(R.id.nickname);

		birthdayEditText = (TextView) findViewById(R.id.birthday);
		provinceTextView = (TextView) findViewById(R.id.province);
		cityTextView = (TextView) findViewById(R.id.city);
		zoneTextView = (TextView) findViewById(R.id.zone);
		shopinfoLayout = (LinearLayout) findViewById(R.id.shopinfo_layout);
		locationEditText = (TextView) findViewById(R.id.location);
		
		ImageView01 = (ImageView) findViewById(R.id.ImageView01);
		ImageView02 = (ImageView) findViewById(R.id.ImageView02);
		ImageView03 = (ImageView) findViewById(R.id.ImageView03);
		ImageView04 = (ImageView) findViewById(R.id.ImageView04);
		ImageView05 = (ImageView) findViewById(R.id.ImageView05);
		ImageView06 = (ImageView) findViewById(R.id.ImageView06);

		// On the fetch path memInfoResponse is still null at this point, and afterPostSuccess
		// fills the views later.
		if(memInfoResponse!=null)
			setData();
	}
	private void setData(){
		imageLoader.displayImage(memAdapter, useradapterImageView, Common.roundOptions,null);
		nicknameEditText.setText(memInfoResponse.MemName);
		birthdayEditText.setText(memInfoResponse.BirthDay);
		provinceTextView.setText(memInfoResponse.Province);
		cityTextView.setText(memInfoResponse.City);
		zoneTextView.setText(memInfoResponse.District);
		// member type 1 is a shop: show shop and licence images
		if(memInfoResponse.MemType==1){
			shopinfoLayout.setVisibility(View.VISIBLE);
			locationEditText.setText(memInfoResponse.Address);	
			if(memInfoResponse.ShopImg!=null)
			switch(memInfoResponse.ShopImg.length){
			case 3: imageLoader.displayImage("http://images.example/img/" + memInfoResponse.ShopImg[2].ImgUrl, ImageView03, Common.options);
			case 2: imageLoader.displayImage("http://images.example/img/" + memInfoResponse.ShopImg[1].ImgUrl, ImageView02, Common.options);
			case 1: imageLoader.displayImage("http://images.example/img/" + memInfoResponse.ShopImg[0].ImgUrl, ImageView01, Common.options);
			}
			if(memInfoResponse.LiceImg!=null)
			switch(memInfoResponse.LiceImg.length){
			case 3: imageLoader.displayImage("http://images.example/img/" + memInfoResponse.LiceImg[2].ImgUrl, ImageView06, Common.options);
			case 2: imageLoader.displayImage("http://images.example/img/" + memInfoResponse.LiceImg[1].ImgUrl, ImageView05, Common.options);
			case 1: imageLoader.displayImage("http://images.example/img/" + memInfoResponse.LiceImg[0].ImgUrl, ImageView04, Common.options);
			default: break;
			}
		}else{
			// Non-shop members have the shop block removed from the layout.
			shopinfoLayout.setVisibility(View.GONE);
		}
	}

	private void switchToEdit(){
		Intent intent = new Intent();
		// The editor receives the current JSON; on an OK return onActivityResult refetches rather
		// than reading data from the result.
		intent.putExtra(MEMINFO, meminfoJson);
		intent.setClass(MyDataActivity.this,MyDataEditActivity.class);
		startActivityForResult(intent,0);
	}

	private void getMeminfo() {
		AccountIdentify accountIdentify = AccountIdentify.getInstance();
		int memid = (Integer)accountIdentify.getUserInfo("memid");
		int memtype = (Integer)accountIdentify.getUserInfo("memtype");
		MemAsyncHttpClient.getMemInfo(this,0,memid,memtype);
	}
	/**
	 * Closes the screen; any result set earlier by afterPostSuccess goes back to the caller.
	 */
	public void view_back(View view){
		this.finish();
	}
	public void view_edit(View view){
		switchToEdit();
	}
}
