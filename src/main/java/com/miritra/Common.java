package com.miritra;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritra.ehongbei.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image options and list helpers shared by the adapters and screens.
 */
public class Common {

	private static final String IMAGE_HOST = "http://img.example/images/";

	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.blank)
			.showImageForEmptyUri(R.drawable.blank)
			.showImageOnFail(R.drawable.blank)
			.cacheInMemory(true).cacheOnDisk(true).build();

	public static DisplayImageOptions roundOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.useradapter_default)
			.showImageForEmptyUri(R.drawable.useradapter_default)
			.showImageOnFail(R.drawable.useradapter_default)
			.cacheInMemory(true).cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(360)).build();

	/**
	 * Copies the array into a list. The values under imageKeys are image names on the image host
	 * and become full URLs; empty values and values that already are URLs stay as they are.
	 */
	public static List<JSONObject> JSONArrayToListJsonObj(JSONArray array, List<String> imageKeys)
			throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			for (String key : imageKeys) {
				String name = item.optString(key, "");
				if (name.length() != 0 && !MiritraSDK.judgeURL(name)) {
					item.put(key, IMAGE_HOST + name);
				}
			}
			list.add(item);
		}
		return list;
	}

	// drops the image under uri from the loader's memory and disk caches
	public static void ClearImageCache(String uri, ImageLoader imageLoader) {
		MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
	}

	// empties every preference file of the app
	public static void cleanSharedPreference(Context context) {
		String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
		if (files == null) {
			return;
		}
		for (String file : files) {
			if (file.endsWith(".xml")) {
				SharedPreferences preferences = context.getSharedPreferences(
						file.substring(0, file.length() - 4), Context.MODE_PRIVATE);
				preferences.edit().clear().commit();
			}
		}
	}

	// deletes the app's cache files
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteContents(file);
			}
			file.delete();
		}
	}
}
