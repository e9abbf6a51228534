/*
 * Shows a member's favourites in a ListView inside a RefreshableView, loading them with
 * BakingAsyncHttpClient.GetFavor, passing type argument 0 and the MemID from the fragment
 * arguments. onCreateView runs initBundle, initView and initData in that order, so MemID,
 * mActivity, listView and footView are set before the first load starts. Each load replaces
 * all_list on an AsyncTask worker thread. Then, on the UI thread, initAdapter builds a new
 * BakingFavorAdapter around that list and sets it on the ListView. A pull-down refresh starts
 * another load; reaching the last row only makes the footer visible.
 */
package com.miritra.ehongbei.bakingfavor;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.miritra.ehongbei.R;
import com.miritra.ehongbei.adapter.BakingFavorAdapter;
import com.miritra.ehongbei.customWidget.RefreshableView;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class MyBakingFavorFragment extends Fragment {
	/**
	 * Page name sent to MobclickAgent in onResume and onPause, so the time on this screen is
	 * measured between those two calls.
	 */
	private static final String UMENG_MOBCLICKAGENT_NAME = "MyBakingFavorFragment";
	/**
	 * Kept across onCreateView calls: a second call reuses this inflated view instead of inflating
	 * again.
	 */
	private View view;
	private String MemID;
	private Activity mActivity;
	private View footView;
	private ListView listView;
	private RefreshableView refreshableView;
	private ImageLoader imageLoader;
	/**
	 * Replaced as a whole by each GetFavor result and then handed to a freshly built adapter.
	 */
	private List<JSONObject> all_list;
	/**
	 * Null until the first load finishes, because only initAdapter assigns it.
	 */
	private BakingFavorAdapter mAdapter;

	public MyBakingFavorFragment() {

	}

	/**
	 * 获得本类的一个新对象
	 * 
	 * @return
	 */
	public static MyBakingFavorFragment newInstance() {
		return new MyBakingFavorFragment();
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null == view) {
			view = inflater.inflate(R.layout.my_baking_favor,
					container, false);
		}
		// Order matters: MemID must be set before the load, and initView must set listView,
		// footView and mActivity before BindDataToList uses them.
		initBundle();
		initView(view);
		initData();
		return view;
	}

	/**
	 * 初始化Bundle
	 */
	private void initBundle() {

		Bundle bundle = getArguments();
		// getArguments returns null when no Bundle was set, so callers must pass one. A missing
		// "MemID" key leaves MemID null for GetFavor.
		MemID = bundle.getString("MemID");
		System.out.println("MyBakingFavorFragment----initBundle----" + MemID);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		BindDataToList();
	}

	/**
	 * 初始化
	 * 
	 * @param view
	 */
	private void initView(View view) {

		// 获得当前Activity
		mActivity = getActivity();
		// 初始化Image载入工具
		imageLoader = null == imageLoader ? ImageLoader.getInstance()
				: imageLoader;
		refreshableView = (RefreshableView) view
				.findViewById(R.id.refreshable_view_baking_favor);
		listView = (ListView) view.findViewById(R.id.baking_favor_List);
		// Inflated again, with no parent, on every initView call and hidden at first; this method
		// does not attach it to listView.
		footView = mActivity.getLayoutInflater().inflate(R.layout.ac_baking_list_footer, null);
		footView.setVisibility(View.GONE);
		// 列表滑动监听
		applyScrollListener();
		// 列表下拉刷新
		refreshableView
				.setOnRefreshListener(
						new RefreshableView.PullToRefreshListener() {
							@Override
							public void onRefresh() {
								onDownPullRefresh();
							}
						}, 254);
	}

	/**
	 * 初始化Adapter
	 */
	private void initAdapter() {
		// This runs from onPostExecute, on the UI thread. Each load replaces all_list, so the
		// adapter is built again around the list just loaded.
		mAdapter = new BakingFavorAdapter(mActivity, imageLoader, all_list);
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 下拉进行数据初始化,绑定Adapter
	 */
	private void BindDataToList() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the worker thread; all_list is read only afterwards, by initAdapter in
				// onPostExecute on the UI thread.
				all_list = BakingAsyncHttpClient.GetFavor(mActivity.getApplicationContext(), MemID, 0);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				initAdapter();
				footView.setVisibility(View.GONE);
			}

		}.execute();
	}

	/**
	 * update Refresh listView
	 */
	private void onDownPullRefresh() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				long loadingTime = System.currentTimeMillis();
				// onDownPullRefresh get new Data
				BindDataToList();
				// 如果加载用时小于2秒,则让当前线程停留余下的时间
				if (System.currentTimeMillis() - loadingTime < 2 * 1000) {
					// Worked example: with a 300 ms load, the sleep is start + 2000 - now = 1700
					// ms, so the refresh header stays open for two seconds in all.
					SystemClock.sleep(loadingTime + 2 * 1000
							- System.currentTimeMillis());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread; it relies on mAdapter, which exists only once some load
				// has passed through initAdapter.
				mAdapter.notifyDataSetChanged();
				refreshableView.finishRefreshing();
			}
		}.execute();
	}

	/**
	 * update Refresh listView
	 */
	@SuppressWarnings("unused")
	private void onUpPullRefresh() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				BindDataToList();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mAdapter.notifyDataSetChanged();
				footView.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * set MyOnScrollListener
	 */
	private void applyScrollListener() {

		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				false, true) {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				int index = listView.getLastVisiblePosition();

				// getCount counts all rows of the list's adapter. With 8 favourites, the footer is
				// made visible when position 7 is the last visible one, on each scroll state
				// change there.
				if (index == (listView.getCount() - 1)) {
					footView.setVisibility(View.VISIBLE);
				} else {
					listView.getFirstVisiblePosition();

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
}
