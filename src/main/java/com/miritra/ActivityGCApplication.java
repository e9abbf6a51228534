/*
 * Runs once when the process starts. It makes itself reachable through getInstance, gives the
 * image loader Common.options as its defaults, starts the map SDK, and sends push messages and
 * notification clicks to one MiritraUmengPushHandler. Screens register through addActivity, which
 * MiritraSDK.beforeActivity calls, and exit finishes them all. Both methods are synchronized on
 * the instance, so a registration and an exit never interleave.
 */
package com.miritra;

import android.app.Activity;
import android.app.Application;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: sets up the image loader, the map SDK and push, and keeps the open
 * activities so that exit() can close them all.
 */
public class ActivityGCApplication extends Application {

	/**
	 * Set in onCreate; getInstance returns null until the Application has been created.
	 */
	private static ActivityGCApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityGCApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(Common.options).build());
		SDKInitializer.initialize(this);

		PushAgent pushAgent = PushAgent.getInstance(this);
		pushAgent.enable();
		MiritraUmengPushHandler pushHandler = new MiritraUmengPushHandler();
		pushAgent.setMessageHandler(pushHandler.messageHandler);
		pushAgent.setNotificationClickHandler(pushHandler.notificationClickHandler);
	}

	public synchronized void addActivity(Activity activity) {
		// Walks backwards so that removing index i does not shift entries still to be checked;
		// dropping finishing screens here keeps the list from growing with closed activities.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).isFinishing()) {
				activities.remove(i);
			}
		}
		activities.add(activity);
	}

	// finishes every registered activity
	public synchronized void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
