/*
 * One shared instance runs one location request per getLocation call. Each call builds a new
 * LocationClient with GPS on and bd09ll coordinates. On the first fix the listener unregisters
 * itself, stops the client, merges latitude and longitude into AccountIdentify and then calls the
 * callback.
 */
package com.miritra.ehongbei.bdLocation;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.miritra.AccountIdentify;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the location client for the device's position once, stores it in AccountIdentify
 * (latitude, longitude as Double) and then calls back.
 */
public class GetLocation {

	public interface AfterGetLocation {
		void afterReceiveLocation();
	}

	private static GetLocation getLocation;
	private Context context;

	private GetLocation(Context context) {
		// Keeps the application context rather than the caller's, so the shared instance does not
		// hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized GetLocation getInstance(Context context) {
		if (getLocation == null) {
			getLocation = new GetLocation(context);
		}
		// Set again on every call, even when the instance already exists.
		getLocation.context = context.getApplicationContext();
		return getLocation;
	}

	public void getLocation(final AfterGetLocation afterGetLocation) {
		final LocationClient locationClient = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				locationClient.unRegisterLocationListener(this);
				locationClient.stop();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(AccountIdentify.LATITUDE, location.getLatitude());
				map.put(AccountIdentify.LONGITUDE, location.getLongitude());
				// Stored before the callback runs, so afterReceiveLocation can read the new
				// position from AccountIdentify.
				AccountIdentify.getInstance().addUserInfo(map);
				afterGetLocation.afterReceiveLocation();
			}
		});
		locationClient.start();
	}
}
