/*
 * Hosts the app's three-tab main screen (baking, nearby and a personal tab) in one fragment
 * container, with a top bar whose icon, title and search button follow the chosen tab. onCreate
 * reads the starting tab index and per-tab argument bundles from the launching intent, binds the
 * views through ViewHolder, then calls setTabSelection. That method resets tab styling with
 * clearSelection, hides every known fragment with hideFragments, and adds or shows the chosen one,
 * all in a single transaction. A tab's fragment is created the first time the tab is selected and
 * kept afterwards, so switching tabs keeps its state. A change in login state restarts the task on
 * one of two main activities.
 */
package com.miritra.ehongbei;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miritra.AccountIdentify;
import com.miritra.ActivityGCApplication;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.adapter.BakingDisplayListener;
import com.miritra.ehongbei.mainFragment.MainBakingFragment;
import com.miritra.ehongbei.mainFragment.MainLoginFragment;
import com.miritra.ehongbei.mainFragment.MainNearbyFragment;
import com.miritra.ehongbei.mainFragment.MainUserhomeFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Receives clicks from the three tab layouts and the search button through onClick, and login
 * results from the login fragment through afterLoginChanged.
 */
public abstract class MainBaseActivity extends FragmentActivity implements
		View.OnClickListener,MainLoginFragment.loginChangedCallback {

	/**
	 * Tab indices follow setTabSelection's switch: 0 baking, 1 nearby, 2 personal, so the personal
	 * tab is shown when no index arrives.
	 */
	public static final Integer DEFAULT_SELECTED_TAB = 2;
	/**
	 * The index travels as a String extra and is parsed with Integer.parseInt in onCreate, so
	 * callers put text such as "2"; non-numeric text throws NumberFormatException there.
	 */
	public static final String SELECTED_TAB_EXTRA = "selectedtab";
	/**
	 * Keys of Bundle extras whose entries are copied into the arguments of the matching tab's
	 * fragment.
	 */
	public static final String FRAGMENT_BUNDLE_BAKING = "bundle_baking";
	public static final String FRAGMENT_BUNDLE_NEARBY = "bundle_nearby";
	public static final String FRAGMENT_BUNDLE_ACCOUNT = "bundle_account";
	
	/**
	 * Time of the back press that last showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	/**
	 * Null means the tab's fragment is not in the container yet; setTabSelection adds it in that
	 * case and otherwise only shows it.
	 */
	private Fragment mainBakingFragment, mainNearbyFragment,
			mainAccountFragment;
	protected ViewHolder viewHolder;
    /**
     * Filled in onCreate before any fragment exists and handed to newInstance only when a tab's
     * fragment is first created, so a fragment that already exists never sees later changes to
     * these bundles.
     */
    private Bundle mainBakingBundle = new Bundle(), mainNearbyBundle = new Bundle(), mainAccountBundle = new Bundle();
	private Integer selectedTab = DEFAULT_SELECTED_TAB;
    /**
     * Read in onCreate and refreshed in afterLoginChanged; decides whether the personal tab gets
     * the user-home fragment or the login fragment.
     */
    protected Boolean logged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MiritraSDK.beforeActivity(this);
		PushAgent.getInstance(this).onAppStart();
		setContentView(R.layout.mainfragment_base);

        logged = AccountIdentify.isLogin();

		// Without extras the defaults stay: tab 2 and three empty bundles.
		if(getIntent()!=null && getIntent().getExtras()!=null) {
            if(CONFIG.DEBUG)Log.v("HONGBEIDASHI", "mainbase intent:" + getIntent().toString());

            String selTabString = getIntent().getStringExtra(SELECTED_TAB_EXTRA);
            Bundle bundle_baking = getIntent().getBundleExtra(FRAGMENT_BUNDLE_BAKING);
            Bundle bundle_nearby = getIntent().getBundleExtra(FRAGMENT_BUNDLE_NEARBY);
            Bundle bundle_account = getIntent().getBundleExtra(FRAGMENT_BUNDLE_ACCOUNT);

            // putAll copies entries into this activity's own bundles instead of keeping the
            // intent's bundles.
            if(selTabString != null)selectedTab = Integer.parseInt(selTabString);
            if(bundle_baking!=null)mainBakingBundle.putAll(bundle_baking);
            if(bundle_nearby!=null)mainNearbyBundle.putAll(bundle_nearby);
            if(bundle_account!=null)mainAccountBundle.putAll(bundle_account);
        }

		// Must run before setTabSelection, which dereferences the ViewHolder fields.
		initView();
		// After a recreation the fragment manager has restored the tabs' fragments; they are taken
		// up again instead of being added a second time.
		mainBakingFragment = getSupportFragmentManager().findFragmentByTag("baking");
		mainNearbyFragment = getSupportFragmentManager().findFragmentByTag("nearby");
		mainAccountFragment = getSupportFragmentManager().findFragmentByTag("account");
		setTabSelection(selectedTab);
	}

	@Override
	public void onClick(View view) {
		// Tab ids map to indices 0 to 2; the search button opens SearchBakingActivity without
		// changing the selected tab.
		switch (view.getId()) {
			case R.id.tab_baking:
				setTabSelection(0);
				break;
			case R.id.tab_nearby:
				setTabSelection(1);
				break;
			case R.id.tab_userhome:
				setTabSelection(2);
				break;
			case R.id.imagebutton_bar:
			{
				Intent intent_search = new Intent();
				intent_search.setClass(this, SearchBakingActivity.class);
				startActivity(intent_search);				
			}
				break;
			default:
				break;
		}
	}

	/**
	 * 双击返回键退出系统
	 */
	@Override
	public void onBackPressed() {
		// Cleared on every back press, including the first one that only shows the toast.
		BakingDisplayListener.displayedImages.clear();
		// Example: a press at t=10000 shows the toast; a press at t=11500 gives 1500, not over
		// 2000, and exits; a press at t=13000 would give 3000 and show the toast again with a new
		// timestamp.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			// Calls the application's exit, then lets the default handling finish this activity.
			ActivityGCApplication.getInstance().exit();
			super.onBackPressed();
		}
	}

	/** 横竖屏设置 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int i = getResources().getConfiguration().orientation;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); //umeng 统计
		Log.v("HONGBEIDASHI","onResume-------base");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the MobclickAgent.onResume call so the analytics session for this activity
		// is closed.
		MobclickAgent.onPause(this); // umeng 统计
	}

    @Override
    public void afterLoginChanged(int resultCode, String userInfoJson) {
        // Login state is re-read instead of taken from resultCode.
        logged=AccountIdentify.isLogin();
        if(logged){
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.putExtra(SELECTED_TAB_EXTRA, "2");
            Bundle bundle = new Bundle();
            // The JSON reaches the new activity's account bundle under "userinfo_response" and so
            // becomes part of the personal fragment's arguments.
            bundle.putString("userinfo_response", userInfoJson);
            intent.putExtra(MainBaseActivity.FRAGMENT_BUNDLE_ACCOUNT, bundle);
            // Clearing the task relaunches the main screen from scratch, because setTabSelection
            // keeps an existing account fragment and never swaps login for user-home on its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else{
            Intent intent = new Intent();
            intent.setClass(this, MainAnomyActivity.class);
            intent.putExtra(SELECTED_TAB_EXTRA, "2");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
	 * 初始化所控件
	 */
	protected void initView() {
        // Views are looked up only once per activity instance, but the click listeners are set
        // again on every call.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.imageViewBar = (ImageView) findViewById(R.id.imageview_bar);
            viewHolder.imageViewBaking = (ImageView) findViewById(R.id.imageview_baking);
            viewHolder.imageViewNearby = (ImageView) findViewById(R.id.imageview_nearby);
            viewHolder.imageViewUserhome = (ImageView) findViewById(R.id.imageview_userhome);
            viewHolder.textViewBar = (TextView) findViewById(R.id.textview_bar);
            viewHolder.textViewBaking = (TextView) findViewById(R.id.textview_baking);
            viewHolder.textViewNearby = (TextView) findViewById(R.id.textview_nearby);
            viewHolder.textViewUserhome = (TextView) findViewById(R.id.textview_userhome);
            viewHolder.imageButtonBar = (ImageButton) findViewById(R.id.imagebutton_bar);
            viewHolder.tabBaking = (RelativeLayout) findViewById(R.id.tab_baking);
            viewHolder.tabNearby = (RelativeLayout) findViewById(R.id.tab_nearby);
            viewHolder.tabUserhome = (RelativeLayout) findViewById(R.id.tab_userhome);
            viewHolder.mainFragment = (FrameLayout)findViewById(R.id.main_fragment);
            viewHolder.layoutTop = (FrameLayout)findViewById(R.id.layout_top);
        }
        viewHolder.tabBaking.setOnClickListener(this);
        viewHolder.tabNearby.setOnClickListener(this);
        viewHolder.tabUserhome.setOnClickListener(this);
        viewHolder.imageButtonBar.setOnClickListener(this);
    }

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 *
	 * @param index
	 *            每个tab页对应的下标。0表示烘焙，1表示附近，2表示个人，
	 */
	private void setTabSelection(int index) {
		selectedTab = index;
		// 每次选中之前先清楚掉上次的选中状态
		clearSelection();

		// 开启一个Fragment事务
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);

		// An index outside 0 to 2 reaches default: styling is cleared and all fragments hidden,
		// yet nothing is shown and the empty transaction is still committed.
		switch (index) {
			case 0:
				// The search button is made visible here and GONE for nearby, because
				// clearSelection does not reset it.
				viewHolder.imageButtonBar.setVisibility(View.VISIBLE);
				viewHolder.imageViewBar.setImageResource(R.drawable.mai);
				viewHolder.textViewBar.setText(R.string.bakingmethod);
				viewHolder.imageViewBaking.setImageResource(R.drawable.hongpei_xuan);
				viewHolder.textViewBaking.setTextColor(getResources().getColor(R.color.mainbase_textcolor_clicked));
				if (mainBakingFragment == null) {
					// 如果mainBakingFragment为空，则创建一个并添加到界面上
					mainBakingFragment = MainBakingFragment.newInstance(mainBakingBundle);
					transaction.add(R.id.main_fragment,
							mainBakingFragment, "baking");
				} else {
					// 如果mainBakingFragment不为空，则直接将它显示出来
					transaction.show(mainBakingFragment);
				}
				break;
			case 1:
				viewHolder.imageButtonBar.setVisibility(View.GONE);
				viewHolder.imageViewBar.setImageResource(R.drawable.mynearby);
				viewHolder.textViewBar.setText(R.string.mynearby);
				viewHolder.imageViewNearby.setImageResource(R.drawable.fujin_xuan);
				viewHolder.textViewNearby.setTextColor(getResources().getColor(R.color.mainbase_textcolor_clicked));
				if (mainNearbyFragment == null) {
					// 如果mainNearbyFragment为空，则创建一个并添加到界面上
					mainNearbyFragment = MainNearbyFragment.newInstance(mainNearbyBundle);
					transaction.add(R.id.main_fragment,
							mainNearbyFragment, "nearby");
				} else {
					// 如果mainNearbyFragment不为空，则直接将它显示出来
					transaction.show(mainNearbyFragment);
				}
				break;
			case 2:
				// The personal tab hides the whole top bar; clearSelection makes it visible again
				// on the next selection.
				viewHolder.layoutTop.setVisibility(View.GONE);
				viewHolder.imageViewUserhome.setImageResource(R.drawable.geren_xuan);
				viewHolder.textViewUserhome.setTextColor(getResources().getColor(R.color.mainbase_textcolor_clicked));
				// 跳到我的页面
				if (mainAccountFragment == null) {
					// 如果mainAccountFragment为空，则创建一个并添加到界面上
					if(logged)
						mainAccountFragment = MainUserhomeFragment.newInstance(mainAccountBundle);
					else
						mainAccountFragment = MainLoginFragment.newInstance(mainAccountBundle);
					transaction.add(R.id.main_fragment,
							mainAccountFragment, "account");
				} else {
					// 如果mainAccountFragment不为空，则直接将它显示出来
					transaction.show(mainAccountFragment);
				}
				break;
			default:
				break;
		}
		// commit schedules the hide, add and show steps to run together on the main thread, so
		// only one fragment ends up visible.
		transaction.commit();
        if(CONFIG.DEBUG)
		    Toast.makeText(getApplicationContext(), "您选择了第"+index+"个页卡", Toast.LENGTH_SHORT).show();
    }

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		// Undoes every tab-specific change setTabSelection makes except the search button's
		// visibility, which cases 0 and 1 set themselves.
		viewHolder.layoutTop.setVisibility(View.VISIBLE);
		viewHolder.imageViewBaking.setImageResource(R.drawable.hongpei);
		viewHolder.imageViewNearby.setImageResource(R.drawable.fujin);
		viewHolder.imageViewUserhome.setImageResource(R.drawable.geren);
		viewHolder.textViewBaking.setTextColor(getResources().getColor(R.color.mainbase_textcolor_unclick));
		viewHolder.textViewNearby.setTextColor(getResources().getColor(R.color.mainbase_textcolor_unclick));
		viewHolder.textViewUserhome.setTextColor(getResources().getColor(R.color.mainbase_textcolor_unclick));
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 *
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Only fragments already held are hidden; one added later in the same transaction stays
		// visible.
		if (mainBakingFragment != null) {
			transaction.hide(mainBakingFragment);
		}
		if (mainNearbyFragment != null) {
			transaction.hide(mainNearbyFragment);
		}
		if (mainAccountFragment != null) {
			transaction.hide(mainAccountFragment);
		}
	}

	/**
	 * Caches the screen's view references once; protected so subclasses can reach the same views.
	 */
	protected class ViewHolder {
		public ImageView imageViewBar;
		public ImageButton imageButtonBar;
		public ImageView imageViewBaking;
		public ImageView imageViewNearby;
		public ImageView imageViewUserhome;
		public TextView textViewBar;
		public TextView textViewBaking;
		public TextView textViewNearby;
		public TextView textViewUserhome;
		public RelativeLayout tabBaking;
		public RelativeLayout tabNearby;
		public RelativeLayout tabUserhome;
		public FrameLayout mainFragment;
		public FrameLayout layoutTop;
	}
}
