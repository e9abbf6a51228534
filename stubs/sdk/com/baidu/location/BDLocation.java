// Stand-in for the Baidu location SDK: one location fix.
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final int locType;
    private final float radius;

    BDLocation(double latitude, double longitude, int locType, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locType = locType;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** 161 means a successful network fix. */
    public int getLocType() {
        return locType;
    }

    public float getRadius() {
        return radius;
    }
}
