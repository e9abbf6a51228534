// Stand-in for the Baidu LBS cloud search: one point of interest in a search result.
package com.baidu.mapapi.cloud;

import java.util.Map;

public class CloudPoiInfo {
    public int uid;
    public String title;
    public String address;
    public double latitude;
    public double longitude;
    public int distance;
    public Map<String, Object> extras;
}
