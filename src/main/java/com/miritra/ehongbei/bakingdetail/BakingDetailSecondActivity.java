/*
 * Shows one baking post's detail page. The post ID comes from the intent extras, or from a push
 * payload's JSON when the extras have none. A background fetch then fills in the title, cover
 * image, author avatar, name and level image, checks whether the current user has already
 * favorited the post, and attaches the detail fragment with the ID and author data. Taps on
 * rating, share and favor send signed-out users to the login screen first. Fields such as
 * bakingID, isFavor, newFavor and MemCredit are shared by the fetch callbacks and the click
 * handler, so clicks made before the fetch finishes see their initial values.
 */
package com.miritra.ehongbei.bakingdetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miritra.AccountIdentify;
import com.miritra.Common;
import com.miritra.MemInfo;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.MiritraUmengPushHandler;
import com.miritra.UMShare;
import com.miritra.ehongbei.PersonalMainActivity;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.SysLoginActivity;
import com.miritra.ehongbei.adapter.CommentAdapter;
import com.miritra.ehongbei.customWidget.AutoChangeSizeTextView;
import com.miritra.ehongbei.customWidget.CircularImage;
import com.miritra.ehongbei.database.MemInfoHelper;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BakingDetailSecondActivity extends FragmentActivity implements
		View.OnClickListener {

	public static final String BAKINGDETAILINFO = "BakingDetail_info";
	private Bundle bakingInfo;
	private Bundle postBundle;
	private Dialog dialog;// 用于显示分享dialog
	/**
	 * Passed to the detail fragment under the key "Marks". Nothing in this activity reassigns it,
	 * so the fragment always gets this initial value.
	 */
	private String Marks = "";

	private ImageView share;
	private ImageView rating;
	private ImageView collect;
	private ImageView collect_cancel;
	private ImageView img_lv;
	private ImageView img_isFavor;; // 显示已沉淀标记
	private TextView txtUsrName; // 显示用户名
	protected ImageLoader imageLoader = ImageLoader.getInstance(); // 用于异步加载图片
	/**
	 * The favor flag as "1" or "0". It is set from the detail response, overwritten when
	 * checkFavor finds a match, and replaced by the server's value after each favor post.
	 */
	private String isFavor = "0"; // 是否已沉淀过
	/**
	 * The value sent with the favor post. onClick sets it to the opposite of isFavor when isFavor
	 * is "1" or "0", and otherwise keeps its previous value. checkFavor also sets it from the
	 * favor list.
	 */
	private String newFavor = "0"; // 是否点击沉淀
	/**
	 * The author's credit as text. It is parsed with Integer.valueOf for the level image and the
	 * profile extras, so it must hold digits; for example "120" becomes 120.
	 */
	private String MemCredit; // 用户分数

	private String avatarURL; // 头像图片ＵＲⅬ
	private String frontImgUrl; // 固定内容页面的封面照片的ＵＲＬ
	private String bakingTitle; // baking名字
	private String bakingID; // baking编号
	private String usrName; // 烘焙作者名字
	private String MemId; // 烘焙作者的memeid
	private AutoChangeSizeTextView txtTitle; // 显示标题

	/**
	 * Replaced as a whole by the result of the background fetch and read only in that task's
	 * onPostExecute.
	 */
	private Map<String, Object> bakingDetail = new HashMap<String, Object>(); // 存储服务器端加载的baking详细信息

	private CommentAdapter adapter;
	private BakingDetailFragment bakingDetailFragment;

	@SuppressWarnings("unchecked")
	private List<JSONObject> commentData;
	/**
	 * Filled on a background thread by getFavorList and read on the main thread by checkFavor,
	 * which runs only after the fetch returns.
	 */
	@SuppressWarnings("unchecked")
	private List<JSONObject> favorList;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MiritraSDK.beforeActivity(this);
		
		setContentView(R.layout.ac_baking_detail_new);

		// Must run before InitData, because the fetch it starts writes into the views looked up
		// here.
		initView(); // 视图初始加载

		InitData(); // 非视图的数据初始化
	}

	@Override
	public void onResume() {
		// The page name matches the one in onPause, so the analytics library can pair the start
		// and end of each visit.
		MobclickAgent.onPageStart("BakingDetailSecondActivity");
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("BakingDetailSecondActivity");
		MobclickAgent.onPause(this);
		super.onPause();
	}

	// 响应返回按键
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	// 响应页面上返回按键
	public void OnBack(View v) {
		finish();
	}

	// 先初始化不需要从服务器端拉去数据即可初始化的视图
	private void initView() {
		txtTitle = (AutoChangeSizeTextView) findViewById(R.id.bakingTitle);
		txtUsrName = (TextView) findViewById(R.id.txt_username);

		// Created here so that it exists before any share tap or onActivityResult uses it; the
		// field itself is declared further down with the share code.
		myUmshare = new UMShare(this);

		share = (ImageView) findViewById(R.id.img_fenxiang);
		collect = (ImageView) findViewById(R.id.img_shoucang);
		collect_cancel=(ImageView)findViewById(R.id.img_shoucang_cancel);
		rating = (ImageView) findViewById(R.id.img_pingfen);
		img_lv = (ImageView) findViewById(R.id.imageview_userlevel);
		img_isFavor = (ImageView) findViewById(R.id.baking_shoucang);
		
		// A tap on the avatar border opens the author's profile. collect_cancel is looked up but
		// gets no listener here.
		View avatarBorder = (View)findViewById(R.id.avator_border);

		collect.setOnClickListener(this);
		share.setOnClickListener(this);
		rating.setOnClickListener(this);
		avatarBorder.setOnClickListener(this);
	}

	@SuppressLint("ResourceAsColor")
	// 非界面（视图）的参数初始化
	public void InitData() {
			// Any exception while resolving the ID, such as missing extras or a push payload
			// without a "BakingID" key, is caught and ignored. In that case GetBakingInfo never
			// runs and the page keeps its layout defaults.
			try {
				bakingInfo = getIntent().getExtras();
				bakingID = bakingInfo.getString("BakingID");
				if(bakingID == null) { // 看是否来源友盟推送
					// Push path: the string stored under PUSHJSON is parsed as a JSON object, and
					// its "BakingID" field becomes the post ID.
					String json = getIntent().getStringExtra(MiritraUmengPushHandler.PUSHJSON);
						bakingID = new JSONObject(json).getString("BakingID");	
				}
			GetBakingInfo();
		} catch (Exception e) {

		}

	}

	/**
	 * The first call creates and adds the fragment with its arguments. Later calls only hide and
	 * show the same instance, so the arguments are never refreshed. After a restore the instance
	 * that the framework re-created is taken instead of adding a second one.
	 */
	private void setFragment() {
		FragmentManager fManager = getSupportFragmentManager();
		if (bakingDetailFragment == null) {
			// Looks up the container first, so a fragment the framework re-created on restore is
			// reused instead of a second copy being added.
			bakingDetailFragment = (BakingDetailFragment) fManager.findFragmentById(R.id.detail_fragment);
		}
		FragmentTransaction fTransaction = fManager.beginTransaction();
		// The hide and the later show sit in the same transaction, and the show comes last, so an
		// existing fragment ends up visible.
		hideFragments(fTransaction);
		if (bakingDetailFragment == null) {
			//初始化详情界面fragment
			bakingDetailFragment = BakingDetailFragment.newInstance();
			//传递baking的id等参数
			Bundle mbundle = new Bundle();
			// MemId and usrName are read here, so this method must run after GetBakingInfo has
			// assigned them, which its onPostExecute ensures.
			mbundle.putString("BakingID",this.bakingID);
			mbundle.putString("Marks", this.Marks);
			mbundle.putString("AtMemID", this.MemId);
			mbundle.putString("AtMemName", this.usrName);
			bakingDetailFragment.setArguments(mbundle);
			//在fragment的布局中添加详情界面界面fragment
			fTransaction.add(R.id.detail_fragment,
					bakingDetailFragment);
		} else {
			fTransaction.show(bakingDetailFragment);
		}
		fTransaction.commit();
	}

	private void hideFragments(
			FragmentTransaction transaction) {
		if (bakingDetailFragment != null) {
			transaction.hide(bakingDetailFragment);
		}
	}

	// 更新封面照片
	public void InitFrontImg(String frontImgUrl) {
		ImageView frontImg = (ImageView) findViewById(R.id.baking_FrontImg);
		// 不含图片服务器前缀时拼接前缀
		final String url = !frontImgUrl.contains("http://app.example/img/")
				? "http://app.example/img/" + frontImgUrl : frontImgUrl;
		// The spinner is shown when loading starts and hidden on both failure and completion, so
		// it never stays up after a failed load.
		final ProgressBar spinner = (ProgressBar) findViewById(R.id.baking_FrontImgloading);
		imageLoader.displayImage(url, frontImg, Common.options,
				new SimpleImageLoadingListener() {
			//加载图片时显示进度条
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						spinner.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
					}
				});
	}

	// 加载头像
	public void InitAvatarImg(String avatarURL) {
		ImageView imgAvatar = (ImageView) findViewById(R.id.img_avatar);
		// A null or empty URL shows the default drawable and starts no network load.
		if(null == avatarURL || 0 == avatarURL.length()){
			imgAvatar.setImageResource(R.drawable.useradapter_default);
		} else {
			// 判断URL是否需要拼接前缀
			final String avatar_uri = !MiritraSDK.judgeURL(avatarURL)
					? "http://app.example/img/" + avatarURL : avatarURL;
			imageLoader.displayImage(avatar_uri, imgAvatar, Common.options,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							CircularImage imgOwner = (CircularImage) findViewById(R.id.img_owner);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
													FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri, View view,
													  Bitmap loadedImage) {
						}
					});
		}
	}

	// 获取baking详细信息(标题，封面，作者...)
	public void GetBakingInfo() {
		// The network call runs in doInBackground. All field assignments and view updates happen
		// in onPostExecute on the main thread. The fields are assigned first because
		// InitAvatarImg, loadLevelImg and setFragment read values set just above them. Each value
		// is cast to String, so the map must hold strings under these keys.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				bakingDetail = BakingAsyncHttpClient.GetBakingInfo(bakingID);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				isFavor = (String) bakingDetail.get("isFavor");
				MemCredit=(String)bakingDetail.get("MemCredit");
				bakingTitle = (String) bakingDetail.get("Title");
				frontImgUrl = (String) bakingDetail.get("ProductImage");
				avatarURL = (String) bakingDetail.get("AvatarURL");
				usrName = (String) bakingDetail.get("MemName");
				MemId=(String)bakingDetail.get("MemID");

				txtTitle.setText(bakingTitle);
				
				InitFrontImg(frontImgUrl);

				InitAvatarImg(avatarURL);

				txtUsrName.setText(usrName);
				
				loadLevelImg();
				
				// Starts a second background task. Its checkFavor may finish after setFragment has
				// already attached the fragment.
				getFavorList();
				
				setFragment();
			}
		}.execute();
	}
					
	@Override
	public void onClick(View v) {
		
		// The blocks below are separate ifs rather than else-ifs; each view has a distinct ID, so
		// only one of them matches.
		if (v.getId() == R.id.img_pingfen) {
			// A signed-out user is sent to the login screen with Type "0", and the action is not
			// carried out. The share and favor branches repeat this step.
			if (!AccountIdentify.isLogin()) {
				Intent i = new Intent(this, SysLoginActivity.class);
				Bundle b = new Bundle();
				b.putString("Type", "0");
				i.putExtras(b);
				startActivity(i);
			} else {//跳转至评分界面
				Intent i=new Intent(this,BakingRatingActivity.class);
				Bundle bs = new Bundle();
				bs.putString("ProductImage", frontImgUrl);
				bs.putString("BakingID", bakingID);
				i.putExtras(bs);
				startActivity(i);
				// The toast appears right after the rating screen is started.
				Toast.makeText(BakingDetailSecondActivity.this, "评分", Toast.LENGTH_SHORT).show();
			}
		}
		if (v.getId() == R.id.img_fenxiang) {
			if (!AccountIdentify.isLogin()) {
				Intent i = new Intent(this, SysLoginActivity.class);
				Bundle b = new Bundle();
				b.putString("Type", "0");
				i.putExtras(b);
				startActivity(i);
			} else {
				LayoutInflater inflaterDl = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflaterDl.inflate(R.layout.share_popup, null);
				// Every item in the popup, including cancel, goes through initShare, which chooses
				// the action by the tapped view's ID.
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						initShare(v);
					}
				};
				layout.findViewById(R.id.qq).setOnClickListener(listener);
				layout.findViewById(R.id.qzone).setOnClickListener(listener);
				layout.findViewById(R.id.weixin).setOnClickListener(listener);
				layout.findViewById(R.id.weixin_circle).setOnClickListener(
						listener);
				layout.findViewById(R.id.sina).setOnClickListener(listener);
				layout.findViewById(R.id.shareother).setOnClickListener(
						listener);
				layout.findViewById(R.id.cancel_share).setOnClickListener(
						listener);

				// Kept in a field so that the cancel item handled in initShare can dismiss it.
				dialog = new Dialog(this);
				dialog.setContentView(layout);
				dialog.setTitle("分享媒体选择");
				Window dialogWindow = dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.alpha = 0.8f; // 透明度
				dialogWindow.setAttributes(lp);
				dialogWindow.setGravity(Gravity.BOTTOM);
				dialog.show();
				// Called with the share icon itself, whose ID matches no case in initShare. It
				// therefore reaches the default branch and starts no share.
				initShare(v);
			}

		}
		if (v.getId() == R.id.img_shoucang) {
			if (!AccountIdentify.isLogin()) {
				Intent i = new Intent(this, SysLoginActivity.class);
				Bundle b = new Bundle();
				b.putString("Type", "0");
				i.putExtras(b);
				startActivity(i);
			} else {
				RequestParams params = new RequestParams();
				params.add("Type", "0");
				params.add("OutID", bakingID);

				// Sends the opposite of the current flag: "1" sends "0", and "0" sends "1".
				if ("1".equals(isFavor)) {
					newFavor = "0";
				} else if ("0".equals(isFavor)) {
					newFavor = "1";
				}

				BakingAsyncHttpClient.setFavorPost(new MiritraAsyncHttpClient.HttpPostUIupdate() {

					@Override
					public Activity getContextActivity() {
						return BakingDetailSecondActivity.this;
					}

					@Override
					public void afterPostSuccess(int requestCode,
							int resultCode, JSONObject response) {
						try {
							// The server's flag replaces the local one. If the response has no
							// "isFavor", the old value stays, but the marker below is still
							// toggled.
							isFavor = response.getString("isFavor");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The marker is flipped rather than set from isFavor, so it stays correct
						// only if it matched the state before the tap.
						if (img_isFavor.getVisibility() == View.INVISIBLE) {
							img_isFavor.setVisibility(View.VISIBLE);
						} else {
							img_isFavor.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void afterPostFailure(int requestCode,
							int resultCode, JSONObject response) {
						Toast.makeText(BakingDetailSecondActivity.this.getApplicationContext(), "操作失败",
								Toast.LENGTH_SHORT).show();
					}

				}, 0, params, newFavor);

			}
		}

		if (v.getId() ==  R.id.avator_border) {
			Intent intent = new Intent(BakingDetailSecondActivity.this, PersonalMainActivity.class);// 进入作者个人主页
			Bundle bundle = new Bundle();
			bundle.putString("AvatarURL", avatarURL);
			bundle.putString("MemName", usrName);
			bundle.putString("MemID", MemId);
			// MemCredit must already be numeric text here. Before the detail fetch has set it,
			// Integer.valueOf cannot parse it.
			bundle.putInt("MemCredit", Integer.valueOf(MemCredit));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	// 分享代码------------------------------------------------------------------------------------------
	// ---------------------------设为类变量
	private UMShare myUmshare;

	@SuppressWarnings("deprecation")
	private void initShare(View v) {

		int ItemId = v.getId();
		// Built by plain concatenation. For bakingID "42" the query becomes id=42&sys=Android.
		String targetUrl = "http://app.example/serv/AppPage/sharePage?id=" + bakingID + "&sys=Android";
		// Cancelable, and shows a toast when cancelled. It is passed to the UMShare call of
		// whichever share case runs; the shareother, cancel and default cases never use it.
		ProgressDialog proDialog = new ProgressDialog(BakingDetailSecondActivity.this);
		proDialog.setTitle("请稍等...");
		proDialog.setMessage("获取数据中...");
		proDialog.setCancelable(true);
		proDialog.setIndeterminate(false);
		proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				Toast.makeText(BakingDetailSecondActivity.this, "停止分享", Toast.LENGTH_LONG).show();
			}
		});
		switch (ItemId) {
		// Each share case fills in text, title, the app icon and the target URL for one platform.
		// The QQ case instead puts the URL in the text and sends it through postShare rather than
		// directShare.
		case R.id.weixin_circle:
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setShareContent(bakingTitle);
			circleMedia.setTitle("我在e烘焙看到这个超级棒,小伙伴们快来一起看一下吧~");
			circleMedia.setShareImage(new UMImage(this,R.drawable.icon));
			circleMedia.setTargetUrl(targetUrl);
			myUmshare.directShare(circleMedia, SHARE_MEDIA.WEIXIN_CIRCLE, bakingID,
					proDialog);
			break;

		case R.id.weixin:
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent
					.setShareContent("我在e烘焙看到这个超级棒,小伙伴们快来一起看一下吧~");
			weixinContent.setTitle("分享至微信好友");
			weixinContent.setTargetUrl(targetUrl);
			weixinContent.setShareImage(new UMImage(this,R.drawable.icon));
			myUmshare.directShare(weixinContent, SHARE_MEDIA.WEIXIN, bakingID, proDialog);

			break;
		case R.id.qq:
			QQShareContent qqShareContent = new QQShareContent();
			qqShareContent.setShareContent(targetUrl);
			qqShareContent.setTitle("我在e烘焙看到这个超级棒,小伙伴们快来一起看一下吧~");
			qqShareContent.setShareImage(new UMImage(this,R.drawable.icon));
			myUmshare.postShare(qqShareContent, SHARE_MEDIA.QQ, bakingID, proDialog);
			break;
		case R.id.qzone:
			QZoneShareContent qzone = new QZoneShareContent();
			qzone.setShareContent("我在e烘焙看到这个超级棒,小伙伴们快来一起看一下吧~");
			qzone.setTargetUrl(targetUrl);
			qzone.setTitle("分享至QQ空间");
			qzone.setShareImage(new UMImage(this,R.drawable.icon));
			myUmshare.directShare(qzone, SHARE_MEDIA.QZONE, bakingID, proDialog);
			break;
		case R.id.sina:
			SinaShareContent sinaMedia = new SinaShareContent();
			sinaMedia.setShareContent("我在e烘焙看到这个超级棒,小伙伴们快来一起看一下吧~");
			sinaMedia.setTitle("分享至新浪微博");
			sinaMedia.setShareImage(new UMImage(this,R.drawable.icon));
			sinaMedia.setTargetUrl(targetUrl);
			myUmshare.directShare(sinaMedia, SHARE_MEDIA.SINA, bakingID, proDialog);
			break;
		case R.id.shareother:
			// Hands a plain-text message holding the link to the system chooser, which lets any
			// app that can send text handle it.
			Intent textIntent = new Intent(Intent.ACTION_SEND);
			textIntent.setType("text/plain");
			textIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			textIntent
					.putExtra(Intent.EXTRA_TEXT,
							"我在e烘焙看到这个超级棒,小伙伴们快来一起看一下吧~链接地址:"
									+ targetUrl);
			// Starts the target in a new task, as the flag requires.
			textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String shareOther = getResources().getString(R.string.shareother);
			Intent shareIntent = Intent.createChooser(textIntent, shareOther);
			startActivity(shareIntent);
			break;
		case R.id.cancel_share:
			dialog.dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * Share-login results come back through this activity. The requestCode picks the matching SSO
	 * handler, and a null handler means the result is not a share login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 根据requestCode获取对应的SsoHandler
		UMSsoHandler ssoHandler = myUmshare.getController().getConfig()
				.getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

	}

	// 根据用户等级分数获得用户等级图片
	private String getLevelImgUri(Integer amount){
			// The helper is closed as soon as the rank rules are read, before the lookup uses
			// them.
			MemInfoHelper mHelper = new MemInfoHelper(BakingDetailSecondActivity.this, "memrankrule");
			List<Map<String, String>> rankRuleList = mHelper.getMemRankRule();
			mHelper.close();
			String levelStr = (String) MemInfo.getMemRankMap(rankRuleList, amount).get("code");
			return "assets://user_level_img/"+levelStr+".png";
	}
	
	//加载用户等级图片
	private void loadLevelImg(){
		// MemCredit must be set before this call; GetBakingInfo assigns it before calling here.
		imageLoader.displayImage(getLevelImgUri(Integer.valueOf(MemCredit)), img_lv,
				Common.options, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}
				});
	}
	
	//获取用户已沉淀的烘焙列表
	private void getFavorList() {
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// The member ID is concatenated with an empty string, so a null ID is sent as the
				// text "null".
				favorList = BakingAsyncHttpClient.GetFavor(BakingDetailSecondActivity.this,
						AccountIdentify.getInstance().getUserInfo("memid")+"",0);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				checkFavor();
			}
		}.execute();
	}
	
	//查看当前烘焙是否已被用户沉淀
	private void checkFavor() {
		// A linear scan that compares each entry's "BakingID" with this post's ID. Entries without
		// that key are logged and skipped.
		for (JSONObject favor : favorList) {
			try {
				if (favor.getString("BakingID").equals(bakingID)) {
					// A match marks the post as favorited, shows the marker, and sets the next
					// toggle to send "0".
					isFavor = "1";
					img_isFavor.setVisibility(View.VISIBLE);
					newFavor = "0";
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With no match, the next toggle sends "1" and the marker is hidden. isFavor keeps
		// whatever value the detail fetch gave it.
		newFavor = "1";
		img_isFavor.setVisibility(View.INVISIBLE);
	}
}
