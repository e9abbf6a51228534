/*
 * Shows the baking entries shared by the current member in a grid, and offers a button that opens
 * ManageBakingActivity. onCreate finds the grid, sets a ShareBakingListAdapter over dataListAll
 * and starts BindDataToList. That method fetches the member's list on a background thread, then on
 * the main thread copies it into dataListAll and notifies the adapter. The adapter keeps the
 * dataListAll reference, so the list is refilled in place and never replaced. The list is fetched
 * once for each onCreate.
 */
package com.miritra.ehongbei.member;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.miritra.AccountIdentify;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.adapter.ShareBakingListAdapter;
import com.miritra.ehongbei.customWidget.RefreshableView;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.miritra.ehongbei.newbaking.ManageBakingActivity;
import com.miritra.view.GridViewForScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyShareBakingActivity extends Activity {
	// 异步加载图片
	private ImageLoader imageLoader;
	// 主列表
	private GridViewForScrollView gridView;
	// 列表数据提供
	private List<JSONObject> dataList;
	/**
	 * The adapter holds this exact list, so it is changed only through clear and addAll; dataList
	 * just carries the latest background result.
	 */
	private List<JSONObject> dataListAll;
	// 列表底部视图
	private View footView;
	// 列表适配器
	private ShareBakingListAdapter mAdapter;
	
	// 自定义布局下拉刷新
	private RefreshableView refreshableView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysharebaking);	
		MiritraSDK.beforeActivity(this);
		initView();
		initData();	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyShareBakingActivity"); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyShareBakingActivity");
		MobclickAgent.onPause(this);
	}
	
	public void addBaking(View view) {
		Intent intent = new Intent();
		// Passes ManageBakingActivity's default constant under the editing-id extra instead of the
		// id of an existing entry.
		intent.putExtra("com.miritra.ehongbei.EDITING_BAKING_ID", ManageBakingActivity.TAG_EDITTING_BAKING_ID_DEFAULT);
		intent.setClass(getBaseContext(), ManageBakingActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    finish();
	}
	
	public void OnBack(View view) {
		finish();
	}
	
	private void initView() {
        // Keeps a loader that is already set; on first create the field is null, so the shared
        // ImageLoader instance is used.
        imageLoader = null == imageLoader ? ImageLoader.getInstance() : imageLoader;
		gridView = (GridViewForScrollView) findViewById(R.id.shareList);
        footView = getLayoutInflater().inflate(R.layout.ac_baking_list_footer, null);
	}
	
	private void initData() {
		// The null checks create each list only once, so a second call keeps the lists and the
		// adapter's reference to dataListAll.
		this.dataList = null == dataList ? new ArrayList<JSONObject>() : dataList;
		this.dataListAll = null == dataListAll ? new ArrayList<JSONObject>() : dataListAll;
		
		initAdapter();
		
		// 刷新加载显示列表
		BindDataToList();
	}
	
	private void initAdapter() {
		// The adapter is built once over dataListAll and imageLoader; both must already be set, so
		// initView and the list setup above run first.
		if(null == this.mAdapter) {
			this.mAdapter = new ShareBakingListAdapter(this, dataListAll, imageLoader);
		}
		this.gridView.setAdapter(this.mAdapter);
		this.mAdapter.notifyDataSetChanged();
	}
	
	private void BindDataToList() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the main thread, and the member id is read again here rather than
				// stored in a field.
				String searchMemId = AccountIdentify.getInstance().getUserInfo("memid") + "";
				// The background thread assigns dataList here, and onPostExecute reads it only
				// after this method returns, on the main thread.
				dataList = BakingAsyncHttpClient.GetBakingListWithMemId(-1, "", 10, searchMemId);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Clearing before adding means the grid shows only the latest fetch, not an
				// accumulation of past results.
				dataListAll.clear();
				dataListAll.addAll(dataList);
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
