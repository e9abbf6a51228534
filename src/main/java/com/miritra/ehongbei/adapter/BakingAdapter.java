/*
 * Binds a list of baking JSON records to list rows showing the product image, read, comment and
 * favourite counts, the author's avatar, name and level badge, the title, the time and the score.
 * The constructor reads the member rank rules once, and each bind uses them through getLevelImgUri
 * to turn the author's MemCredit into a badge image in the assets. getView reuses row views
 * through a ViewHolder kept in the view tag, fills the row from its JSON object, and sets an
 * avatar click that opens PersonalMainActivity with the author's details. A missing key or a wrong
 * type inside the try stops the rest of that row's binding, and the fields not yet set keep their
 * previous content.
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
import com.miritra.MemInfo;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.PersonalMainActivity;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.customWidget.AutoChangeSizeTextView;
import com.miritra.ehongbei.database.MemInfoHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BakingAdapter extends BaseAdapter {

	private Context mContext;
	private List<JSONObject> lists;
	private ImageLoadingListener animateFirstListener = new BakingDisplayListener();
	private DisplayImageOptions commonOptions;
	private DisplayImageOptions roundOptions;
	protected ImageLoader imageLoader;

	// 会员等级规则
	private List<Map<String, String>> ruleList;

	/**
	 * Loads the rank rules from the "memrankrule" helper and closes the helper at once, so every
	 * later level lookup uses this in-memory list.
	 */
	public BakingAdapter(Context mContext, List<JSONObject> lists,
			ImageLoader imageLoader) {
		super();
		this.mContext = mContext;
		this.lists = lists;
		commonOptions = Common.options;
		roundOptions = Common.roundOptions;
		this.imageLoader = imageLoader;
		MemInfoHelper mHelper = new MemInfoHelper(mContext, "memrankrule");
		ruleList = mHelper.getMemRankRule();
		mHelper.close();
	}

	@Override
	public int getCount() {
		return lists.size();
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
		// A row is inflated only when no recycled view is given, and its looked-up children are
		// cached in a ViewHolder stored as the view's tag, so a recycled row skips findViewById.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.ac_baking_list_item_test, null);
			holder = new ViewHolder();
			holder.backImageView = (ImageView) convertView
					.findViewById(R.id.imageview_background);
			holder.textview_read = (TextView) convertView
					.findViewById(R.id.textview_read);
			holder.textview_review = (TextView) convertView
					.findViewById(R.id.textview_review);
			holder.textview_favorite = (TextView) convertView
					.findViewById(R.id.textview_favorite);
			holder.imageview_avatar = (ImageView) convertView
					.findViewById(R.id.imageview_avatar);
			holder.textview_username = (TextView) convertView
					.findViewById(R.id.textview_username);
			holder.imageview_userlevel = (ImageView) convertView
					.findViewById(R.id.imageview_userlevel);
			holder.textview_bakingname = (AutoChangeSizeTextView) convertView
					.findViewById(R.id.textview_bakingname);
			holder.textview_publishtime = (TextView) convertView
					.findViewById(R.id.textview_publishtime);
			holder.textview_score = (TextView) convertView
					.findViewById(R.id.textview_score);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			JSONObject baking = lists.get(position);
			imageLoader.displayImage(baking.getString("ProductImage"),
					holder.backImageView, commonOptions, animateFirstListener);
			holder.textview_read.setText(baking.getString("ReadNum"));
			holder.textview_review.setText(baking.getString("CommentCount"));
			holder.textview_favorite.setText(baking.getString("FavorNum"));
			String avatarURL = baking.getString("AvatarURL");
			// An empty AvatarURL shows the bundled default drawable instead of starting a load.
			if (avatarURL.length() == 0) {
				holder.imageview_avatar
						.setImageResource(R.drawable.useradapter_default);
			} else {
				// When MiritraSDK.judgeURL returns false, the value is treated as a bare name and
				// the fixed image base prefix is put in front of it, so "a.jpg" becomes the base
				// followed by "a.jpg".
				if(!MiritraSDK.judgeURL(avatarURL)){
					avatarURL =  "http://img.example/images/"+avatarURL;
				}
				imageLoader.displayImage(
						avatarURL,
						holder.imageview_avatar, roundOptions,
						animateFirstListener);
			}
			holder.textview_username.setText(baking.getString("MemName"));
			// The badge comes from the assets path built by getLevelImgUri, and the integer
			// MemCredit selects the rank rule.
			imageLoader.displayImage(
					getLevelImgUri(baking.getInt("MemCredit")),
					holder.imageview_userlevel, commonOptions,
					animateFirstListener);
			holder.textview_bakingname.setText(baking.getString("Title"));
			holder.textview_publishtime.setText(baking.getString("CreatedTime"));
			// Shows at most the first three characters of Marks, e.g. "4.56" becomes "4.5" and "5"
			// stays "5".
			String marks = baking.getString("Marks");
			holder.textview_score.setText(marks.substring(0, Math.min(3, marks.length())));

			// 跳转到个人主页
			final String MemID = baking.getString("MemID");
			final String avatarUrl = baking.getString("AvatarURL");
			final String isFavor = baking.getString("isFavor");
			final String MemName = baking.getString("MemName");
			final int MemCredit = baking.getInt("MemCredit");
			holder.imageview_avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("MemID", MemID);
					intent.putExtra("AvatarURL", avatarUrl);
					intent.putExtra("MemName", MemName);
					intent.putExtra("MemCredit", MemCredit);
					intent.putExtra("isFavor", isFavor);
					intent.setClass(mContext, PersonalMainActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception e) {
		}
		return convertView;
	}

	/**
	 * Holds one row's child views, so they are looked up once per inflated view.
	 */
	private class ViewHolder {
		public ImageView backImageView;
		public TextView textview_read;
		public TextView textview_review;
		public TextView textview_favorite;
		public ImageView imageview_avatar;
		public TextView textview_username;
		public ImageView imageview_userlevel;
		public AutoChangeSizeTextView textview_bakingname;
		public TextView textview_publishtime;
		public TextView textview_score;

	}

	// 根据等级信息获取等级图片资源路径
	private String getLevelImgUri(Integer score) {
		Map<?, ?> levelMap = MemInfo.getMemRankMap(ruleList, score);
		String levelImgUri = (String) levelMap.get("code");
		return "assets://user_level_img/" + levelImgUri + ".png";
	}

}
