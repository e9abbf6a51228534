/*
 * Shows comment records in reverse list order, with the author's avatar, name, creation time and
 * text. A reply (CommentType 1) is prefixed with "回复" and the addressed member's name. getView
 * recycles rows through a HolderView in the view tag and binds inside a try, so a missing key
 * stops that row's binding silently. Avatar names that are not full URLs get the fixed image base
 * prefix, and an empty or null avatar falls back to a default drawable.
 */
package com.miritra.ehongbei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritra.Common;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

	private Context mContext;
	private List<JSONObject> lists;
	private ImageLoadingListener animateFirstListener = new BakingDisplayListener();
	private DisplayImageOptions roundOptions;
	/**
	 * Holds the record most recently bound by getView, and each call overwrites it.
	 */
	private JSONObject comment;
	protected ImageLoader imageLoader;
	private int itemType;
	private int size;
	public CommentAdapter(Context mContext, List<JSONObject> lists,
			ImageLoader imageLoader,int itemType) {
		super();
		this.mContext = mContext;
		this.lists = lists;
		roundOptions = Common.roundOptions;
		this.imageLoader = imageLoader;
		this.itemType = itemType;
	}

	@Override
	public int getCount() {
		return lists == null ? 0 : lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holder = null;
		if (convertView == null) {
			convertView = View
					.inflate(mContext, R.layout.comment_list_item, null);
			holder = new HolderView();
			holder.img_avatar = (ImageView) convertView
					.findViewById(R.id.img_owner);
			holder.txt_name = (TextView) convertView
					.findViewById(R.id.mem_name);
			holder.txt_time = (TextView) convertView
					.findViewById(R.id.comment_time);
			holder.txt_content = (TextView) convertView
					.findViewById(R.id.comment_content);
			convertView.setTag(holder);
		} else {
			holder = (HolderView) convertView.getTag();
		}

		try {
			int size = lists.size();
			// Indexes from the end of the list; with 5 comments, position 0 shows lists.get(4) and
			// position 4 shows lists.get(0).
			comment = lists.get(size-position - 1);// 反序
			String avatarUrl = comment.getString("AvatarURL");
			// A null or empty avatar uses the bundled default drawable; other values get the base
			// prefix when MiritraSDK.judgeURL returns false.
			if (avatarUrl != null && avatarUrl.length() != 0) {
				if(!MiritraSDK.judgeURL(avatarUrl)){
					avatarUrl =  "http://img.example/images/"+avatarUrl;
				}
				imageLoader.displayImage(
						avatarUrl,
						holder.img_avatar, roundOptions, animateFirstListener);
			} else {
				holder.img_avatar.setImageResource(R.drawable.useradapter_default);
			}
			
			// Type 0 shows the content as is. Type 1 becomes "回复" + AtMemName + ":" + Content, so
			// AtMemName "A" and Content "ok" show "回复A:ok". Any other type sets neither the name
			// nor the content.
			switch (comment.getInt("CommentType")) {
			case 0:
				holder.txt_name.setText(comment.getString("MemName"));
				holder.txt_content.setText(comment.getString("Content"));
				break;
			case 1:
				holder.txt_name.setText(comment.getString("MemName"));
				holder.txt_content.setText("回复"+comment.getString("AtMemName")+":"+comment.getString("Content"));
				break;

			default:
				break;
			}
			// The time is set after the switch, so a missing key inside a case also leaves the
			// time unset.
			holder.txt_time.setText(comment.getString("CreatedTime"));
		} catch (Exception e) {

		}
		return convertView;
	}

	private class HolderView {
		public ImageView img_avatar;
		public TextView txt_time;
		public TextView txt_name;
		public TextView txt_content;
	}

}
