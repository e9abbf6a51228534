// Stand-in for the Baidu map SDK: a marker shown on a BaiduMap as a clickable child view.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final BaiduMap map;
    final LatLng position;
    final String title;
    final Bundle extraInfo;
    View view;

    Marker(BaiduMap map, LatLng position, String title, Bundle extraInfo) {
        this.map = map;
        this.position = position;
        this.title = title;
        this.extraInfo = extraInfo;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void remove() {
        map.removeMarker(this);
    }
}
