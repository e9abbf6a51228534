// Stand-in for the Baidu map SDK: base class of the options that describe an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    OverlayOptions() {
    }
}
