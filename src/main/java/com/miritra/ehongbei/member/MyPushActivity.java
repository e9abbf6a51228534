/*
 * Lists saved push messages from PushHelper in a ListView through PushAdapter. onCreate runs
 * initVariable before initView because setData queries the helper built there. Tapping a row marks
 * that message read by its row id. If the message has a non-empty custom string, the tap then
 * starts MainAnomyActivity with that string added to the intent by MiritraUmengPushHandler.
 */
package com.miritra.ehongbei.member;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miritra.MiritraSDK;
import com.miritra.MiritraUmengPushHandler;
import com.miritra.ehongbei.MainAnomyActivity;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.PushHelper;
import com.umeng.analytics.MobclickAgent;

public class MyPushActivity extends FragmentActivity {	
	private Context mContext;
    private ListView myMessage;
	private PushHelper pushHelper;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymessage);
		MiritraSDK.beforeActivity(this);
		initBundle();
		initVariable();
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyPushActivity"); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyPushActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		pushHelper.close();
	}
	
	private void initBundle(){

	}
	
	private void initVariable() {
		// Must exist before initView runs, since setData queries it at once.
		pushHelper = new PushHelper(this);
		mContext = this;
	}

	private void initView(){
		myMessage = (ListView)findViewById(R.id.listview_messsage);
		setData();
	}
	
	private void setData(){
        // The adapter takes this cursor, and a CursorAdapter reports each row's _id as the item
        // id, which is the id the click listener passes to read and getCustomWithId.
        Cursor pushCursor = pushHelper.getPushMessage();
        PushAdapter messageAdapter = new PushAdapter(this, pushCursor);
        myMessage.setAdapter(messageAdapter);
		myMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Marking read comes first, so a tapped message is marked read even when it has no
				// custom data to open.
				pushHelper.read(id);
				String custom = pushHelper.getCustomWithId(id);
				Log.v("HONGBEIDASHI", "custom:"+custom);
				// A null or empty custom string ends the tap here and the user stays on the list.
				if(null != custom && !custom.isEmpty()){
					Intent intent = new Intent();
					intent.setClass(mContext, MainAnomyActivity.class);
					// The intent returned by addCustomToIntent replaces the local one, so only
					// that returned intent is started.
					intent = MiritraUmengPushHandler.addCustomToIntent(mContext, intent, custom);
					startActivity(intent);
				}
			}
		});
	}
	
	
	/**
	 * Public with a View parameter so the layout can bind it as a click handler that closes the
	 * screen.
	 */
	public void view_back(View v){
		finish();
	}

}
