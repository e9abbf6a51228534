/*
 * Shows a screen of share buttons. On a tap it builds a share content object for the chosen
 * platform, filled with fixed text, a title, a target link and the launcher icon, and hands it to
 * UMShare along with a progress dialog. Each click first creates a new UMShare bound to this
 * activity and shows the dialog, so the dialog already exists when any share call receives it. The
 * QQ button goes through postShare, while the other UMShare buttons use directShare. The last
 * button bypasses UMShare and opens the system chooser with a plain-text intent.
 */
package com.miritra.ehongbei;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miritra.MiritraSDK;
import com.miritra.UMShare;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareBakingActivity extends Activity implements View.OnClickListener  {
	
	/**
	 * Replaced by a new instance on every click, so it only refers to the helper for the latest
	 * share request.
	 */
	private UMShare myUmshare;
	private Context mContext;
	/**
	 * Shown at the start of every click and passed into the UMShare call with the content; only
	 * the chooser branch dismisses it in this class.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		setContentView(R.layout.sharebaking);
		super.onCreate( savedInstanceState);
		MiritraSDK.beforeActivity(this);
		
		mContext = this;
		// All six buttons share this activity as their listener, and onClick tells them apart by
		// view id.
		findViewById(R.id.qq).setOnClickListener(this);
		findViewById(R.id.qzone).setOnClickListener(this);
		findViewById(R.id.weixin).setOnClickListener(this);
		findViewById(R.id.weixin_circle).setOnClickListener(this);
		findViewById(R.id.sina).setOnClickListener(this);
		findViewById(R.id.shareother).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		myUmshare = new UMShare(ShareBakingActivity.this);
		// The same fixed id is passed to every UMShare call, whichever button was pressed.
		final String bakingId = "1";
		// The dialog is indeterminate (false) and cancelable (true); the cancel listener only
		// shows a toast and calls nothing on myUmshare.
		progressDialog = ProgressDialog.show(ShareBakingActivity.this, "请稍等...",
				"获取数据中...", false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Toast.makeText(mContext, "停止分享", Toast.LENGTH_LONG).show();
					}
				});;
		
			switch (viewId) {
				case R.id.weixin:
				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.setShareContent("来自友盟社会化组件（SDK）让移动应用快速整合社交分享功能，微信");
				weixinContent.setTitle("友盟社会化分享组件-微信");
				weixinContent.setTargetUrl("http://www.baidu.com.cn");
				weixinContent.setShareImage(new UMImage(mContext,R.drawable.ic_launcher));
				myUmshare.directShare(weixinContent, SHARE_MEDIA.WEIXIN, bakingId,progressDialog);
				break;
				
				
				
				
				case R.id.weixin_circle:
				CircleShareContent circleMedia = new CircleShareContent();
				circleMedia.setShareContent("来自友盟社会化组件（SDK）让移动应用快速整合社交分享功能，朋友圈");
				circleMedia.setTitle("友盟社会化分享组件-朋友圈");
				circleMedia.setShareImage(new UMImage(mContext, R.drawable.ic_launcher));
				circleMedia.setTargetUrl("你的URL链接");
				myUmshare.directShare(circleMedia, SHARE_MEDIA.WEIXIN_CIRCLE, bakingId,progressDialog);
				break;
			case R.id.sina:
				SinaShareContent sinaMedia = new SinaShareContent();
				sinaMedia.setShareContent("来自友盟社会化组件（SDK）让移动应用快速整合社交分享功能，朋友圈");
				sinaMedia.setTitle("友盟社会化分享组件-朋友圈");
				sinaMedia.setShareImage(new UMImage(mContext, R.drawable.ic_launcher));
				sinaMedia.setTargetUrl("http://www.baidu.com.cn");
				myUmshare.directShare(sinaMedia, SHARE_MEDIA.SINA, bakingId,progressDialog);
				break;
			case R.id.qq:
				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.setShareContent("来自友盟社会化组件（SDK）让移动应用快速整合社交分享功能 -- QQ");
				qqShareContent.setTitle("hello, title");
				qqShareContent.setShareImage(new UMImage(mContext, R.drawable.ic_launcher));
				qqShareContent.setTargetUrl("http://www.baidu.com.cn");
				// QQ is the only branch that uses postShare; every other UMShare branch here calls
				// directShare.
				myUmshare.postShare(qqShareContent, SHARE_MEDIA.QQ, bakingId,progressDialog);
				break;
			case R.id.qzone:
				QZoneShareContent qzone = new QZoneShareContent();
				qzone.setShareContent("来自社会化组件（SDK）让移动应用快速整合社交分享功能 -- QZone");
				qzone.setTargetUrl("http://www.baidu.com.cn");
				qzone.setTitle("QZone title");
				qzone.setShareImage(new UMImage(mContext, R.drawable.ic_launcher));
				myUmshare.directShare(qzone, SHARE_MEDIA.QZONE, bakingId,progressDialog);
				break;
			// This path uses the Android system chooser instead of UMShare, so none of the share
			// content objects apply and nothing else closes the progress dialog.
			case R.id.shareother:
				progressDialog.dismiss();
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "分享的内容");
				// The new-task flag is set on the inner send intent; the chooser that wraps it is
				// started from this activity.
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// The chooser title is read from a string resource rather than a literal.
				String title = getResources().getString(R.string.shareother);
				Intent chooser = Intent.createChooser(sendIntent, title);
				startActivity(chooser);
				break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = this.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			;
		}else{
			orientation = this.getResources().getConfiguration().orientation;
		}
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // Uses the same page name as onPause, so MobclickAgent can pair the start and end events
	    // for this screen.
	    MobclickAgent.onPageStart("ShareBakingActivity"); 
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("ShareBakingActivity");
	    MobclickAgent.onPause(this);
	}

}
