/*
 * Pairs a map marker with the cloud POI record behind it, so a marker click can look up that
 * record's data.
 */
package com.miritra.ehongbei.bdLocation;

import com.baidu.mapapi.cloud.CloudPoiInfo;
import com.baidu.mapapi.map.Marker;

// 代表一个地图点标记，自定义类
public class MarkData {
    public Marker marker;
    public CloudPoiInfo info;
    
    public MarkData(Marker marker, CloudPoiInfo info) {
        this.marker = marker;
        this.info = info;
    }
}
