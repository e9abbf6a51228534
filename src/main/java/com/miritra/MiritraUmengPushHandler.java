/*
 * Handles UMENG push events: storing incoming custom-action pushes, routing feedback messages, and
 * opening screens when a notification is clicked. addCustomToIntent turns a push's custom JSON
 * into a target activity plus a PUSHJSON extra. Database writes and read-marking are posted to the
 * main looper and touch only pushes whose after_open is "go_custom". Stored rows are keyed by the
 * member id in AccountIdentify.
 */
package com.miritra;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.miritra.ehongbei.CONFIG;
import com.miritra.ehongbei.MainAnomyActivity;
import com.miritra.ehongbei.PrivateChatActivity;
import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.miritra.ehongbei.bakingdetail.CommentActivity;
import com.miritra.ehongbei.database.PushHelper;
import com.miritra.ehongbei.networkResponseJson.PushCustom;
import com.umeng.fb.push.FBMessage;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class MiritraUmengPushHandler {
	
	public static String PUSHJSON = "pushjson";
	/**
	 * Type "1" opens BakingDetailSecondActivity, "2" and "3" both open CommentActivity, and "4"
	 * opens PrivateChatActivity. The BundleJson part is serialized again under PUSHJSON. Any other
	 * type, and null or empty custom text, returns the intent unchanged. A parse failure is logged
	 * and the intent is returned as it stood.
	 */
	public static Intent addCustomToIntent(Context context, Intent intent, String custom){
		
		Class<?> intentClass = null;
		if((custom != null)&&(!custom.isEmpty())){
			
			try{
				Gson gson = new Gson();
				PushCustom pushBundle = gson.fromJson(custom,PushCustom.class);
				switch (pushBundle.Type) {
				case "1":
					intentClass = BakingDetailSecondActivity.class;
					break;
				case "2":
					intentClass = CommentActivity.class;
					break;
				case "3":
					intentClass = CommentActivity.class;
					break;
				case "4":
					intentClass = PrivateChatActivity.class;
					break;
				default:
					return intent;
				}
				
				intent.setClass(context, intentClass);
				PushCustom.BundleJson bundleJson = pushBundle.BundleJson;
				
				intent.putExtra(PUSHJSON, gson.toJson(bundleJson));
				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return intent;
	}
	
	
	UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
		@Override
		public void dealWithCustomAction(final Context context, final UMessage msg){
			
			// Posted to the main looper, so marking the push read runs after this method has
			// started the activity.
			new Handler(
					Looper.getMainLooper())
				.post(new Runnable(){

					@Override
					public void run() {
						readPush(context.getApplicationContext(), msg);
					}
				});
			
			// Defaults to MainAnomyActivity, and the custom payload may replace that target.
			// NEW_TASK is set because the context may not be an activity.
			Intent intent = new Intent();
			intent.setClass(context, MainAnomyActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent = addCustomToIntent(context, intent, msg.custom);
			context.startActivity(intent);
			
			
		}
	};

	UmengMessageHandler messageHandler = new UmengMessageHandler(){
		@Override
		public void dealWithCustomMessage(final Context context, final UMessage msg) {
			// FeedbackPush takes feedback messages; only messages it declines go to the default
			// handling.
			if(!FeedbackPush.getInstance(context).dealFBMessage(new FBMessage(msg.custom))){
				super.dealWithCustomMessage(context, msg);
			}
		}
		
		@Override
		public void dealWithNotificationMessage(Context context, UMessage msg){
			if(CONFIG.DEBUG){
				Log.v("HONGBEIDASHI", "notifyMsg:"+msg.getRaw().toString());
			}
			super.dealWithNotificationMessage(context, msg);
		}
		
		
		@Override
		public Notification getNotification(final Context context, final UMessage msg){
			// Saving is posted to the main looper while the default notification is built and
			// returned right away.
			new Handler(
					Looper.getMainLooper())
				.post(new Runnable(){

					@Override
					public void run() {
						saveToDatabase(context.getApplicationContext(), msg);
					}
				});
			
			return super.getNotification(context, msg);
		}
	};
	

	private void saveToDatabase(Context context, UMessage msg){
		if(CONFIG.DEBUG){
			Log.v("HONGBEIDASHI", "msg:"+msg.getRaw().toString());
			Log.v("HONGBEIDASHI", "msg.custom:"+msg.custom);
		}
		
		AccountIdentify accountIdentify = AccountIdentify.getInstance();
		PushHelper pushHelper = new PushHelper(context);
		
		// Other after_open values are neither stored nor read-marked.
		if(MiritraSDK.equalStringIgnoreNull("go_custom", msg.after_open)){
			try{
				// After getInstance this is at least the default 0, so pushes received while
				// logged out are stored under member id 0. A non-Integer id throws on the cast,
				// which is caught and logged.
				Object memid = accountIdentify.getUserInfo(AccountIdentify.MEMID);
				if(memid!=null){
					pushHelper.insert((Integer)memid, msg.msg_id, msg.title
							, msg.text, msg.custom);
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// The helper is closed even when the insert fails.
				pushHelper.close();
			}
		}
	}

	/**
	 * Marks the stored row for this message id as read, and closes the helper afterwards in every
	 * case.
	 */
	private void readPush(Context context, UMessage msg){
		PushHelper pushHelper = new PushHelper(context);
		if(MiritraSDK.equalStringIgnoreNull("go_custom", msg.after_open)){
			try{
				pushHelper.read(msg.msg_id);
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				pushHelper.close();
			}
		}
		
	}
	
}
