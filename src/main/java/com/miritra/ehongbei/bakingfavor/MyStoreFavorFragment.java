/*
 * Shows a member's favourites in a ListView inside a RefreshableView, loading them with
 * BakingAsyncHttpClient.GetFavor, passing type argument 2 and the MemID from the fragment
 * arguments. onCreateView runs initBundle, initView and initData in that order, so MemID,
 * mActivity, listView and footView exist before the first load starts. Each load runs GetFavor on
 * an AsyncTask worker thread. Then, on the UI thread, setAdapter wraps the new dataList in a new
 * StoreArthorFavorAdapter. A pull-down refresh starts another load, and so does a scroll state
 * change while the last row is visible.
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

import java.util.List;

import org.json.JSONObject;

/*
 * 收藏的店铺
 */
public class MyStoreFavorFragment extends Fragment {
	/**
	 * Page name sent to MobclickAgent in onResume and onPause, so the time on this screen is
	 * measured between those two calls.
	 */
	private static final String UMENG_MOBCLICKAGENT_NAME = "MyStoreFavorFragment";
	/**
	 * Kept across onCreateView calls: a second call reuses this inflated view, so the footer added
	 * to its list is not added twice.
	 */
	private View view;
	private String MemID;
	private Activity mActivity;
	private View footView;
	private ImageLoader imageLoader;
	/**
	 * Replaced by each GetFavor result; the current adapter holds the list from the load that
	 * built it.
	 */
	private List<JSONObject> dataList;
	/**
	 * Null until the first load's onPostExecute runs setAdapter.
	 */
	private StoreArthorFavorAdapter mAdapter;
	private ListView listView;
	private RefreshableView refreshableView;

	public MyStoreFavorFragment() {

	}

	/**
	 * 获得本类的一个新对象
	 * 
	 * @return
	 */
	public static MyStoreFavorFragment newInstance() {
		return new MyStoreFavorFragment();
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
		// Order matters: MemID must be set before the load, and initView must set listView,
		// footView and mActivity before BindDataToList and setAdapter use them.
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
		System.out.println("MyStoreFavorFragment----initBundle----" + MemID);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		BindDataToList();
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
		// The footer is made and added once, before any adapter is set, because setAdapter only runs
		// after the first load; a rebuilt view reuses the list that already holds it. Passing false
		// keeps the footer unselectable.
		if (null == footView) {
			footView = mActivity.getLayoutInflater().inflate(
					R.layout.ac_baking_list_footer, null);
			listView.addFooterView(footView, null, false);
		}
		// Hidden on every view creation, including when the footer was added on an earlier one.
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

	/**
	 * 向ListView提供数据
	 * 
	 * @param context
	 */
	private void setAdapter(Context context) {

		// Each load replaces dataList, so the adapter is built again around the list just loaded.
		mAdapter = new StoreArthorFavorAdapter(context, dataList,
				imageLoader, 0);
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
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
					// Worked example: with an 800 ms load, the sleep is start + 2000 - now = 1200
					// ms, so the header stays open for at least two seconds.
					SystemClock.sleep(loadingTime + 2 * 1000
							- System.currentTimeMillis());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread; it relies on mAdapter, which exists only after some load
				// has reached setAdapter.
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

				// getCount includes the footer row. With 5 favourites and the footer, the count is
				// 6, so a load starts when position 5 is the last visible one. This happens on
				// each scroll state change there.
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
	 * 下拉进行数据初始化,绑定Adapter
	 */
	private void BindDataToList() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the worker thread; dataList is read afterwards by setAdapter in
				// onPostExecute on the UI thread.
				dataList = BakingAsyncHttpClient.GetFavor(
						mActivity.getApplicationContext(), MemID, 2);
				// Prints the whole result to standard output; this needs GetFavor to return a
				// non-null list.
				System.out.println(dataList.toString());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// mActivity serves as the adapter's Context; a new adapter replaces the old one on
				// each load.
				setAdapter(mActivity);
				footView.setVisibility(View.GONE);
			}

		}.execute();
	}

}
