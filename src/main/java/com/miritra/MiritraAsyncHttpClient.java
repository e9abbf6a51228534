package com.miritra;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * One loopj client shared by every request of the app. The network clients extend this class
 * and report back through HttpPostUIupdate.
 */
public class MiritraAsyncHttpClient {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Screen side of a request: the activity it runs in, and the callbacks that receive the
	 * request code given with the request.
	 */
	public interface HttpPostUIupdate {
		Activity getContextActivity();

		void afterPostSuccess(int requestCode, int statusCode, JSONObject response);

		void afterPostFailure(int requestCode, int statusCode, JSONObject response);
	}

	/**
	 * Also told how much of an upload has been written.
	 */
	public interface HttpPostProgressUIupdate extends HttpPostUIupdate {
		void onProgress(int bytesWritten, int totalSize);
	}

	// form-encoded post
	public static RequestHandle post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		return client.post(url, params, responseHandler);
	}

	// post with a JSON body
	public static RequestHandle JsonPost(Context context, String url, HttpEntity entity,
			AsyncHttpResponseHandler responseHandler) {
		return client.post(context, url, entity, "application/json", responseHandler);
	}
}
