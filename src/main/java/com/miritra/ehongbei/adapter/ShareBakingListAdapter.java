/*
 * Feeds a list of shared bakes, each a JSON object, into rows that show the product image, a
 * shortened score and the title. getView recycles rows through a ViewHolder tag. Each time a row
 * is bound, it installs a new click listener that copies the bake's ID, marks, title, author name
 * and credit into an Intent and opens BakingDetailSecondActivity.
 */
package com.miritra.ehongbei.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritra.Common;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 烘焙分享列表适配器
 */
public class ShareBakingListAdapter extends BaseAdapter {
	private List<JSONObject> lists;
	private DisplayImageOptions commonOptions;
	protected ImageLoader imageLoader;
	private ImageLoadingListener animateFirstListener = new BakingDisplayListener();
	private Context mContext;

	public ShareBakingListAdapter(Context context, List<JSONObject> lists, ImageLoader imageLoader) {
		mContext = context;
		this.lists = lists;
		this.commonOptions = Common.options;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// Counts the list directly, so the list passed to the constructor must not be null.
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the row's JSON object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holderView = null;
		if (view == null) {
			view = View.inflate(mContext, R.layout.my_share_baking_item, null);
			holderView = new ViewHolder();
			holderView.img_shareFront = (ImageView) view.findViewById(R.id.share_FrontImg);
			holderView.txt_share_mark = (TextView) view.findViewById(R.id.txt_share_Score);
			holderView.txt_shareTitle = (TextView) view.findViewById(R.id.shareTitle);
			view.setTag(holderView);
		} else {
			holderView = (ViewHolder) view.getTag();
		}

		try {
			// Declared final so the click listener below can read this row's data when the row is
			// tapped.
			final JSONObject share = lists.get(position);
			// Surrounding whitespace is trimmed from the image URL before loading.
			imageLoader.displayImage(share.getString("ProductImage").trim(), holderView.img_shareFront,
					commonOptions, animateFirstListener);
			// At most the first three characters of Marks are shown, e.g. "4.56" shows as "4.5" and
			// "5" stays "5".
			String marks = share.getString("Marks");
			holderView.txt_share_mark.setText(marks.substring(0, Math.min(3, marks.length())));
			holderView.txt_shareTitle.setText(share.getString("Title"));
			// The listener is replaced on every bind, so a recycled row always opens the bake it
			// currently shows.
			view.setOnClickListener(new View.OnClickListener() {
				// Created once per listener, so repeated taps reuse the same Intent and overwrite
				// its extras.
				Intent intent = new Intent();

				@Override
				public void onClick(View v) {
					try {
						intent.putExtra("BakingID",share.getString("BakingID"));
						intent.putExtra("Marks", share.getString("Marks"));
						intent.putExtra("Title", share.getString("Title"));
						intent.putExtra("MemName", share.getString(
								"MemName"));
						intent.putExtra("MemCredit", share.getString(
								"MemCredit"));
					} catch (JSONException e) {
						// A missing key skips the extras after it, but the activity is still
						// started.
						e.printStackTrace();
					}
					intent.setClass(mContext,BakingDetailSecondActivity.class);
					mContext.startActivity(intent);
				}
			});

		} catch (Exception e) {
		}

		// If binding throws, the remaining fields and the click listener keep whatever the
		// recycled row held before.
		return view;
	}

	private class ViewHolder {
		public TextView txt_shareTitle;
		public TextView txt_share_mark;
		public ImageView img_shareFront;
	}

}
