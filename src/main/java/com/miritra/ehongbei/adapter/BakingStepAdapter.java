/*
 * Binds recipe-step JSON objects to rows with a step image, a numbered "STEP." title and a
 * description. getView reuses rows through a ViewHolder kept in the view tag. Any exception while
 * reading a step ends that row's binding early and leaves the remaining fields unchanged.
 */
package com.miritra.ehongbei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritra.Common;
import com.miritra.ehongbei.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONObject;

public class BakingStepAdapter extends BaseAdapter {

	private Context mContext;
	private List<JSONObject> lists;
	private ImageLoadingListener animateFirstListener = new BakingDisplayListener();
	private DisplayImageOptions commonOptions;
	protected ImageLoader imageLoader;

	public BakingStepAdapter(Context mContext, List<JSONObject> lists,
			ImageLoader imageLoader) {
		super();
		this.mContext = mContext;
		this.lists = lists;
		commonOptions = Common.options;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return lists == null ? 0 : lists.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.newbaking_showstep_listview_item, null);
			holder = new ViewHolder();
			holder.img_step = (ImageView) convertView
					.findViewById(R.id.image_step);
			holder.textview_desc = (TextView) convertView
					.findViewById(R.id.text_desc);
			holder.textview_title = (TextView) convertView
					.findViewById(R.id.text_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			
			JSONObject step = lists.get(position);
			// StepImg is passed to the loader as given, with no base prefix added.
			imageLoader.displayImage(
					step.getString("StepImg"),
					holder.img_step, commonOptions,
					animateFirstListener);
			// 设置step的标题
			int stepNumber = step.getInt("StepNum") + 1;
			// StepNum is shown plus one, and single digits get a leading zero: StepNum 0 gives
			// "STEP.01", StepNum 8 gives "STEP.09" and StepNum 9 gives "STEP.10".
			if(stepNumber>9)
				
				holder.textview_title.setText("STEP."+stepNumber);	
			else
				holder.textview_title.setText("STEP.0"+stepNumber);	
			// The description is set last, so a failure on an earlier key leaves it unset.
			holder.textview_desc.setText(step.getString("Desc"));
 
		} catch (Exception e) {
		}
		return convertView;
	}

	private class ViewHolder {
		public ImageView img_step;
		public TextView textview_desc;
		public TextView textview_title;
	}

}
