// Stand-in for the Baidu map SDK: a marker shown on a BaiduMap as a clickable child view.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final BaiduMap map;
    final LatLng position;
    final String title;
    View view;

    Marker(BaiduMap map, LatLng position, String title) {
        this.map = map;
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        map.removeMarker(this);
    }
}
