/*
 * Searches bakings by keyword and remembers past keywords. The search box's dropdown is filled
 * from a comma-separated history string stored in the "history" preferences file. Tapping the
 * search icon hides the keyboard, adds the keyword to that history and sends a SearchBaking
 * request with request code 0. On success, afterPostSuccess replaces the contents of dataListAll,
 * the list the adapter shows, with the list that SearchBaking returned.
 */
package com.miritra.ehongbei;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.miritra.MiritraAsyncHttpClient;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.adapter.PersonalBakingAdapter;
import com.miritra.ehongbei.customWidget.RefreshableView;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchBakingActivity extends Activity implements
		MiritraAsyncHttpClient.HttpPostUIupdate, View.OnClickListener {

	private ListView listView;
	private AutoCompleteTextView completeTextView;
	private ImageButton search_btn;
	private View footView;
	private List<JSONObject> dataList;
	private List<JSONObject> dataListAll;
	private PersonalBakingAdapter adapter;
	private RefreshableView refreshableView;
	protected ImageLoader imageLoader;
	/**
	 * Paging cursor sent with every search; "0" asks for results from the start.
	 */
	private String lastBakingId = "0";

	private final int SEARCH = 0x97;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_baking);
		MiritraSDK.beforeActivity(this);// miniice代码统计
		initView();
		initData();

	}

	private void initData() {
		dataList = dataList == null ? new ArrayList<JSONObject>() : dataList;
		dataListAll = dataListAll == null ? new ArrayList<JSONObject>()
				: dataListAll;
		// The adapter is bound to the still-empty dataListAll, so the screen stays empty until the
		// first successful search.
		initAdapter();
	}

	/**
	 * umeng统计
	 */
	@Override
	public void onResume() {
		MobclickAgent.onPageStart("SearchBakingActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		super.onResume();
	}

	public void onPause() {
		MobclickAgent.onPageEnd("SearchBakingActivity");
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * 监听键盘上返回键
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void OnBack(android.view.View view) {
		finish();
	}

	private void initView() {
		imageLoader = imageLoader == null ? ImageLoader.getInstance()
				: imageLoader;
		completeTextView = (AutoCompleteTextView) findViewById(R.id.search_content);
		completeTextView.clearFocus();
		search_btn = (ImageButton) findViewById(R.id.search_icon);
		search_btn.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.search_list);
		initAutoComplete("history", completeTextView);

	}

	private void searchByKeyWord() {

		hideInput();
		saveHistory("history", completeTextView);
		getDataByKeyWord(true);

	}

	private void initAdapter() {
		if (adapter == null) {
			// 初始化页面显示的data内容
			adapter = new PersonalBakingAdapter(this, imageLoader,
					dataListAll);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 与AutoCompleteTextView配合使用的adapter
	 */
	private void initAutoComplete(String field, AutoCompleteTextView auto) {
		SharedPreferences sp = getSharedPreferences("history",
				Context.MODE_PRIVATE);
		// With nothing saved, the fallback text appears as a single dropdown entry. A saved
		// "cake,bread" splits into two entries.
		String longhistory = sp.getString("history", "无历史记录");
		String[] hisArrays = longhistory.split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, hisArrays);
		// 只保留最近的50条的记录
		if (hisArrays.length > 50) {
			String[] newArrays = new String[50];
			System.arraycopy(hisArrays, 0, newArrays, 0, 50);
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, newArrays);
		}
		auto.setAdapter(adapter);
		auto.setDropDownHeight(350);
		// Suggestions appear after one typed character.
		auto.setThreshold(1);
		auto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				hideInput();
			}
		});
		auto.setCompletionHint("最近的5条记录");
		auto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView view = (AutoCompleteTextView) v;
				// Gaining focus opens the dropdown at once; losing it hides the keyboard.
				if (hasFocus) {
					view.showDropDown();
				} else {
					hideInput();
				}
			}
		});
	}

	/**
	 * 把指定AutoCompleteTextView中内容保存到sharedPreference中
	 * 
	 * @param field
	 *            读取历史记录时使用的字段名
	 * @param auto
	 *            要操作的AutoCompleteTextView
	 */
	private void saveHistory(String field, AutoCompleteTextView auto) {
		String text = auto.getText().toString();
		SharedPreferences sp = getSharedPreferences("history",
				Context.MODE_PRIVATE);
		// The fallback text is kept on the first save, so the first keyword "cake" is stored as
		// "cake,nothing".
		String longhistory = sp.getString(field, "nothing");
		// Skips text already stored, matched as a whole entry between commas.
		if (!("," + longhistory).contains("," + text + ",")) {
			// Example: with "cake,nothing" stored, "bread" gives "bread,cake,nothing", while
			// "cake" matches ",cake," and nothing is written.
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, text + ",");
			// Writes under the "history" key whatever field is passed; both callers pass
			// "history", so reads and writes use the same key.
			sp.edit().putString("history", sb.toString()).commit();
		}
	}

	/**
	 * 根据关键字搜索
	 */
	private void getDataByKeyWord(boolean refresh) {
		String text = completeTextView.getText().toString();
		System.out.println("KeyWord" + text);
		// Sends the current box text with lastBakingId; the results arrive through
		// afterPostSuccess, which copies this returned list.
		dataList = BakingAsyncHttpClient.SearchBaking(
				SearchBakingActivity.this,
				0, text, lastBakingId);
	}

	/**
	 * 上拉刷新
	 */
	private void onUpPullRefresh() {
		// Repeats the search with the current box text and cursor.
		getDataByKeyWord(false);
	}

	/**
	 * 为listView设置监听，上拉刷新和缓存相关设置
	 */
	private void applyScrollListener() {
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
				false, true) {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes any footer, so this fires when the last row is visible and the
				// scroll state changes.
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
		listView.setOnScrollListener(listener);
	}

	/**
	 * 根据列表中返回的最后一个bakingID作为下一步加载的ID
	 * 
	 * @param objList
	 */
	private void CountLastBakingID(Boolean refresh, List<JSONObject> objList) {
		// On an empty list the index is -1, so get throws, the exception is logged and
		// lastBakingId keeps its value.
		if (refresh) {
			lastBakingId = "0";
		} else {
			int lastindex = objList.size() - 1;
			try {
				lastBakingId = objList.get(lastindex).getString("BakingID");
			} catch (Exception e) {
				Log.v("HONGBEIDASHI", e.getMessage());
			}
		}
	}

	@Override
	public Activity getContextActivity() {
		return SearchBakingActivity.this;
	}

	@Override
	public void afterPostSuccess(int requestCode, int resultCode,
			JSONObject response) {
		// Clearing first makes each result replace the previous one instead of appending to it.
		dataListAll.clear();
		dataListAll.addAll(dataList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void afterPostFailure(int requestCode, int resultCode,
			JSONObject response) {
		// On failure the displayed list is left as it was; only the current dataList is printed.
		System.out.println("failure:" + dataList.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_icon:
			searchByKeyWord();
			break;

		default:
			break;
		}

	}

	private void hideInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard attached to the search box's window.
		imm.showSoftInput(completeTextView, InputMethodManager.SHOW_FORCED);
		imm.hideSoftInputFromWindow(completeTextView.getWindowToken(), 0);
	}
}
