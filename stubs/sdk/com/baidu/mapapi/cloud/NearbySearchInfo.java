// Stand-in for the Baidu LBS cloud search: parameters of a nearby search.
package com.baidu.mapapi.cloud;

public class NearbySearchInfo {
    /** "<longitude>,<latitude>" */
    public String location;
    public int radius;
    public int pageSize;
}
