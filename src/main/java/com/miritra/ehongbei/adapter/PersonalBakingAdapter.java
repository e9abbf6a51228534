/*
 * Lists baking records for the personal page as rows with the title, the comment, read and
 * favourite counts, the score and the product image, and a tap opens BakingDetailSecondActivity.
 * getView reuses rows through a ViewHolder in the view tag. It binds the fields in one try block
 * and registers the click listener in a second one, so the listener is set even when a field key
 * is missing. Image names without the fixed image base prefix get it added, both for display and
 * for the extras passed on click.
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
import com.miritra.ehongbei.customWidget.AutoChangeSizeTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalBakingAdapter extends BaseAdapter {
	private Context mContext;
	private List<JSONObject> mdata;
	private ImageLoadingListener animateFirstListener = new BakingDisplayListener();
	private ImageLoader imageLoader;
	private DisplayImageOptions commomOptions;

	public PersonalBakingAdapter(Context mContext, ImageLoader imageLoader,List<JSONObject> mdata) {
		this.mContext = mContext;
		this.mdata = mdata;
		this.imageLoader = imageLoader;
		 commomOptions = Common.options;
	}

	@Override
	public int getCount() {
		return mdata == null ? 0 : mdata.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list returns a null item, matching the zero count above.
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
			convertView = View.inflate(mContext, R.layout.person_main_list_item, null);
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
		// Kept final so the click listener reads this row's record when tapped.
		final JSONObject item = mdata.get(position);
		try {
			holder.textview_bakingname.setText(item.getString("Title"));
			holder.textview_comment.setText(item.getString("CommentCount"));
			holder.textview_read.setText(item.getString("ReadNum"));
			// At most the first three characters of Marks are shown, so "4.56" shows as "4.5" and
			// "5" stays "5".
			String marks = item.getString("Marks");
			holder.textview_score.setText(marks.substring(0, Math.min(3, marks.length())));
			// The check here is whether the value already contains the base prefix, not judgeURL.
			// Values that contain it are loaded as is; otherwise "a.jpg" becomes the base followed
			// by "a.jpg".
			if(item.getString("ProductImage").contains("http://img.example/images/"))
				imageLoader.displayImage(
					item.getString("ProductImage"),
					holder.bakingImageView, commomOptions,
					animateFirstListener);
			else
				imageLoader.displayImage(
						"http://img.example/images/"+item.getString("ProductImage"),
						holder.bakingImageView, commomOptions,
						animateFirstListener);
				
			holder.textview_favor.setText(item.getString("FavorNum"));
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A separate try keeps the click listener independent of failures in the field binding
		// above.
		try {
			// 设置跳转至BakingDetailSecondActivity
			convertView.setOnClickListener(new View.OnClickListener() {
				// BakingID is read when the listener is created, so a missing BakingID throws
				// here, and the catch below leaves this bind without a new listener.
				String bakingID=item.getString("BakingID");
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					try {
						System.out.println("ProductImage---"+item.getString("ProductImage"));
						System.out.println("AvatarURL---"+item.getString("AvatarURL"));
						intent.putExtra("BakingID", bakingID);
						// ProductImage and AvatarURL are given the same prefix treatment at click
						// time, so the detail screen receives values that contain the base prefix.
						if(item.getString("ProductImage").contains("http://img.example/images/"))
							intent.putExtra("ProductImage",item.getString("ProductImage"));
						else
							intent.putExtra("ProductImage","http://img.example/images/"+item.getString("ProductImage"));
						if(item.getString("AvatarURL").contains("http://img.example/images/"))
							intent.putExtra("AvatarURL",item.getString("AvatarURL"));
						else
							intent.putExtra("AvatarURL","http://img.example/images/"+item.getString("AvatarURL"));						
						intent.putExtra("Marks", item.getString("Marks"));
						intent.putExtra("Title", item.getString("Title"));
						intent.putExtra("MemName", item.getString("MemName"));
						intent.putExtra("MemCredit", item.getString("MemCredit"));
						
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
						// 跳转至BakingDetailSecondActivity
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
