/*
 * Shows a member's favourites in a ListView inside a RefreshableView, loading them with
 * BakingAsyncHttpClient.GetFavor, passing type argument 1 and the MemID from the fragment
 * arguments. onCreateView runs initBundle, initView and initData in that order, so MemID,
 * mActivity, listView and footView are set before the first load starts. Each load runs GetFavor
 * on an AsyncTask worker thread. Then, on the UI thread, it copies the result into obDataList, the
 * one list the adapter holds, so the same adapter serves every reload. A pull-down refresh starts
 * another load, and so does a scroll state change while the last row is visible.
 */
package com.miritra.ehongbei.bakingfavor;

import android.app.Activity;
import android.content.Context;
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
import com.miritra.ehongbei.adapter.StoreArthorFavorAdapter;
import com.miritra.ehongbei.customWidget.RefreshableView;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
 * 收藏的作者
 */
public class MyArthorFavorFragment extends Fragment {
	/**
	 * Page name sent to MobclickAgent in onResume and onPause, so the time on this screen is
	 * measured between those two calls.
	 */
	private static final String UMENG_MOBCLICKAGENT_NAME = "MyArthorStoreFavorFragment";
	/**
	 * Kept across onCreateView calls: a second call reuses this inflated view instead of inflating
	 * again, so the widgets found in it stay the same objects.
	 */
	private View view;
	private String MemID;
	private Activity mActivity;
	private View footView;
	private ImageLoader imageLoader;
	/**
	 * Replaced as a whole by each GetFavor result; the adapter does not hold this list, only
	 * obDataList.
	 */
	private List<JSONObject> dataList;
	/**
	 * The list given to the adapter. It is cleared and refilled in place, so the adapter sees the
	 * new rows after notifyDataSetChanged.
	 */
	private List<JSONObject> obDataList;
	private StoreArthorFavorAdapter mAdapter;
	private ListView listView;
	private RefreshableView refreshableView;
	private String marks;

	public MyArthorFavorFragment() {

	}

	/**
	 * 获得本类的一个新对象
	 * 
	 * @return
	 */
	public static MyArthorFavorFragment newInstance() {
		return new MyArthorFavorFragment();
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
			view = inflater.inflate(R.layout.my_store_arthor_favor_fragment,
					container, false);
		}
		// Order matters: initBundle sets MemID before any load, and initView sets listView and
		// mActivity, which setAdapter and BindDataToList use.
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
		// getArguments returns null when no Bundle was set, so callers must pass one. A Bundle
		// without the "MemID" key leaves MemID null, and that null goes to GetFavor.
		MemID = bundle.getString("MemID");
		System.out.println("MyArthorFavorFragment----initBundle----" + MemID);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The null checks keep the lists from an earlier view, so a rebuilt view shows the old
		// rows until the new load finishes.
		if (null == dataList) {
			dataList = new ArrayList<JSONObject>();
		}
		if (null == obDataList) {
			obDataList = new ArrayList<JSONObject>();
		}
		setAdapter(getActivity());
		BindDataToList();
	}

	/**
	 * 向ListView提供数据
	 * 
	 * @param context
	 */
	private void setAdapter(Context context) {

		// Built only once, around obDataList; later calls just attach the same adapter to the
		// ListView again.
		if (null == mAdapter) {
			mAdapter = new StoreArthorFavorAdapter(context, obDataList,
					imageLoader, 0);
		}
		listView.setAdapter(mAdapter);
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
					// Worked example: if the load took 500 ms, this sleeps 2000 - 500 = 1500 ms,
					// so the refresh header stays open for at least two seconds.
					SystemClock.sleep(loadingTime + 2 * 1000
							- System.currentTimeMillis());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread, where the adapter and the refresh header may be touched;
				// finishRefreshing closes the header that the pull-down opened.
				mAdapter.notifyDataSetChanged();
				refreshableView.finishRefreshing();
			}
		}.execute();
	}

	/**
	 * update Refresh listView
	 */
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

				// getCount includes the footer row. With 10 favourites and the footer, the count
				// is 11, so a load starts when position 10 is the last visible one. This happens
				// on each scroll state change at that point.
				if (index == (listView.getCount() - 1)) {
					onUpPullRefresh();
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

	/**
	 * bind JSONObject to List
	 */
	private void BindDataToList() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the worker thread and only assigns dataList; obDataList, which the
				// adapter reads, changes only in onPostExecute on the UI thread.
				dataList = BakingAsyncHttpClient.GetFavor(
						mActivity.getApplicationContext(), MemID, 1);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Clearing and then adding keeps the same list object that the adapter holds; an
				// empty result leaves the list with no rows.
				obDataList.clear();
				obDataList.addAll(dataList);
				mAdapter.notifyDataSetChanged();
				footView.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * 初始化视图
	 */
	private void initView(View view) {
		// 获得当前Activity
		mActivity = getActivity();
		// 初始化Image载入工具
		imageLoader = null == imageLoader ? ImageLoader.getInstance()
				: imageLoader;
		listView = (ListView) view.findViewById(R.id.favorList);
		refreshableView = (RefreshableView) view
				.findViewById(R.id.refreshable_view_favor);
		// The footer is made and added once, on the first view, before setAdapter runs, because
		// initView precedes initData; a rebuilt view reuses the list that already holds it. Passing
		// false makes the footer not selectable.
		if (null == footView) {
			footView = mActivity.getLayoutInflater().inflate(
					R.layout.ac_baking_list_footer, null);
			listView.addFooterView(footView, null, false);
		}
		footView.setVisibility(View.GONE);
		// 列表滑动监听
		applyScrollListener();
		// 列表下拉刷新
		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						// The pull-down goes to onDownPullRefresh, whose onPostExecute closes the
						// header again.
						onDownPullRefresh();
					}
				}, 212);
	}
}
