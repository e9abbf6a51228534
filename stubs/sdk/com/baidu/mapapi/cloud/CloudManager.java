// Stand-in for the Baidu LBS cloud search: runs nearby searches against http://lbs.example/geosearch/v3/nearby.
package com.baidu.mapapi.cloud;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Requests go to the fixed NEARBY_URL with only location, radius and page size. The SDK's LBS
 * cloud requests also carry an access key and a table id; none is sent here.
 */
public class CloudManager {
    private static final String TAG = "CloudManager";
    private static final String NEARBY_URL = "http://lbs.example/geosearch/v3/nearby";
    private static final int DEFAULT_RADIUS = 1000;
    private static final int DEFAULT_PAGE_SIZE = 10;
    private static final int TIMEOUT_MS = 10000;
    private static final CloudManager INSTANCE = new CloudManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile CloudListener listener;

    private CloudManager() {
    }

    public static CloudManager getInstance() {
        return INSTANCE;
    }

    public void init(CloudListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        this.listener = null;
    }

    public boolean nearbySearch(NearbySearchInfo info) {
        if (listener == null || info == null || info.location == null) {
            return false;
        }
        final String url;
        try {
            url = NEARBY_URL
                    + "?location=" + URLEncoder.encode(info.location.trim(), "UTF-8").replace("%2C", ",")
                    + "&radius=" + (info.radius > 0 ? info.radius : DEFAULT_RADIUS)
                    + "&page_size=" + (info.pageSize > 0 ? info.pageSize : DEFAULT_PAGE_SIZE);
        } catch (IOException e) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudSearchResult result = new CloudSearchResult();
                int error;
                try {
                    error = parse(fetch(url), result);
                } catch (Exception e) {
                    Log.w(TAG, "nearby search failed: " + e);
                    result = new CloudSearchResult();
                    error = -1;
                }
                deliver(result, error);
            }
        }, "CloudManager-nearby").start();
        return true;
    }

    private void deliver(final CloudSearchResult result, final int error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CloudListener l = listener;
                if (l != null) {
                    l.onGetSearchResult(result, error);
                }
            }
        });
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Fills result from the response body; returns the error code (0 ok, 1 server-reported failure). */
    private static int parse(String body, CloudSearchResult result) throws JSONException {
        JSONObject json = new JSONObject(body);
        int status = json.optInt("status", -1);
        if (status != 0) {
            Log.w(TAG, "nearby search status " + status + ": " + json.optString("message"));
            return 1;
        }
        JSONArray contents = json.optJSONArray("contents");
        int count = contents != null ? contents.length() : 0;
        for (int i = 0; i < count; i++) {
            JSONObject item = contents.getJSONObject(i);
            CloudPoiInfo poi = new CloudPoiInfo();
            poi.title = item.has("title") && !item.isNull("title") ? item.getString("title") : null;
            JSONArray location = item.optJSONArray("location");
            if (location != null && location.length() >= 2) {
                poi.longitude = location.getDouble(0);
                poi.latitude = location.getDouble(1);
            }
            poi.extras = new HashMap<String, Object>();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The uid, address and distance of each result are dropped entirely, because the
                // SDK's CloudPoiInfo keeps them as fields of their own rather than in extras.
                if (key.equals("uid") || key.equals("title") || key.equals("location")
                        || key.equals("distance") || key.equals("address")) {
                    continue;
                }
                poi.extras.put(key, extraValue(item.get(key)));
            }
            result.poiList.add(poi);
        }
        return 0;
    }

    /** JSON integers become Integer (Long if too large), strings stay String, null becomes null. */
    private static Object extraValue(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Long) {
            long l = (Long) value;
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                return Integer.valueOf((int) l);
            }
        }
        return value;
    }
}
