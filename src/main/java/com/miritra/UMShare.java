/*
 * Each share call sets the media on the controller and then starts a direct or an editor share,
 * with a listener built for that baking and dialog. The listener shows the dialog when the share
 * starts. On failure it dismisses the dialog and shows a toast. On success it sends a signed
 * ShareBaking request with the baking, the member and the platform, and hands the dialog, still
 * showing, to BakingAsyncHttpClient.
 */
package com.miritra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.network.BakingAsyncHttpClient;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

/**
 * Shares a baking through the Umeng social service; a finished share is reported to the backend.
 */
public class UMShare {

	private Activity activity;
	private UMSocialService mController;

	public UMShare(Activity activity) {
		this.activity = activity;
		// Each UMShare gets the controller for the share descriptor; getController gives callers
		// access to it.
		this.mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}

	public UMSocialService getController() {
		return mController;
	}

	// shares without the share editor
	public void directShare(UMediaObject content, SHARE_MEDIA platform, String bakingId,
			ProgressDialog progressDialog) {
		// The controller shares the media set on it, so this must run before directShare or
		// postShare.
		mController.setShareMedia(content);
		mController.directShare(activity, platform, shareListener(bakingId, progressDialog));
	}

	// shares through the platform's share editor
	public void postShare(UMediaObject content, SHARE_MEDIA platform, String bakingId,
			ProgressDialog progressDialog) {
		mController.setShareMedia(content);
		mController.postShare(activity, platform, shareListener(bakingId, progressDialog));
	}

	private SocializeListeners.SnsPostListener shareListener(final String bakingId,
			final ProgressDialog progressDialog) {
		return new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				progressDialog.show();
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				if (eCode != StatusCode.ST_CODE_SUCCESSED) {
					// Dismissed here only on failure; on success the dialog stays visible and is
					// passed on with the report request.
					progressDialog.dismiss();
					Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
					return;
				}
				RequestParams params = MiritraSDK.combine_sys_para("ShareBaking", new RequestParams());
				params.put("BakingID", bakingId);
				params.put("MemID", String.valueOf(AccountIdentify.getInstance().getUserInfo(AccountIdentify.MEMID)));
				// ShareTo is the platform enum's toString form.
				params.put("ShareTo", platform.toString());
				BakingAsyncHttpClient.shareBakingPost(activity,
						"http://api.bakery.example/BakeServ/Baking/ShareBaking", params, progressDialog);
			}
		};
	}
}
