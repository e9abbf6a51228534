/*
 * Shows the member's favorites in three tabs (烘焙法, 爱好者, 商铺), each backed by a fragment that is
 * created only when its tab is first shown, inside the favor_fragment container. onCreate binds
 * the tab views. initData then reads the member id, picks up any fragments already attached under
 * tags "0" to "2", and shows the first tab. A tab click goes to TabImgChange, which builds a map
 * of resource ids for every tab's background, icon and text color and passes it to
 * ChangeTabParames before setFragment switches fragments. setFragment hides every existing
 * fragment in one transaction and either shows the chosen one or adds it with the member id as its
 * argument.
 */
package com.miritra.ehongbei.member;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritra.AccountIdentify;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.bakingfavor.MyArthorFavorFragment;
import com.miritra.ehongbei.bakingfavor.MyBakingFavorFragment;
import com.miritra.ehongbei.bakingfavor.MyStoreFavorFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MyFavorActivity extends FragmentActivity {
	/**
	 * Page name reported to Umeng; onResume and onPause pass the same string so each page start is
	 * paired with its end.
	 */
	private final static String UMENG_MOBCLICKAGENT_NAME = "MyFavorActivity";
	
	/**
	 * Set once in initData and given to each fragment only when that fragment is created.
	 */
	private String MemID;
	
	private ImageView img_method;
	private ImageView img_arthor;
	private ImageView img_store;
	private TextView txt_method;
	private TextView txt_arthor;
	private TextView txt_store;
	
	private RelativeLayout bakingTab;
	private RelativeLayout arthorTab;
	private RelativeLayout storeTab;
	
	/**
	 * Each stays null until its tab is first shown or a tagged fragment is recovered in initData;
	 * setFragment and hideFragments branch on that null.
	 */
	private MyBakingFavorFragment bakingFavorFragment;
	private MyArthorFavorFragment arthorFavorFragment;
	private MyStoreFavorFragment storeFavorFragment;
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        // The layout must be set before initView, because findViewById only finds views after the
        // layout is inflated.
        setContentView(R.layout.my_favor);
        MiritraSDK.beforeActivity(this);
        
        initView();
        
        initData();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(UMENG_MOBCLICKAGENT_NAME); //统计页面
		MobclickAgent.onResume(this); //统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(UMENG_MOBCLICKAGENT_NAME);
		MobclickAgent.onPause(this);
	}
    
    /**
	 * 初始化控件
	 */	
	private void initView(){
		bakingTab = (RelativeLayout)findViewById(R.id.tab_bakingMethod);
		arthorTab = (RelativeLayout)findViewById(R.id.tab_favor_arthor);
		storeTab = (RelativeLayout)findViewById(R.id.tab_favor_store);
		
		// Each tab's first child is expected to be a LinearLayout holding its icon and label; if
		// the layout changes that nesting, these casts throw ClassCastException.
		LinearLayout lineBaking = (LinearLayout)bakingTab.getChildAt(0);
    	LinearLayout lineArthor = (LinearLayout)arthorTab.getChildAt(0);
    	LinearLayout lineStore = (LinearLayout)storeTab.getChildAt(0);
    	
		img_method = (ImageView)lineBaking.findViewById(R.id.imageview_bakingMethod);
		img_arthor = (ImageView)lineArthor.findViewById(R.id.imageview_arthor);
		img_store = (ImageView)lineStore.findViewById(R.id.imageview_store);
		txt_method = (TextView)lineBaking.findViewById(R.id.textview_bakingMethod);
		txt_arthor = (TextView)lineArthor.findViewById(R.id.textview_arthor);
		txt_store = (TextView)lineStore.findViewById(R.id.textview_store);
		
	}

	/**
	 * 选项卡切换
	 */
	public void TabImgChange(View view){
		// Keys join a tab prefix (hb, ah, sp) with a part (linebg background, imgbg icon, textbg
		// text color). Every case fills all nine keys because ChangeTabParames reads each one, and
		// Integer.valueOf on a missing key's null throws NumberFormatException.
		Map<String, String> layParas = new HashMap<String, String>();
		// The chosen tab gets tab_select, its "_x" icon and white text, and the other two get
		// tab_default, the plain icon and baking_method_uNameColor; a view with any other id
		// matches no case, so nothing changes.
		switch (view.getId()) {
		case R.id.tab_bakingMethod:
			// Resource ids are stored as decimal strings and parsed back to ints in
			// ChangeTabParames.
			layParas.put("hblinebg",String.valueOf(R.drawable.tab_select));
			layParas.put("hbimgbg",String.valueOf(R.drawable.zhuye_x));
			layParas.put("hbtextbg",String.valueOf(R.color.white));
			layParas.put("ahlinebg",String.valueOf(R.drawable.tab_default));
			layParas.put("ahimgbg",String.valueOf(R.drawable.aihao));
			layParas.put("ahtextbg",String.valueOf(R.color.baking_method_uNameColor));
			layParas.put("splinebg",String.valueOf(R.drawable.tab_default));
			layParas.put("spimgbg",String.valueOf(R.drawable.shanpu));
			layParas.put("sptextbg",String.valueOf(R.color.baking_method_uNameColor));
			
			ChangeTabParames(layParas);
			// Index 0, 1 or 2 picks the fragment in setFragment and is also the tag it is added
			// under.
			setFragment(0);
			break;
		case R.id.tab_favor_arthor:
			layParas.put("hblinebg",String.valueOf(R.drawable.tab_default));
			layParas.put("hbimgbg",String.valueOf(R.drawable.zhuye));
			layParas.put("hbtextbg",String.valueOf(R.color.baking_method_uNameColor));
			layParas.put("ahlinebg",String.valueOf(R.drawable.tab_select));
			layParas.put("ahimgbg",String.valueOf(R.drawable.aihao_x));
			layParas.put("ahtextbg",String.valueOf(R.color.white));
			layParas.put("splinebg",String.valueOf(R.drawable.tab_default));
			layParas.put("spimgbg",String.valueOf(R.drawable.shanpu));
			layParas.put("sptextbg",String.valueOf(R.color.baking_method_uNameColor));
			
			ChangeTabParames(layParas);
			setFragment(1);
			break;
		case R.id.tab_favor_store:
			layParas.put("hblinebg",String.valueOf(R.drawable.tab_default));
			layParas.put("hbimgbg",String.valueOf(R.drawable.zhuye));
			layParas.put("hbtextbg",String.valueOf(R.color.baking_method_uNameColor));
			layParas.put("ahlinebg",String.valueOf(R.drawable.tab_default));
			layParas.put("ahimgbg",String.valueOf(R.drawable.aihao));
			layParas.put("ahtextbg",String.valueOf(R.color.baking_method_uNameColor));
			layParas.put("splinebg",String.valueOf(R.drawable.tab_select));
			layParas.put("spimgbg",String.valueOf(R.drawable.shanpu_x));
			layParas.put("sptextbg",String.valueOf(R.color.white));
			
			ChangeTabParames(layParas);
			setFragment(2);
			break;
		}
	}
	
	/**
	 * Applies the map to the three tabs in turn: background drawable, icon drawable, a fixed
	 * label, then the text color looked up from the color resource id.
	 */
	public void ChangeTabParames(Map<String, String> layParas){
		// Bar1 变化
		bakingTab.setBackgroundResource(Integer.valueOf(layParas.get("hblinebg")));
		img_method.setImageResource(Integer.valueOf(layParas.get("hbimgbg")));
		// The label is rewritten on every switch with the same fixed text.
		txt_method.setText("烘焙法");
		txt_method.setTextColor(getResources().getColor(Integer.valueOf(layParas.get("hbtextbg"))));
		
		// Bar2 变化
		arthorTab.setBackgroundResource(Integer.valueOf(layParas.get("ahlinebg")));
		img_arthor.setImageResource(Integer.valueOf(layParas.get("ahimgbg")));
		txt_arthor.setText("爱好者");
		txt_arthor.setTextColor(getResources().getColor(Integer.valueOf(layParas.get("ahtextbg"))));
		
		// Bar3 变化
		storeTab.setBackgroundResource(Integer.valueOf(layParas.get("splinebg")));
		img_store.setImageResource(Integer.valueOf(layParas.get("spimgbg")));
		txt_store.setText("商铺");
		txt_store.setTextColor(getResources().getColor(Integer.valueOf(layParas.get("sptextbg"))));
	} 
	
	private void setFragment(int index) {
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    FragmentTransaction transaction = fragmentManager.beginTransaction();
	    
	    // Hiding every created fragment first leaves only the one chosen below visible once the
	    // transaction runs.
	    hideFragments(transaction);
	    
	    // The bundle is attached only when a fragment is created; a fragment that already exists
	    // is just shown and keeps the MemID it was first given.
	    Bundle args = new Bundle();
	    args.putString("MemID", MemID);
	    
	    switch (index) {
	      case 0:
	        if (bakingFavorFragment == null) {
	          bakingFavorFragment = MyBakingFavorFragment.newInstance();
	          bakingFavorFragment.setArguments(args);
	          // The tag must equal the index, because initData recovers fragments after recreation
	          // with findFragmentByTag("0") to ("2").
	          transaction.add(R.id.favor_fragment, bakingFavorFragment, "0");
	        } else {
	          transaction.show(bakingFavorFragment);
	        }
	        break;
	      case 1:
	        if (arthorFavorFragment == null) {
	          arthorFavorFragment = MyArthorFavorFragment.newInstance();
	          arthorFavorFragment.setArguments(args);
	          transaction.add(R.id.favor_fragment, arthorFavorFragment, "1");
	        } else {
	        	transaction.show(arthorFavorFragment);
	        }
	        break;
	      case 2:
	        if (storeFavorFragment == null) {
	          storeFavorFragment = MyStoreFavorFragment.newInstance();
	          storeFavorFragment.setArguments(args);
	          transaction.add(R.id.favor_fragment, storeFavorFragment, "2");
	        } else {
	          transaction.show(storeFavorFragment);
	        }
	        break;
	    }
	    // commit schedules the hide, add and show steps to run together on the main thread later,
	    // not during this call.
	    transaction.commit();
	  }
	
	/**
	 * Fragments never created are skipped, so with all three null this adds nothing to the
	 * transaction.
	 */
	private void hideFragments(FragmentTransaction transaction) {
	    if (bakingFavorFragment != null) {
	      transaction.hide(bakingFavorFragment);
	    }

	    if (arthorFavorFragment != null) {
	      transaction.hide(arthorFavorFragment);
	    }

	    if (storeFavorFragment != null) {
	      transaction.hide(storeFavorFragment);
	    }
	}
	
	private void initData(){
    	// Appending "" turns whatever getUserInfo returns into a String, so MemID is never a null
    	// reference.
    	MemID = AccountIdentify.getInstance().getUserInfo("memid") +"";
    	
    	// After a recreation the restored fragments are found by the tags setFragment gave them,
    	// so they are hidden and shown again instead of covered by new ones.
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	// On a fresh start these lookups return null, leaving the fields null so that setFragment
    	// creates new fragments.
    	bakingFavorFragment = (MyBakingFavorFragment) fragmentManager.findFragmentByTag("0");
    	arthorFavorFragment = (MyArthorFavorFragment) fragmentManager.findFragmentByTag("1");
    	storeFavorFragment = (MyStoreFavorFragment) fragmentManager.findFragmentByTag("2");
    	
    	// Opens on the baking-method fragment. Tab styling is not set here; it changes only
    	// through TabImgChange.
    	setFragment(0);
    }
	
	@Override
	protected void onDestroy() { 
		super.onDestroy();
	}
	
	/**
	 * 返回
	 */
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    finish();
	}
	
	/**
	 * Public and takes a View, so it can be named as an onClick handler in the layout XML.
	 */
	public void OnBack(View view) {
		finish();
	}
	
	
}
