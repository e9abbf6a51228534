// Stand-in for the Baidu LBS cloud search: one point of interest in a search result.
package com.baidu.mapapi.cloud;

import java.util.Map;

public class CloudPoiInfo {
    public String title;
    public double latitude;
    public double longitude;
    public Map<String, Object> extras;
}
