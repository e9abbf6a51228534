/*
 * Lists baking records as rows with the title, the comment, read and favourite counts, the score
 * and the product image, and a tap on a row opens BakingDetailSecondActivity for that baking.
 * getCount and getItem treat a null list as empty. getView recycles rows through a ViewHolder in
 * the view tag and fills them from the row's JSONObject inside a try that logs JSONException. It
 * then sets a row click listener that reads the extras from the same object when tapped.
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
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.bakingdetail.BakingDetailSecondActivity;
import com.miritra.ehongbei.customWidget.AutoChangeSizeTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BakingFavorAdapter extends BaseAdapter {
	private Context mContext;
	private List<JSONObject> mdata;
	private ImageLoadingListener animateFirstListener = new BakingDisplayListener();
	private ImageLoader imageLoader;
	private DisplayImageOptions commomOptions;
	public BakingFavorAdapter(Context mContext, ImageLoader imageLoader ,List<JSONObject> mdata) {
		this.mContext = mContext;
		this.mdata = mdata;
		this.imageLoader = imageLoader;
		commomOptions = Common.options;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so getView is not called for it.
		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) {
		return mdata == null ? null : mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.my_baking_favor_list_item, null);
			holder = new ViewHolder();
			holder.bakingImageView = (ImageView) convertView.findViewById(R.id.baking_FrontImg);
			holder.textview_bakingname = (AutoChangeSizeTextView) convertView.findViewById(R.id.baking_name);
			holder.textview_comment = (TextView) convertView.findViewById(R.id.baking_commentCount);
			holder.textview_favor = (TextView) convertView.findViewById(R.id.baking_collectCount);
			holder.textview_read = (TextView) convertView.findViewById(R.id.baking_readCount);
			holder.textview_score = (TextView) convertView.findViewById(R.id.baking_mark);
			

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The object is fetched before the try and kept final so that the click listener below
		// reads this row's record.
		final JSONObject baking = mdata.get(position);
		try {
			holder.textview_bakingname.setText(baking.getString("Title"));
			holder.textview_comment.setText(baking.getString("CommentCount"));
			holder.textview_read.setText(baking.getString("ReadNum"));
			// At most the first three characters of Marks are shown, so "4.56" shows as "4.5" and
			// "5" stays "5".
			String marks = baking.getString("Marks");
			holder.textview_score.setText(marks.substring(0, Math.min(3, marks.length())));
			
			String productimg = baking.getString("ProductImage");
			// Values for which MiritraSDK.judgeURL returns false get the fixed image base prefix,
			// so "a.jpg" becomes the base followed by "a.jpg".
			if(!MiritraSDK.judgeURL(productimg)){
				productimg = "http://img.example/images/"+productimg;
			}
			imageLoader.displayImage(
					productimg,
					holder.bakingImageView, commomOptions,
					animateFirstListener);
			// A JSONException on any earlier key skips this line and the listener setup below for
			// this bind.
			holder.textview_favor.setText(baking.getString("FavorNum"));
		
			
			// 设置跳转至BakingDetailSecondActivity
			convertView.setOnClickListener(new View.OnClickListener() {
				// The Intent is created once per listener, and each click puts the same keys
				// again, overwriting the earlier values.
				Intent intent = new Intent();
				@Override
				public void onClick(View v) {
					try {
						intent.putExtra("BakingID", baking.getString("BakingID"));
						intent.putExtra("Marks", baking.getString("Marks"));
						intent.putExtra("Title", baking.getString("Title"));
						intent.putExtra("MemName", baking.getString("MemName"));
						intent.putExtra("MemCredit", baking.getString("MemCredit"));
							
					} catch (JSONException e) {
						e.printStackTrace();
					}
					intent.setClass(mContext, BakingDetailSecondActivity.class);
					mContext.startActivity(intent);
					
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder {
		public ImageView bakingImageView;
		public AutoChangeSizeTextView textview_bakingname;
		public TextView textview_read;
		public TextView textview_score;
		public TextView textview_comment;
		public TextView textview_favor;
		
	}
	
}
