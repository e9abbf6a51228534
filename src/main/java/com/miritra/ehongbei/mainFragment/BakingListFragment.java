/*
 * A tab fragment that lists baking records of one of three kinds, chosen by the int argument set
 * through newInstance, with pull-down refresh and load-more at the list bottom. Each kind keeps
 * its own list, and the adapter built in SetAdapter reads the list of the current tab. Loads run
 * in AsyncTasks. BindDataToBakingList computes a paging cursor with CountLastBakingID, fetches
 * rows from BakingAsyncHttpClient on the background thread, and showBakingList merges them into
 * the tab's list on the UI thread. onCreateView must run before onActivityCreated, which creates
 * the lists, reads the tab and starts the first load only when that tab's list is empty.
 */
package com.miritra.ehongbei.mainFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miritra.AccountIdentify;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.adapter.BakingAdapter;
import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.miritra.ehongbei.customWidget.RefreshableView;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共类 - 创建BakingList作为下属的Fragment
 * 
 * 通过  BakingListFragment.newInstance(Integer i) 创建对应的Fragment实例
 * i == 0 BakingListFragment-系统分享
 * i == 1 BakingListFragment-精华烘焙
 * i == 2 BakingListFragment-用户分享
 * 
 */
public class BakingListFragment extends Fragment{

	public final static String TAB_BUNDLE = "tab_bundle";
	public final static int TAB_BUNDLE_SYSTEMSHARE = 0;
	public final static int TAB_BUNDLE_BOUTIQUE = 1;
	public final static int TAB_BUNDLE_USERSHARE = 2;
	private final static String UMENG_MOBCLICKAGENT_NAME = "BakingListFragment";

	private RefreshableView refreshableView;
	private ListView listView;

	private int tabbundle;
	/**
	 * Holds the last batch returned by the server. It is a scratch slot read by showBakingList,
	 * not the list the adapter shows.
	 */
	private List<JSONObject> bakingList;
	private List<JSONObject> BakingListSys; //系统分享完成记录
	private List<JSONObject> BakingListFine; //精华烘焙记录
	private List<JSONObject> BakingListUser; //用户共享完成记录
	private int bakingType = 0;
	/**
	 * Paging cursor sent with each request. "0" means load from the top; otherwise it is the
	 * BakingID of the last row shown, or for the boutique tab a comma list of IDs.
	 */
	private String lastBakingId = "0";
	/**
	 * Page size requested per load.
	 */
	private int perNum = 10;
	/**
	 * Boutique tab only: the FineTime of the last loaded row. It is sent with load-more requests
	 * and reset to empty on refresh.
	 */
	private String fineTime = "";
	private ImageLoader imageLoader;
	/**
	 * Start time of the current pull-down load, used to stretch the refresh animation to at least
	 * two seconds.
	 */
	private long loadingTime;
	private BakingAdapter adapter;
	private View footView;

	private Activity mActivity;

	public BakingListFragment() {
	}

	/**
	 * tab is unboxed by putInt, so a null argument throws.
	 */
	public static BakingListFragment newInstance(Integer tab) {
		BakingListFragment newFragment = new BakingListFragment();
		// 传递到Fragment中的参数
		Bundle bundle = new Bundle();
		bundle.putInt(TAB_BUNDLE, tab);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.ac_baking_list, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: the lists must exist before initData hands one to the adapter, and
		// bakingType must be read from the arguments before initData picks that list.
		initVariable();
		initBundle();
		initData();

		/**
		 * 点击列表项打开烘焙详情
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					startImagePagerActivity(position);
				} catch (Exception e) {
					Log.v("HONGBEIDASHI", e.getMessage());
				}
			}
		});

		/**
		 * 滚动时暂停图片加载，滚动到底部时加载更多
		 */
		applyScrollListener();

		/**
		 * 下拉刷新相关
		 */
		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						onDownPullRefresh();
					}
				}, bakingType);



	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(UMENG_MOBCLICKAGENT_NAME+"-"+tabbundle); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UMENG_MOBCLICKAGENT_NAME+"-"+tabbundle);
	}


	private void initBundle(){
		Bundle args = getArguments();
		// Without arguments the fragment falls back to the system-share tab.
		tabbundle = args != null ? args.getInt(TAB_BUNDLE) : TAB_BUNDLE_SYSTEMSHARE;
		bakingType = tabbundle;
		Log.v("HONGBEIDASHI","bundle:"+String.valueOf(tabbundle));
	}

	private void initVariable(){
		// Existing lists are kept, so when the view is rebuilt for the same fragment the loaded
		// rows are reused and initData skips the reload.
		imageLoader = (imageLoader == null) ? ImageLoader.getInstance() : imageLoader;
		bakingList = (bakingList == null) ? new ArrayList<JSONObject>() : bakingList;
		BakingListSys = (BakingListSys == null) ? new ArrayList<JSONObject>() : BakingListSys;
		BakingListFine = (BakingListFine == null) ? new ArrayList<JSONObject>() : BakingListFine;
		BakingListUser = (BakingListUser == null) ? new ArrayList<JSONObject>() : BakingListUser;
	}

	private void initView(View view){
		mActivity = this.getActivity();
		refreshableView = (RefreshableView) view.findViewById(R.id.refreshable_view);
		listView = (ListView) view.findViewById(R.id.bakingList);
		footView = mActivity.getLayoutInflater().inflate(R.layout.ac_baking_list_footer, null);
		// Added as a non-selectable footer and hidden. Its visibility doubles as the flag for a
		// load-more in progress.
		listView.addFooterView(footView,null,false);
		footView.setVisibility(View.GONE);
	}

	private void initData(){
		SetAdapter(mActivity,bakingType);
		if (IsInitBaingList(bakingType)) {
			onDownPullRefresh();
		}
	}

	private void startImagePagerActivity(int position) throws JSONException {
		Intent intent = new Intent(mActivity, BakingDetailSecondActivity.class);
		JSONObject info = new JSONObject();
		// Picks the row from the current tab's list. position maps straight to that list because
		// the only extra row is the footer, which comes after all data rows.
		switch (bakingType) {
			case TAB_BUNDLE_SYSTEMSHARE:
				info = BakingListSys.get(position);
				break;
			case TAB_BUNDLE_BOUTIQUE:
				info = BakingListFine.get(position);
				break;
			case TAB_BUNDLE_USERSHARE:
				info = BakingListUser.get(position);
				break;
			default:
				info = BakingListSys.get(position);
				break;
		}
		Bundle objBundle = new Bundle();
		Iterator<String> keys = info.keys();
		while( keys.hasNext() ){
			String key = keys.next();
			// Every field of the row is copied as a string extra for the detail screen. A
			// JSONException propagates to the click listener, which logs it.
			objBundle.putString(key, info.getString(key)!=null ? info.getString(key) : "");
		}
		intent.putExtras(objBundle);
		startActivity(intent);
	}

	private void onDownPullRefresh(){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				loadingTime=System.currentTimeMillis();
				BindDataToBakingList(bakingType, true);
				// Pads the refresh to two seconds: a load taking 600 ms sleeps the remaining 1400
				// ms before onPostExecute ends the refresh animation.
				if(System.currentTimeMillis()-loadingTime<2000){
					SystemClock.sleep(loadingTime + 2000 - System.currentTimeMillis());
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// showBakingList has already filled the list and notified the adapter on the main
				// thread.
				adapter.notifyDataSetChanged();
				refreshableView.finishRefreshing();
			}
		}.execute();
	}

	private void onUpPullRefresh(){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// refresh false makes CountLastBakingID derive the cursor from the last row, so
				// the server returns the next page.
				BindDataToBakingList(bakingType, false);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				adapter.notifyDataSetChanged();
				// Hiding the footer re-arms the scroll listener for the next load-more.
				footView.setVisibility(View.GONE);
			}
		}.execute();
	}

	private void applyScrollListener() {
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false,
				true) {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//滚动到最底端后，实现上拉刷新列表
				if (listView.getLastVisiblePosition() ==
						listView.getCount() - 1 && footView.getVisibility() != View.VISIBLE){
					// A scroll state change while the last row (the footer) is visible starts a
					// load, unless the footer already shows one running.
					footView.setVisibility(View.VISIBLE);
					onUpPullRefresh();
				}else {
					listView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void SetAdapter(Context context,int bakingType){
		// The adapter is built once, bound to the given tab's list; later calls only reattach it.
		// Types other than 0 to 2 leave it unset.
		if (adapter == null) {
			switch (bakingType) {
				case TAB_BUNDLE_SYSTEMSHARE:
					adapter = new BakingAdapter(context, BakingListSys, imageLoader);
					break;
				case TAB_BUNDLE_BOUTIQUE:
					adapter = new BakingAdapter(context, BakingListFine, imageLoader);
					break;
				case TAB_BUNDLE_USERSHARE:
					adapter = new BakingAdapter(context, BakingListUser, imageLoader);
					break;
			}
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 根据列表数据获取最后一条的BakingId，存入lastBakingId
	 */
	private void CountLastBakingID(Boolean refresh,List<JSONObject> objList) {
		// A refresh restarts paging from "0" and clears the boutique FineTime.
		if (refresh) {
			lastBakingId = "0";
			if (bakingType == TAB_BUNDLE_BOUTIQUE) {
				fineTime = "";
			}
		} else {
			// For an empty list this index is -1, so get throws. The catch only logs, and
			// lastBakingId and fineTime keep their previous values.
			int lastindex = objList.size() - 1;
			try {
				JSONObject lastobj = objList.get(lastindex);
				lastBakingId = lastobj.getString("BakingID");
				if (bakingType == TAB_BUNDLE_BOUTIQUE && objList.size() > 0) {
					fineTime = lastobj.getString("FineTime");
					// Several boutique rows can share a FineTime, so the cursor becomes every
					// trailing ID that has the last row's FineTime.
					lastBakingId = GetLastBakingIds(fineTime,objList);
				}
			} catch (Exception e) {
				Log.v("HONGBEIDASHI",e.getMessage());
			}
		}

	}

	// 针对精华烘焙推荐时间相同的数据（一般都是相同的）获取其LastIDS，用于获取加载更多数据。
	private String GetLastBakingIds(String fineTime, List<JSONObject> objList) throws JSONException {
		String bakingIDS = "";
		int count = objList.size();
		if (count > 0) {
			// Walks backward from the last row and stops at the first different FineTime. Example:
			// IDs 7, 8, 9 with FineTime A, B, B give fineTime B. The loop collects ",9,8", stops
			// at 7, and the method returns "9,8".
			for (int i = count - 1; i >= 0; i--) {
				JSONObject obj = objList.get(i);
				String bid = obj.getString("BakingID");
				String ft = obj.getString("FineTime");
				if (ft.equals(fineTime)) {
					bakingIDS += ("," + bid);
				} else {
					break;
				}
			}
			// Drops the leading comma; when nothing matched the result stays empty.
			bakingIDS = !bakingIDS.equals("") ? bakingIDS.substring(1) : bakingIDS;
		}
		return bakingIDS;
	}

	private Boolean IsInitBaingList(int bakingtype) {
		Boolean isneed = false;
		// True only when the current tab's list is empty, so a list that already has rows is shown
		// without a new request.
		switch (bakingType) {
			case TAB_BUNDLE_SYSTEMSHARE:
				if (BakingListSys.size() <= 0) {
					isneed = true;
				}
				break;
			case TAB_BUNDLE_BOUTIQUE:
				if (BakingListFine.size() <= 0) {
					isneed = true;
				}
				break;
			case TAB_BUNDLE_USERSHARE:
				if (BakingListUser.size() <= 0) {
					isneed = true;
				}
				break;
		}
		return isneed;
	}

	/**
	 * 数据加载
	 *
	 * @param bakingType
	 *            0系统分享 1精华烘焙 2用户分享
	 * @param refresh
	 *            是否下拉刷新 当为true时 lastId 为0
	 */
	private void BindDataToBakingList(int bakingType, Boolean refresh) {
		// Runs on the AsyncTask's background thread. Each client call returns the rows directly,
		// so they are in bakingList before showBakingList posts them.
		switch (bakingType) {
			case TAB_BUNDLE_SYSTEMSHARE:
				CountLastBakingID(refresh,BakingListSys);
				bakingList = BakingAsyncHttpClient.GetBakingList(bakingType,
						lastBakingId, perNum);
				showBakingList(BakingListSys);
				break;
			case TAB_BUNDLE_BOUTIQUE:
				CountLastBakingID(refresh,BakingListFine);
				bakingList = BakingAsyncHttpClient.GetBakingList(
						bakingType, lastBakingId, perNum, fineTime, "1");
				showBakingList(BakingListFine);
				break;
			case TAB_BUNDLE_USERSHARE:
				CountLastBakingID(refresh,BakingListUser);
				String memId = "" + AccountIdentify.getInstance().getUserInfo("memid");
				bakingList = BakingAsyncHttpClient.GetBakingListWithMemId(
						bakingType, lastBakingId, perNum, memId);
				showBakingList(BakingListUser);
				break;
		}
	}

	/**
	 * Puts the rows just loaded into bakingList into the tab's list on the UI thread, where the
	 * adapter reads that list, and notifies the adapter there. Old rows are cleared only when
	 * loading from "0" and the server returned rows, so an empty or failed refresh keeps the
	 * current list.
	 */
	private void showBakingList(final List<JSONObject> objList) {
		// Captured on the background thread before posting, so a later load that replaces
		// bakingList or lastBakingId does not change what this Runnable merges.
		final List<JSONObject> loaded = bakingList;
		final boolean refreshed = lastBakingId.equals("0") && loaded.size() > 0;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (refreshed) {
					// Only a non-empty reload from "0" replaces the list; a load-more appends
					// after the rows already shown.
					objList.clear();
				}
				objList.addAll(loaded);
				adapter.notifyDataSetChanged();
			}
		});
	}

}
