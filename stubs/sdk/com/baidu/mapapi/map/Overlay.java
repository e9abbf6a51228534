// Stand-in for the Baidu map SDK: base class of things shown on a BaiduMap.
package com.baidu.mapapi.map;

public abstract class Overlay {
    Overlay() {
    }
}
