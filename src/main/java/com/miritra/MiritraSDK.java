package com.miritra;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: request signing, hashes, versions, images and cursors.
 */
public class MiritraSDK {

	// same secret that BaseQuery signs with
	private static final String SECRET = "YOUR_API_SECRET";

	/**
	 * Called by each screen after setContentView, so that ActivityGCApplication.exit can close it.
	 */
	public static void beforeActivity(Activity activity) {
		ActivityGCApplication.getInstance().addActivity(activity);
	}

	// system parameters of a request: method, timestamp and sign = MD5(method+timestamp+secret); the
	// secret itself is not sent
	private static Map<String, String> sysPara(String method) {
		String timestamp = getTime();
		Map<String, String> para = new LinkedHashMap<String, String>();
		para.put("method", method);
		para.put("timestamp", timestamp);
		para.put("sign", MD5(method + timestamp + SECRET));
		return para;
	}

	public static RequestParams combine_sys_para(String method, RequestParams params) {
		for (Map.Entry<String, String> entry : sysPara(method).entrySet()) {
			params.put(entry.getKey(), entry.getValue());
		}
		return params;
	}

	public static JsonObject combine_sys_para(String method, JsonObject params) {
		for (Map.Entry<String, String> entry : sysPara(method).entrySet()) {
			params.addProperty(entry.getKey(), entry.getValue());
		}
		return params;
	}

	public static JSONObject combine_sys_para_desp(String method) throws JSONException {
		return new JSONObject(sysPara(method));
	}

	public static String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	public static String MD5(String text) {
		return hash("MD5", text);
	}

	private static String hash(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The sign stored with a login: the same for one member on one device, different elsewhere.
	 */
	public static String getLoginLocalSHA(Context context, String memid) {
		String device = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return hash("SHA-1", context.getPackageName() + "|" + device + "|" + memid);
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// true when the string is already a full URL (scheme://...), not an image name
	public static boolean judgeURL(String url) {
		return url != null && url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}

	// null counts as the empty string
	public static boolean equalStringIgnoreNull(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	/**
	 * Scales the image at uri down to fit w x h and stores it as a JPEG under the app's files, in
	 * dir/name. The file is returned even when nothing could be written; callers check exists().
	 */
	public static File saveImgLocal(Context context, String dir, String name, Uri uri, int w, int h) {
		File folder = new File(context.getFilesDir(), dir);
		folder.mkdirs();
		File file = new File(folder, name);
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight()));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			FileOutputStream out = new FileOutputStream(file);
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		}
		return file;
	}

	public static String encodeBase64File(String path) throws Exception {
		FileInputStream in = new FileInputStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	// every row as a column-name to string map; the list may be changed by the caller
	public static List<Map<String, String>> cursorToMap(Cursor cursor) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		while (cursor.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				row.put(cursor.getColumnName(i), cursor.getString(i));
			}
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	// logs the rows and leaves the cursor open
	public static void printCursor(Cursor cursor) {
		Log.v("HONGBEIDASHI", DatabaseUtils.dumpCursorToString(cursor));
	}
}
