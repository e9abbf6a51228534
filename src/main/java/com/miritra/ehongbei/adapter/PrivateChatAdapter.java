/*
 * Backs a chat-style list of private messages stored as JSON objects, showing each message's
 * Content beside a round avatar. The constructor reads the logged-in member's ID once.
 * getItemViewType compares that ID with a message's FromMemID to choose a right-hand layout for
 * the user's own messages and a left-hand one for the other party's. getView inflates or recycles
 * the matching layout through a HolderView tag, then picks the local or target avatar URL given to
 * the constructor. The fields chat and avatarUrl are overwritten on every call, so they hold only
 * the values of the row handled last.
 */
package com.miritra.ehongbei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritra.AccountIdentify;
import com.miritra.Common;
import com.miritra.MiritraSDK;
import com.miritra.ehongbei.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信数据适配器
 */

public class PrivateChatAdapter extends BaseAdapter  {

	/**
	 * Both type values must lie in 0..getViewTypeCount()-1, which ListView needs so it can keep a
	 * separate recycle pool for each type.
	 */
	private static final int TYPE_LOCAL = 0;  //自己发出的消息
	private static final int TYPE_REMOTE = 1;  //自己收到的消息
	private static final int VIEW_TYPE_COUNT = 2;  //视图类型数
	/**
	 * Reassigned by both getItemViewType and getView, so it holds the message of whichever row was
	 * handled last.
	 */
	private JSONObject chat; //单条私信内容

	private List<JSONObject> lists;
	private DisplayImageOptions roundOptions;
	protected ImageLoader imageLoader;
	/**
	 * This one listener instance serves every avatar load the adapter starts.
	 */
	private ImageLoadingListener animateFirstListener = new BakingDisplayListener();//imageLoader加载监听器
	private String localName,localUrl,targetName,targetUrl;
	private String avatarUrl;//用户头像
	private String localID;//当前用户ID
	private Context mContext;
	private int index;

	public PrivateChatAdapter(Context context, List<JSONObject> lists,
							  ImageLoader imageLoader, int itemType, String localName,
							  String localURL, String targetName, String targetURL) {
		mContext = context;
		this.lists = lists;
		this.localName = localName;
		this.localUrl = localURL;
		this.targetName = targetName;
		this.targetUrl = targetURL;
		this.roundOptions = Common.roundOptions;
		this.imageLoader = imageLoader;
		// Concatenating with an empty string makes the ID a String for the equals checks below; a
		// null result would become the text "null".
		this.localID = "" + AccountIdentify.getInstance().getUserInfo("memid");

	}

	@Override
	public int getCount() {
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


	public void setIndex(int index) {
		this.index = index;
	}


	 @Override
	 public int getItemViewType(int position) {
		// 区分私信发件者
		String fromID="";
		 chat = lists.get(position);
	    try {
			 // If FromMemID is missing, the exception is printed and fromID stays empty, so the
			 // message counts as remote unless localID is also empty.
			 fromID = chat.getString("FromMemID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return localID.equals(fromID) ? TYPE_LOCAL : TYPE_REMOTE;
	 }


	@Override
	 public int getViewTypeCount() {
	     return VIEW_TYPE_COUNT;
	 }


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		String fromID = "";
		HolderView holderView = null;//已创建好的组件
		try {
			fromID= lists.get(position).getString("FromMemID");//发送私信的用户ID
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//根据私信内容布局需求填充当前view
	    int type = getItemViewType(position);
	    // A fresh row inflates the right-hand layout for own messages and the left-hand one for
	    // received messages; both layouts must contain img_owner and chat_content.
	    if (view == null) {
			switch (type) {
			case TYPE_LOCAL:
				view = View.inflate(mContext, R.layout.private_letter_item_right, null);
				holderView = new HolderView();
				holderView.img_avatar = (ImageView) view.findViewById(R.id.img_owner);
				holderView.txt_content = (TextView) view.findViewById(R.id.chat_content);
				view.setTag(holderView);
				break;
			case TYPE_REMOTE:
				view = View.inflate(mContext, R.layout.private_letter_item_left, null);
				holderView = new HolderView();
				holderView.img_avatar = (ImageView) view.findViewById(R.id.img_owner);
				holderView.txt_content = (TextView) view.findViewById(R.id.chat_content);
				view.setTag(holderView);
				break;
			}
	    } else {
			// ListView only hands back a convertView of the same view type, so a recycled view
			// already carries a HolderView for this type's layout.
			switch (type) {
			case TYPE_LOCAL:
				holderView = (HolderView) view.getTag();
				break;
			case TYPE_REMOTE:
				holderView = (HolderView) view.getTag();
				break;
			}
	    }

		try {
			//私信信息
			chat = lists.get(position);
			//根据收发者网号判断私信和头像来源
			if(localID.equals(fromID) ){
				// The avatar follows the same sender test as the view type: own messages show
				// localUrl, all others targetUrl.
				avatarUrl = localUrl;
			}else{
				avatarUrl = targetUrl;
			}
			switch (type) {
			case TYPE_LOCAL:
				holderView.txt_content.setText(chat.getString("Content"));

				System.out.println("avatarUrl:"+avatarUrl);
				if (avatarUrl == null || avatarUrl.length() == 0) { //表示当前用户头像无效
					holderView.img_avatar.setImageResource(R.drawable.useradapter_default);
				} else {
					// A value that MiritraSDK.judgeURL does not accept gets the image base path in
					// front, so "a.png" becomes that path followed by "a.png".
					if (!MiritraSDK.judgeURL(avatarUrl)) {
						avatarUrl = "http://img.example/images/" + avatarUrl;
					}

					if (avatarUrl != null && avatarUrl.length() != 0) {
						imageLoader.displayImage(avatarUrl, holderView.img_avatar,
								roundOptions, animateFirstListener);
					} else {
						holderView.img_avatar.setImageResource(R.drawable.useradapter_default);
					}
				}
				break;
			case TYPE_REMOTE:
				holderView.txt_content.setText(chat.getString("Content"));

				System.out.println("avatarUrl:"+avatarUrl);
				if (avatarUrl == null || avatarUrl.length() == 0) { //表示当前用户头像无效
					holderView.img_avatar.setImageResource(R.drawable.useradapter_default);
				} else {
					if (!MiritraSDK.judgeURL(avatarUrl)) {
						avatarUrl = "http://img.example/images/" + avatarUrl;
					}

					if (avatarUrl != null && avatarUrl.length() != 0) {
						imageLoader.displayImage(avatarUrl, holderView.img_avatar,
								roundOptions, animateFirstListener);
					} else {
						holderView.img_avatar.setImageResource(R.drawable.useradapter_default);
					}
				}

				break;
			}
		}catch (Exception e) {
		}

		// Any exception while filling, such as a missing Content key, is caught and ignored, and
		// the view is returned as far as it was filled.
		return view;
	}

	private class HolderView {
		public TextView txt_content;
		public ImageView img_avatar;
	}

}
