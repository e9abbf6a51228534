/*
 * Shows the authors a user follows, one row per JSON object, with avatar, name, baking level and
 * baking credit. getView recycles rows via a HolderView tag. It attaches a click listener that
 * passes MemID, MemName, MemCredit and AvatarURL to PersonalMainActivity, then fills the text and
 * loads the round avatar.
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
import com.miritra.ehongbei.PersonalMainActivity;
import com.miritra.ehongbei.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注作者列表适配器
 */
public class StoreArthorFavorAdapter extends BaseAdapter {
	private List<JSONObject> lists;
	private int size = 0;
	private DisplayImageOptions roundOptions;
	protected ImageLoader imageLoader;
	private ImageLoadingListener animateFirstListener = new BakingDisplayListener();
	private Context mContext;
	private int itemType;

	public StoreArthorFavorAdapter(Context context, List<JSONObject> lists, ImageLoader imageLoader, int itemType) {
		mContext = context;
		this.lists = lists;
		this.size = lists.size();
		this.roundOptions = Common.roundOptions;
		this.imageLoader = imageLoader;
		this.itemType = itemType;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return (lists!=null) ? lists.size():0;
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
		// Final so the click listener can read this author's data when the row is tapped.
		final JSONObject dataObject = lists.get(position);
		System.out.println(dataObject.toString());
		View view = convertView;
		HolderView holderView = null;
		if (view == null) {
			view = View.inflate(mContext, R.layout.my_arthor_favor_item, null);
			holderView = new HolderView();
			holderView.img_avatar = (ImageView) view.findViewById(R.id.img_owner);
			holderView.txt_name = (TextView) view.findViewById(R.id.txt_name);
			holderView.txt_dengji = (TextView) view.findViewById(R.id.hongbei_level);
			holderView.txt_jifen = (TextView) view.findViewById(R.id.hongbei_mark);
			view.setTag(holderView);
		} else {
			holderView = (HolderView) view.getTag();
		}
		//跳转到个人主页
		view.setOnClickListener(new View.OnClickListener() {
			// One Intent per listener, so repeated taps overwrite the same extras.
			Intent intent = new Intent();

			@Override
			public void onClick(View v) {
				try {
					intent.putExtra("MemID", dataObject.getString("MemID"));
					intent.putExtra("MemName", dataObject.getString("MemName"));
					// MemCredit is passed as an int extra even though the row shows it as a
					// string; a non-numeric value throws here and skips the AvatarURL extra.
					intent.putExtra("MemCredit", dataObject.getInt("MemCredit"));
					// The raw AvatarURL is passed on, without the base path that is added for
					// display.
					intent.putExtra("AvatarURL", dataObject.getString("AvatarURL"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(mContext, PersonalMainActivity.class);
				mContext.startActivity(intent);
			}
		});
		//填充内容
		try {
			// Level and credit are shown behind fixed Chinese labels meaning "baking level:" and
			// "baking credit:".
			holderView.txt_dengji.setText("烘焙等级:" + dataObject.getString("CreditLevel"));
			holderView.txt_name.setText(dataObject.getString("MemName"));
			holderView.txt_jifen.setText("烘焙积分:" + dataObject.getString("MemCredit"));
			// An empty AvatarURL falls back to the default avatar; a missing key throws and leaves
			// the previous image in place.
			if (dataObject.getString("AvatarURL") != null && dataObject.getString("AvatarURL").length() != 0) {
				String avataruri = dataObject.getString("AvatarURL");
				if (avataruri != null && avataruri.length() != 0) {
					// A value that MiritraSDK.judgeURL does not accept gets the image base path in
					// front, so "a.png" becomes that path followed by "a.png".
					if (!MiritraSDK.judgeURL(avataruri)) {
						avataruri = "http://img.example/images/" + avataruri;
					}
					imageLoader.displayImage(avataruri, holderView.img_avatar, roundOptions, animateFirstListener);
				} else {
					holderView.img_avatar.setImageResource(R.drawable.useradapter_default);
				}
			} else {
				holderView.img_avatar.setImageResource(R.drawable.useradapter_default);
			}
		} catch (Exception e) {
		}
		return view;
	}

	private class HolderView {
		public TextView txt_name;
		public ImageView img_avatar;
		public TextView txt_jifen;
		public TextView txt_dengji;
	}
}
