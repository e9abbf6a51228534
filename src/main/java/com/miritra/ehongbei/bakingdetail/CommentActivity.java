/*
 * Shows a paged list of comments for one baking entry and lets a logged-in member add one. Pages
 * of six are fetched by BakingAsyncHttpClient.GetComment on a background thread, keyed by
 * LastCommentID. That key is "0" for a load from the start, otherwise the CommentID of the last
 * item of the previous page. Each page is appended to commentDataAll, the list behind
 * CommentAdapter. Pull-down reloads from the start, and scrolling to the footer loads the next
 * page. A successful post also reloads from the start. initView must run before initData, which
 * reads bundle and listView.
 */
package com.miritra.ehongbei.bakingdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.miritra.AccountIdentify;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.MiritraUmengPushHandler;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.SysLoginActivity;
import com.miritra.ehongbei.adapter.CommentAdapter;
import com.miritra.ehongbei.customWidget.RefreshableView;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.miritra.ehongbei.network.MemAsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends FragmentActivity implements MiritraAsyncHttpClient.HttpPostUIupdate, View.OnClickListener {

	public static final String COMMENT_MEMINFO = "Comment_info";
	
	private ListView listView;
	protected ImageLoader imageLoader;
	private RefreshableView refreshableView;
	private View footView;
	/**
	 * Paging cursor; "0" asks for the first page.
	 */
	private String LastCommentID = "0";
	private Bundle bundle;
	private EditText content;
	private String bakingID,MemName;
	private TextView send;
	private String BakingName,MemId;
	private JSONObject userinfo;	
	private CommentAdapter cAdapter;
	/**
	 * commetData holds only the latest page and supplies the cursor; commentDataAll holds every
	 * row shown. The adapter keeps a reference to commentDataAll, so that list is changed in place
	 * and never reassigned.
	 */
	private List<JSONObject> commentDataAll,commetData;
	
	private static final String UMENG_MOBCLICKAGENT_NAME = "CommentActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_fragment);
		MiritraSDK.beforeActivity(this);
		initView();
		initData();
	}
	
	public void onResume() {
		//umeng 的方法
		MobclickAgent.onPageStart(UMENG_MOBCLICKAGENT_NAME);
		MobclickAgent.onResume(this);
		super.onResume();
	}

	public void onPause() {
		//umeng 的方法
		MobclickAgent.onPageEnd(UMENG_MOBCLICKAGENT_NAME);
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	private void initView() {
		imageLoader = imageLoader == null ? ImageLoader.getInstance() : imageLoader;
		listView = (ListView)findViewById(R.id.commentList);
		refreshableView = (RefreshableView)findViewById(R.id.refreshable_view_comment);
		send = (TextView)findViewById(R.id.comment_send);
		content = (EditText) findViewById(R.id.edit_comment);
		
		send.setOnClickListener(this);
		
		// Added with selectable set to false and hidden at once; it is shown only while the next
		// page loads.
		footView = getLayoutInflater().inflate(R.layout.ac_baking_list_footer, null);  
        listView.addFooterView(footView, null, false);
        footView.setVisibility(View.GONE);
        
        applyScrollListener();
        
        // 获取评论参数
        bundle = this.getIntent().getExtras();
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				onDownPullRefresh();
			}
		}, 88);
        
	}
	
	private void initData() {
		// 获取 BakingID：先取 Bundle，没有则从推送消息中解析
		bakingID = bundle.getString("BakingID");
		// When opened from a push message the extras carry no BakingID, so it is parsed from the
		// push JSON instead. If parsing fails, bakingID stays null and the stack trace is printed.
		if(bakingID==null){
			String json = this.getIntent().getStringExtra(MiritraUmengPushHandler.PUSHJSON);
			try {
				bakingID = new JSONObject(json).getString("BakingID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 初始化list
		commetData = commetData==null ? new ArrayList<JSONObject>():commetData;
		commentDataAll = commentDataAll==null ? new ArrayList<JSONObject>():commentDataAll;
        
        // The adapter must exist before BindDataToList, because its onPostExecute calls
        // cAdapter.notifyDataSetChanged.
        initAdapter();
        getMemInfo();
        BindDataToList(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	//点返回键后回退到上一页面
	public void OnBack(View view) {
		finish();
	}

	private void initAdapter() {
        if (cAdapter == null) {
			cAdapter = new CommentAdapter(this, this.commentDataAll, imageLoader,0);
		}
        listView.setAdapter(cAdapter);
        cAdapter.notifyDataSetChanged();
	}
	
	private void BindDataToList(final boolean refresh) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The cursor is taken from the previous page before commetData is replaced. On a
				// non-refresh load whose previous page ended with CommentID "57", "57" is sent as
				// LastCommentID.
				CountLastCommentID(refresh,commetData);
				commetData = BakingAsyncHttpClient.GetComment(bakingID, LastCommentID, 6);
				System.out.println("++CommentActivity++++++++++commetData: " + commetData.toString());
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// A load from the start that returns rows replaces everything shown. One that
				// returns nothing keeps the old rows, and addAll then adds nothing.
				if (LastCommentID.equals("0")&& commetData.size()>0) {
					commentDataAll.clear();
				}
				commentDataAll.addAll(commetData);
				cAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
	
	private void commentSend() {
		// Without a login, the login screen opens with request code 0. onActivityResult then
		// stores the returned member info, and the member taps send again to post.
		if (!AccountIdentify.isLogin()) {
			Intent intent = new Intent(this, SysLoginActivity.class);
			this.startActivityForResult(intent, 0);
		} else {
			RequestParams params = new RequestParams();
			params.add("BakingID",this.bakingID);
			params.add("AtMemID",bundle.getString("AtMemID"));
			params.add("AtMemName",bundle.getString("AtMemName"));
			params.add("BakingName",bundle.getString("BakingName"));
			// MemName comes from userinfo when it was filled by getMemInfo or by login, otherwise
			// from the MemName field. A JSONException leaves the MemName parameter out.
			if (userinfo!=null) {
				try {
					params.add("MemName", userinfo.getString("MemName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				params.add("MemName",MemName);
			}
			params.add("Content",content.getText().toString());
			
			// On success afterPostSuccess reloads from the start, so the new comment appears.
			BakingAsyncHttpClient.AddComment(this, 0, params);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the login request carries account data, read from the
		// "bundle_account" bundle's "userinfo_response" JSON.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			try {
				String json = data.getBundleExtra("bundle_account")
						.getString("userinfo_response");
				userinfo = new JSONObject(json);
				MemName = userinfo.getString("MemName");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	private void onDownPullRefresh() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// BindDataToList only starts another task and returns, so little time passes here.
				// The sleep keeps the refresh header up for about 2 s: if 300 ms have passed, it
				// sleeps 1700 ms.
				long loadingTime = System.currentTimeMillis();
				BindDataToList(true);
				// 为了避免第一阶段一闪而过的生硬过渡，我们可以设置2秒的缓冲时间来过渡。
				if (System.currentTimeMillis()-loadingTime < 2000L) {
					SystemClock.sleep(loadingTime+2000L-System.currentTimeMillis());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				cAdapter.notifyDataSetChanged();
				refreshableView.finishRefreshing();
			}
		}.execute();
	}
	
	private void onUpPullRefresh() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// false makes the cursor the CommentID of the last item in the latest page, so the
				// next page is requested.
				BindDataToList(false);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				cAdapter.notifyDataSetChanged();
				footView.setVisibility(View.GONE);
			}
		}.execute();
	}
	
	private void applyScrollListener() {
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, true) {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer; a load starts once the scroll has come to rest with
				// the last row visible, so one gesture starts one load.
				if (scrollState == SCROLL_STATE_IDLE
						&& listView.getLastVisiblePosition() == listView.getCount() - 1) {
					footView.setVisibility(View.VISIBLE);
					onUpPullRefresh();
				} else {
					listView.getFirstVisiblePosition();
				}
			}
		});
	}
	
	private void CountLastCommentID(Boolean refresh, List<JSONObject> objList) {
		// A refresh always restarts from "0". Otherwise the last item's CommentID becomes the
		// cursor; on an empty list get(-1) throws, the exception is swallowed, and the previous
		// cursor stays.
		if (refresh) {
			LastCommentID = "0";
		} else {
			int lastindex = objList.size()-1;
			try {
				LastCommentID = objList.get(lastindex).getString("CommentID");
			} catch (Exception e) {
			}
		}
	}

	@Override
	public Activity getContextActivity() {
		return this;
	}

	@Override
	public void afterPostSuccess(int requestCode, int statusCode,
			JSONObject response) {
		
		BindDataToList(true);
	}

	@Override
	public void afterPostFailure(int requestCode, int statusCode,
			JSONObject response) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_send:
			commentSend();
			break;
		default:
			break;
		}
	}
	
	private void getMemInfo() {
		new Gson();
		// The logged-in member's id and type are read from AccountIdentify and sent with request
		// code 1.
		final int MemID = (Integer) AccountIdentify.getInstance().getUserInfo("memid");
		final int MemType = (Integer) AccountIdentify.getInstance().getUserInfo("memtype");
		
		MemAsyncHttpClient.getMemInfo(new MiritraAsyncHttpClient.HttpPostUIupdate() {
			@Override
			public Activity getContextActivity() {
				return null;
			}
			
			@Override
			public void afterPostSuccess(int requestCode, int statusCode,
					JSONObject response) {
				try {
					// Stores the server's MemInfo object so commentSend can take MemName from it.
					userinfo = response.getJSONObject("MemInfo");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void afterPostFailure(int requestCode, int statusCode,
					JSONObject response) {
				
			}
		}, 1, MemID,MemType);
	}
	
	/**
	 * Orders comments by their CreatedTime strings compared as text. A comment whose field is
	 * missing compares as "" and sorts first.
	 */
	class MyTimeCompartor implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			String time1 = "";
			String time2 = "";
			try {
				time1 = lhs.getString("CreatedTime");
				time2 = rhs.getString("CreatedTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return time1.compareTo(time2);
		}
	}
	
}
