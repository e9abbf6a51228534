/*
 * Hosts three BakingListFragment pages in a ViewPager and keeps a row of three top tabs in step
 * with it. onCreateView builds the pager and its child pages. onActivityCreated then finds the tab
 * widgets, stores them in the ViewHolder and highlights the first tab. A tab click calls
 * setTabSelection with the click flag on, so the pager moves too; a swipe comes back through
 * MainOnPageChangeListener with the flag off, so only the tab styling changes. Every selection
 * first resets all three tabs in clearSelection and then styles the chosen one.
 */
package com.miritra.ehongbei.mainFragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritra.ehongbei.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MainBakingFragment extends Fragment implements View.OnClickListener {

	private static final String UMENG_MOBCLICKAGENT_NAME = "MainBakingFragment";

	/**
	 * Sizes are applied in sp units through TypedValue.COMPLEX_UNIT_SP even though the names say
	 * DP; the selected tab shows 18sp text and the others 14sp.
	 */
	private static final int TOPTAB_TEXTVIEW_DP_CLICKED = 18;
	private static final int TOPTAB_TEXTVIEW_DP_UNCLICK = 14;
	/**
	 * Passed by the page-change listener so that setTabSelection restyles the tabs without calling
	 * setCurrentItem.
	 */
	private static final Boolean NOT_CLICKED = false;

	// the activity for this fragment
	private Activity mActivity;

	/**
	 * Holds the three child pages in pager order: 0 system share, 1 boutique, 2 user share.
	 * setTabSelection and onPageSelected both rely on these indices.
	 */
	private ArrayList<Fragment> fragmentList;

	/**
	 * for widget in view holder pattern;
	 */
	protected class ViewHolder {
		public ImageView imageViewSystemshare, imageViewBoutique,
				imageViewUsershare;
		public TextView textViewSystemshare, textViewBoutique,
				textViewUsershare;
		public RelativeLayout tabSystemshare, tabBoutique, tabUsershare;
		public ViewPager viewPager;
	}

	/**
	 * Stays null between onCreateView and onActivityCreated, so setTabSelection and clearSelection
	 * must not run in that window.
	 */
	protected ViewHolder viewHolder;

	public MainBakingFragment() {
		super();
	}

	// factory methods for creating the fragment
	public static MainBakingFragment newInstance() {
		return new MainBakingFragment();
	}

	public static MainBakingFragment newInstance(Bundle bundle) {
		MainBakingFragment newFragment = new MainBakingFragment();
		// Arguments must be set before the fragment is added to a manager.
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new view needs a new holder, which initView builds from onActivityCreated.
		viewHolder = null;
		View convertView = inflater.inflate(R.layout.mainfragment_baking,
				container, false);
		ViewPager viewPager = (ViewPager) convertView
				.findViewById(R.id.viewpager);
		fragmentList = new ArrayList<Fragment>();
		// The order of the adds below fixes each page's position in the pager.
		Fragment firstFragment = BakingListFragment.newInstance(BakingListFragment.TAB_BUNDLE_SYSTEMSHARE);
		Fragment secondFragment = BakingListFragment.newInstance(BakingListFragment.TAB_BUNDLE_BOUTIQUE);
		Fragment thirdFragment = BakingListFragment.newInstance(BakingListFragment.TAB_BUNDLE_USERSHARE);
		fragmentList.add(firstFragment);
		fragmentList.add(secondFragment);
		fragmentList.add(thirdFragment);

		// The child fragment manager makes the nested pages belong to this fragment rather than to
		// the activity.
		viewPager.setAdapter(new MainBakingFragmentPagerAdapter(
				getChildFragmentManager(), fragmentList));
		viewPager.setAlwaysDrawnWithCacheEnabled(true);
		// A limit of 1 keeps one page on each side of the current one; with three pages, showing
		// the middle page keeps all three alive.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(0);
		// The listener calls setTabSelection, which needs the holder that initView only builds
		// later, in onActivityCreated.
		viewPager.setOnPageChangeListener(new MainOnPageChangeListener());
		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		initView();
		// Matches the tab row to the setCurrentItem(0) made in onCreateView; the one-argument form
		// also sets the pager to page 0.
		setTabSelection(R.id.tab_systemshare);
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
	public void onClick(View v) {
		// Only the three tab layouts register this listener, so the id is always one of the tab
		// ids that setTabSelection handles.
		setTabSelection(v.getId());
	}

	/**
	 * Views are looked up through the activity, so this needs the fragment's view already
	 * attached; onActivityCreated runs after onCreateView. The holder is built once per view,
	 * while the click listeners are set on every call.
	 */
	private void initView() {

		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.imageViewSystemshare = (ImageView) mActivity
					.findViewById(R.id.imageview_systemshare);
			viewHolder.imageViewBoutique = (ImageView) mActivity
					.findViewById(R.id.imageview_boutique);
			viewHolder.imageViewUsershare = (ImageView) mActivity
					.findViewById(R.id.imageview_usershare);

			viewHolder.textViewSystemshare = (TextView) mActivity
					.findViewById(R.id.textview_systemshare);
			viewHolder.textViewBoutique = (TextView) mActivity
					.findViewById(R.id.textview_boutique);
			viewHolder.textViewUsershare = (TextView) mActivity
					.findViewById(R.id.textview_usershare);

			viewHolder.tabSystemshare = (RelativeLayout) mActivity
					.findViewById(R.id.tab_systemshare);
			viewHolder.tabBoutique = (RelativeLayout) mActivity
					.findViewById(R.id.tab_boutique);
			viewHolder.tabUsershare = (RelativeLayout) mActivity
					.findViewById(R.id.tab_usershare);

			viewHolder.viewPager = (ViewPager) mActivity
					.findViewById(R.id.viewpager);
		}

		viewHolder.tabSystemshare.setOnClickListener(this);
		viewHolder.tabBoutique.setOnClickListener(this);
		viewHolder.tabUsershare.setOnClickListener(this);
	}

	/**
	 * Used for user-initiated selection, so both the tab styling and the pager page change.
	 */
	private void setTabSelection(int resid) {
		this.setTabSelection(resid, true);
	}

	/**
	 * 显示选中的fragment
	 */
	private void setTabSelection(int resid, Boolean isClicked) {
		// Resetting every tab first leaves exactly one tab highlighted after a matching id.
		clearSelection();
		// Example: a click on the boutique tab passes R.id.tab_boutique with isClicked true, which
		// styles that tab and moves the pager to page 1.
		switch (resid) {
		case R.id.tab_systemshare:
			viewHolder.tabSystemshare
					.setBackgroundResource(R.drawable.tab_select);
			viewHolder.imageViewSystemshare
					.setImageResource(R.drawable.tuijian_x);
			viewHolder.textViewSystemshare.setTextColor(getResources()
					.getColor(R.color.mainbaking_textcolor_clicked));
			viewHolder.textViewSystemshare.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOPTAB_TEXTVIEW_DP_CLICKED);
			if (isClicked) {
				viewHolder.viewPager.setCurrentItem(0);
			}
			break;
		case R.id.tab_boutique:
			viewHolder.tabBoutique.setBackgroundResource(R.drawable.tab_select);
			viewHolder.imageViewBoutique
					.setImageResource(R.drawable.jingpin_x);
			viewHolder.textViewBoutique.setTextColor(getResources().getColor(
					R.color.mainbaking_textcolor_clicked));
			viewHolder.textViewBoutique.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOPTAB_TEXTVIEW_DP_CLICKED);
			if (isClicked) {
				viewHolder.viewPager.setCurrentItem(1);
			}
			break;
		case R.id.tab_usershare:
			viewHolder.tabUsershare
					.setBackgroundResource(R.drawable.tab_select);
			viewHolder.imageViewUsershare
					.setImageResource(R.drawable.usershare_x);
			viewHolder.textViewUsershare.setTextColor(getResources().getColor(
					R.color.mainbaking_textcolor_clicked));
			viewHolder.textViewUsershare.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOPTAB_TEXTVIEW_DP_CLICKED);
			if (isClicked) {
				viewHolder.viewPager.setCurrentItem(2);
			}
			break;
		// An id that matches no tab leaves all three tabs in the cleared state.
		default:
			break;
		}
	}

	/**
	 * 清空所有选中的状态
	 */
	private void clearSelection() {
		viewHolder.tabSystemshare
				.setBackgroundResource(R.drawable.toptab_unclick);
		viewHolder.imageViewSystemshare.setImageResource(R.drawable.tuijian);
		viewHolder.textViewSystemshare.setTextColor(getResources().getColor(
				R.color.mainbaking_textcolor_unclick));
		viewHolder.textViewSystemshare.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOPTAB_TEXTVIEW_DP_UNCLICK);

		viewHolder.tabBoutique.setBackgroundResource(R.drawable.toptab_unclick);
		viewHolder.imageViewBoutique.setImageResource(R.drawable.jingpin);
		viewHolder.textViewBoutique.setTextColor(getResources().getColor(
				R.color.mainbaking_textcolor_unclick));
		viewHolder.textViewBoutique.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOPTAB_TEXTVIEW_DP_UNCLICK);

		viewHolder.tabUsershare
				.setBackgroundResource(R.drawable.toptab_unclick);
		viewHolder.imageViewUsershare.setImageResource(R.drawable.usershare);
		viewHolder.textViewUsershare.setTextColor(getResources().getColor(
				R.color.mainbaking_textcolor_unclick));
		viewHolder.textViewUsershare.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOPTAB_TEXTVIEW_DP_UNCLICK);
	}

	/**
	 * Maps pager positions back to tab ids, the reverse of the mapping in setTabSelection.
	 */
	public class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// A position outside 0 to 2 leaves resid at 0, which setTabSelection treats as no tab,
			// so every highlight is cleared.
			int resid = 0;
			switch (position) {
			case 0:
				resid = R.id.tab_systemshare;
				break;

			case 1:
				resid = R.id.tab_boutique;
				break;

			case 2:
				resid = R.id.tab_usershare;
				break;
			}
			// NOT_CLICKED skips setCurrentItem, because the pager is already on this page.
			MainBakingFragment.this.setTabSelection(resid, NOT_CLICKED);
		}
	}

}
