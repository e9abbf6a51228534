/*
 * Sends failed JSON HTTP responses to a UI callback, tagged with the request code given at
 * construction.
 */
package com.miritra;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;

public class MiritraJsonHttpResponseHandler extends JsonHttpResponseHandler {
	private MiritraAsyncHttpClient.HttpPostUIupdate uIupdate;
	private int requestCode = 0;
	
	public MiritraJsonHttpResponseHandler( MiritraAsyncHttpClient.HttpPostUIupdate uIupdate,int code){
		this.uIupdate = uIupdate;
		this.requestCode = code;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		// The raw response text is only logged; the callback gets the request code, status code
		// and a null body, and a null callback gets nothing.
		Log.v("HONGBEIDASHI", "noJsonFailureResponse:  "+responseString);
		if(uIupdate != null){
			uIupdate.afterPostFailure(requestCode, statusCode, null);
		}
	}

	
}
