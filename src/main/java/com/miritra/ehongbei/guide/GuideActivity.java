/*
 * Shows a five-page swipeable intro, with a button on its last page that records the intro as seen
 * and moves on to PreLoadActivity. onCreate inflates all five page views up front and hands them
 * to GuidePageAdapter. The adapter adds and removes those same View objects in the ViewPager and
 * sets each page's image from img_name by position. The button's click listener stores the
 * "firsttime" flag in the "appinfo" preferences through setGuided when it is not yet true, then
 * calls redirect. JudgeFirstTimeActivity reads the same flag to decide whether this screen is
 * shown at all.
 */
package com.miritra.ehongbei.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.miritra.ehongbei.PreLoadActivity;
import com.miritra.ehongbei.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 导航页面
 *
 */
public class GuideActivity extends Activity {

	// 定义ViewPager对象
	private ViewPager viewPager;

	// 定义一个ArrayList来存放View
	private ArrayList<View> pageViews;

	// 定义各个界面View对象
	private ViewGroup viewPics;
	private ViewGroup viewPoints;

	private ImageView imageView;

	// 定义一个ImageView数组，与各个页面一一对应
	private ImageView[] imageViews;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private final String ASSETS_PATH = "drawable://";

	/**
	 * Indexed by page position, so it must hold at least as many entries as pageViews; both have
	 * five.
	 */
	private int[] img_name = { R.drawable.w01, R.drawable.w02, R.drawable.w03,
			R.drawable.w04, R.drawable.w05

	};

	/**
	 * 单击按钮
	 */
	private View.OnClickListener Button_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// A stored true means the intro was already completed. A missing key reads as false,
			// so the first click on a fresh install stores true before leaving.
			Boolean guided = getSharedPreferences("appinfo", MODE_PRIVATE)
					.getBoolean("firsttime", false);
			System.out.println("click");
			if (guided) {
				redirect();
				System.out.println("click--true");
			} else {
				setGuided();
				redirect();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取布局加载器
		LayoutInflater inflater = getLayoutInflater();

		// 装ViewPager的ArrayList
		pageViews = new ArrayList<View>();

		// 通过LayoutInflater对象加载xml布局资源文件为一个视图
		pageViews.add(inflater.inflate(R.layout.first_entry_first, null));
		// Pages 0 to 3 use the same layout and differ only in the image set later; the last layout
		// carries the close button.
		pageViews.add(inflater.inflate(R.layout.first_entry_first, null));
		pageViews.add(inflater.inflate(R.layout.first_entry_first, null));
		pageViews.add(inflater.inflate(R.layout.first_entry_first, null));
		pageViews.add(inflater.inflate(R.layout.first_entry_last, null));

		// 定义一个ImageView数组，与各个页面一一对应
		imageViews = new ImageView[pageViews.size()];

		// 默认填充的layout
		viewPics = (ViewGroup) inflater.inflate(R.layout.first_entry, null);

		// 定义ViewPager根部
		viewPager = (ViewPager) viewPics.findViewById(R.id.viewpager_first);

		setContentView(viewPics);

		// The adapter reads pageViews, so the list must be filled before this call.
		viewPager.setAdapter(new GuidePageAdapter());

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GuideActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GuideActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Pages are never recreated: each position always maps to the same View from pageViews, so
	 * instantiateItem adds it and destroyItem detaches it again.
	 */
	class GuidePageAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {

			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View guideView = pageViews.get(position);
			ImageView imgView = (ImageView) guideView
					.findViewById(R.id.img_viewpager);
			((ViewPager) container).addView(guideView);
			// position indexes img_name directly; page 2, for example, gets R.drawable.w03.
			imgView.setImageResource(img_name[position]);
			// 最后一页显示关闭引导的按钮
			if (position == 4) {
				// Index 4 is the last of the five pages. The button is found through the pager
				// because the page was just added to it.
				Button btn = (Button) container.findViewById(R.id.btn_close_guide);
				btn.setOnClickListener(Button_OnClickListener);
			}

			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// instantiateItem returns the page View itself as the key, so an identity comparison
			// matches a page to its key.
			return view == object;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	/**
	 * CLEAR_TOP drops any activities above an existing PreLoadActivity, and finishing removes the
	 * intro from the back stack.
	 */
	private void redirect() {
		Intent mIntent = new Intent();
		mIntent.setClass(this, PreLoadActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(mIntent);
	}

	/**
	 * commit writes synchronously, so the flag is stored before redirect runs.
	 */
	private void setGuided() {
		SharedPreferences pre = getSharedPreferences("appinfo",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putBoolean("firsttime", true);
		editor.commit();
	}

}
