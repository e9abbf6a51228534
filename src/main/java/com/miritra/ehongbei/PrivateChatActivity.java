/*
 * Shows a private conversation between the signed-in member and one other member, and sends new
 * messages to that member. onCreate wires the list, footer, scroll listener and pull-to-refresh,
 * then reads the other member's ID, name and avatar from the intent extras or, when present, from
 * a push payload, and requests the signed-in member's info with request code 0. When that request
 * succeeds, afterPostSuccess stores the info, builds the adapter and reloads the chat; a
 * successful send (request code 1) hides the keyboard and also reloads. Each load runs on an
 * AsyncTask that fetches a page into chatData, sorts it by CreateTime and appends it to
 * chatDataAll, the list the adapter shows. LastMsgID ties consecutive loads together: "0" asks for
 * a fresh start, otherwise it is the MsgID of the last message fetched.
 */
package com.miritra.ehongbei;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.miritra.AccountIdentify;
import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.MiritraUmengPushHandler;
import com.miritra.ehongbei.adapter.PrivateChatAdapter;
import com.miritra.ehongbei.customWidget.RefreshableView;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.miritra.ehongbei.network.MemAsyncHttpClient;
import com.miritra.ehongbei.networkResponseJson.MemInfoResponse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatActivity extends Activity implements
		MiritraAsyncHttpClient.HttpPostUIupdate, View.OnClickListener {
	private ListView listView;
	/**
	 * The most recently fetched page only; it is replaced on every load and is also read to find
	 * the next LastMsgID.
	 */
	private List<JSONObject> chatData;
	/**
	 * Every message shown, built up across loads; the adapter holds this same list, so changing it
	 * and then notifying updates the screen.
	 */
	private List<JSONObject> chatDataAll;
	private Map<String, Object> mData;
	/**
	 * Intent extra key under which a caller may pass the raw member-info JSON that postChat reads.
	 */
	public static final String CHAT_MEMINFO = "PrivateChat";
	private JSONObject bundleJson;
	/**
	 * Raw member-info JSON: it starts from the extra and is later replaced by the request-code-0
	 * response; postChat reads MemInfo from it.
	 */
	private String meminfojson;
	private String fromMemAvtarUrl;
	private String fromMemName;
	private String bakingID;
	private PrivateChatAdapter chatAdapter;

	private TextView send;
	private EditText content;
	private View footView;
	protected ImageLoader imageLoader;
	private RefreshableView refreshableView;
	/**
	 * Paging cursor sent to GetChat; "0" means start over and lets a non-empty result replace the
	 * whole list.
	 */
	private String LastMsgID = "0";
	private String toMemID;
	/**
	 * The signed-in member's info; empty until (or unless) the member-info response carries it.
	 */
	private JSONObject memberinfo = new JSONObject();
	private MemInfoResponse member;
	
	/**
	 * umeng统计
	 */
	private static final String UMENG_MOBCLICKAGENT_NAME = "PrivateChatActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_letter);
		MiritraSDK.beforeActivity(this);// miniice代码统计
		initView();
		initData();
	}

	/**
	 * umeng统计
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PrivateChatActivity.UMENG_MOBCLICKAGENT_NAME);
		MobclickAgent.onResume(this);
	}

	/**
	 * umeng统计
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PrivateChatActivity.UMENG_MOBCLICKAGENT_NAME);
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化布局对象
	 */
	private void initView() {
		imageLoader = imageLoader == null ? ImageLoader.getInstance()
				: imageLoader;
		listView = (ListView) findViewById(R.id.private_letter_list);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view_letter);
		send = (TextView) findViewById(R.id.chat_send);
		content = (EditText) findViewById(R.id.edit_comment);
		send.setOnClickListener(this);
		footView = getLayoutInflater().inflate(R.layout.ac_baking_list_footer,
				null);
		// Added as a non-selectable footer and kept hidden until the scroll listener sees the
		// list's end.
		listView.addFooterView(footView, null, false);
		footView.setVisibility(View.GONE);
		applyScrollListener();
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				onDownPullRefresh();
			}
		}, 88);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_send:
			postChat();
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化数据对象
	 */
	private void initData() {
		String json = getIntent().getStringExtra(MiritraUmengPushHandler.PUSHJSON);
		toMemID = getIntent().getExtras().getString("ToMemID");
		fromMemAvtarUrl = getIntent().getExtras().getString("AvatarURL");

		fromMemName = getIntent().getExtras().getString("MemName");
		// A push payload overrides the extras; if a key is missing, the fields assigned before it
		// keep the payload values and the rest keep the extras values.
		if ((json != null) && (json.length() != 0)) {
			System.out.println("PUSHJSON-json:" + json);
			try {
				bundleJson = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				toMemID = bundleJson
						.getString("FromMemID");
				fromMemAvtarUrl = bundleJson
						.getString("FromMemAvatarUrl");
				fromMemName = bundleJson.getString(
						"FromMemName");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		meminfojson = getIntent().getExtras().getString(CHAT_MEMINFO);
		bakingID = getIntent().getExtras().getString("BakingID");
		chatData = chatData == null ? new ArrayList<JSONObject>() : chatData;
		chatDataAll = chatDataAll == null ? new ArrayList<JSONObject>()
				: chatDataAll;
		// Its answer comes back through afterPostSuccess with request code 0, which is where the
		// adapter is first created.
		getMemInfo();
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

	public void OnBack(android.view.View view) {
		finish();
	}

	/**
	 * 初始化adapter
	 */
	private void initAdapter() {
		if (chatAdapter == null) {
			// 初始化页面显示的data内容;
			// Own name and avatar come from memberinfo, the other member's from the extras or
			// push payload. A missing field gives "", which shows the default avatar.
			chatAdapter = new PrivateChatAdapter(this, chatDataAll, imageLoader,
					1, memberinfo.optString("MemName"),
					memberinfo.optString("AvatarUrl"), fromMemName,
					fromMemAvtarUrl);
		}
		// Re-setting the adapter on each call is harmless because the adapter instance is built
		// only once.
		listView.setAdapter(chatAdapter);
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * refresh=true restarts from LastMsgID "0", and refresh=false continues from the last message
	 * of the previous page; each load asks for up to 100 messages.
	 */
	private void BindDataToList(final boolean refresh) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// This must run before chatData is replaced, because in continue mode it reads the
				// last element of the previous page.
				CountLastMsgID(refresh, chatData);
				chatData = BakingAsyncHttpClient
						.GetChat(PrivateChatActivity.this,
								toMemID,
								LastMsgID,
								100);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				System.out.println(chatData.toString());
				// The list is cleared only on a fresh start that returned something, so a refresh
				// that comes back empty keeps the messages already on screen.
				if (LastMsgID.equals("0") && chatData.size() > 0) {
					chatDataAll.clear();
				}
				MyTimeCompartor comparator = new MyTimeCompartor();
				// Sorts the new page ascending by the CreateTime string before appending it, so
				// older messages come first within the page.
				Collections.sort(chatData, comparator);
				chatDataAll.addAll(chatData);
				// A reload that ends before the member info is in has no adapter to notify yet;
				// initAdapter's adapter then shows chatDataAll.
				if (chatAdapter == null) {
					return;
				}
				chatAdapter.notifyDataSetChanged();
				listView.setSelection(listView.getBottom());
			}
		};
		task.execute();
	}

	/**
	 * 根据列表中返回的最后一个MsgID作为下一步加载的ID
	 * 
	 * @param objList
	 */
	private void CountLastMsgID(Boolean refresh, List<JSONObject> objList) {
		// On an empty list the index is -1, so get throws, the exception is logged and LastMsgID
		// keeps its previous value.
		if (refresh) {
			LastMsgID = "0";
		} else {
			int lastindex = objList.size() - 1;
			try {
				LastMsgID = objList.get(lastindex).getString("MsgID");
			} catch (Exception e) {
				Log.v("HONGBEIDASHI", e.getMessage());
			}
		}
	}

	/**
	 * 下拉刷新
	 */
	private void onDownPullRefresh() {
		// BindDataToList only starts its own task and returns at once, so the measured time is
		// tiny and the sleep holds the refresh indicator for about 2 s (start at t, sleep until
		// t+2000) while the fetch runs on the other task.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				long loadingTime = System.currentTimeMillis();
				BindDataToList(true);
				// 刷新提示至少显示2秒
				if (System.currentTimeMillis() - loadingTime < 2000) {
					SystemClock.sleep(loadingTime + 2000
							- System.currentTimeMillis());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The adapter is still null if the member-info request has not succeeded yet.
				if (chatAdapter != null) {
					chatAdapter.notifyDataSetChanged();
				}
				refreshableView.finishRefreshing();
			}

		};
		task.execute();
	}

	/**
	 * 上拉刷新
	 */
	private void onUpPullRefresh() {
		// Loads the page after LastMsgID and then hides the footer that the scroll listener
		// showed.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BindDataToList(false);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (chatAdapter != null) {
					chatAdapter.notifyDataSetChanged();
				}
				footView.setVisibility(View.GONE);
			}

		};
		task.execute();
	}

	private void applyScrollListener() {

		PauseOnScrollListener scrollListener = new PauseOnScrollListener(imageLoader, false,
				true) {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so this fires whenever the footer row is the last
				// visible row and the scroll state changes.
				if (listView.getLastVisiblePosition() == listView
								.getCount() - 1) {
					footView.setVisibility(View.VISIBLE);
					onUpPullRefresh();
				} else {
					listView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};

		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * Sends the text in the input box. Before any member info is known there is no sender, so a
	 * tap then sends nothing and the text stays in the box. If meminfojson fails to parse, the
	 * remaining fields are skipped and the request is still sent.
	 */
	private void postChat() {
		if (meminfojson == null) {
			return;
		}
		String text = content.getText().toString();
		RequestParams requestParams = new RequestParams();
		// Adds the system parameters for the SendChat action before the message fields are put.
		requestParams = MiritraSDK.combine_sys_para(
				"SendChat", requestParams);
		try {
			// Uses a local variable that shadows the field, so the sender is taken from
			// meminfojson, not from the parsed memberinfo field.
			JSONObject memberinfo = new JSONObject(meminfojson).getJSONObject("MemInfo");
			requestParams
					.put("FromMemID", memberinfo.getString("MemID"));
			requestParams.put("FromMemName",
					memberinfo.getString("MemName"));
			requestParams.put("FromMemAvatarUrl",
					memberinfo.getString("AvatarUrl"));
			requestParams.put("ToMemID", toMemID);
			requestParams.put("MsgContent", text);
		} catch (JSONException e) {
		}
		Log.v("requestParams", requestParams.toString());

		// Request code 1 makes afterPostSuccess hide the keyboard and reload the conversation.
		BakingAsyncHttpClient.SendChat(this,
				1, requestParams);
	}

	@Override
	public Activity getContextActivity() {
		return PrivateChatActivity.this;
	}

	@Override
	public void afterPostSuccess(int requestCode, int resultCode,
			JSONObject response) {
		// Request code 0 is the member-info reply; if MemInfo is missing, memberinfo keeps its
		// previous value, which is initially empty.
		if (requestCode == 0) {
			this.meminfojson = response.toString();
			System.out.println("meminfojson" + meminfojson);
			try {
				this.memberinfo = new JSONObject(meminfojson).getJSONObject("MemInfo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			initAdapter();
		}
		if (requestCode == 1) {
			hideInput();
		}
		// Runs after any successful request, so both loading the member info and sending a message
		// reload the chat from the start.
		BindDataToList(true);
	}

	@Override
	public void afterPostFailure(int requestCode, int resultCode,
			JSONObject response) {

	}

	/**
	 * Orders messages by plain string comparison of CreateTime, so the order is chronological only
	 * if the times share one fixed-width format. If lhs lacks the field, both strings stay "" and
	 * the pair counts as equal; if only rhs lacks it, lhs sorts after it.
	 */
	class MyTimeCompartor implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			String time1 = "";
			String time2 = "";
			try {
				time1 = lhs.getString("CreateTime");
				time2 = rhs.getString("CreateTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return time1.compareTo(time2);
		}

	}

	private void getMemInfo() {
		// The casts assume getUserInfo returns Integer values for both keys.
		int memId = (Integer) AccountIdentify.getInstance().getUserInfo("memid");
		int memType = (Integer) AccountIdentify.getInstance().getUserInfo("memtype");
		MemAsyncHttpClient.getMemInfo(this, 0, memId,
				memType);
	}

	/**
	 * 使得EditText失去焦点并隐藏键盘
	 */
	private void hideInput() {
		// Hides the soft keyboard attached to the message box's window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(content, InputMethodManager.SHOW_FORCED);
		imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
	}

}
