// Stand-in for the Baidu location SDK: a location source whose position comes from system property "baidu.location" ("<lat>,<lng>").
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The position comes from the "baidu.location" system property, or a fixed default when that is
 * absent or unparsable, rather than from GPS or network positioning as in the SDK. The Context is
 * ignored, and options are stored but never read.
 */
public class LocationClient {
    private static final String TAG = "LocationClient";
    private static final String PROPERTY = "baidu.location";
    private static final double DEFAULT_LATITUDE = 31.2304;
    private static final double DEFAULT_LONGITUDE = 121.4737;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            deliverFix();
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(deliver);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    private void deliverFix() {
        BDLocation location = currentFix();
        List<BDLocationListener> copy;
        synchronized (this) {
            copy = new ArrayList<BDLocationListener>(listeners);
        }
        for (BDLocationListener listener : copy) {
            listener.onReceiveLocation(location);
        }
    }

    private static BDLocation currentFix() {
        double lat = DEFAULT_LATITUDE;
        double lng = DEFAULT_LONGITUDE;
        String value = System.getProperty(PROPERTY);
        if (value != null) {
            String[] parts = value.split(",");
            try {
                if (parts.length != 2) {
                    throw new NumberFormatException(value);
                }
                double pLat = Double.parseDouble(parts[0].trim());
                double pLng = Double.parseDouble(parts[1].trim());
                lat = pLat;
                lng = pLng;
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad " + PROPERTY + " value '" + value + "', using default");
            }
        }
        return new BDLocation(lat, lng);
    }
}
