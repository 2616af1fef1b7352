// Stand-in for the Baidu location SDK (not served by any registry): a location fix.
package com.baidu.location;

public class BDLocation {
    /**
     * Nothing sets these, so getters give only zero or false.
     */
    private double latitude;
    private double longitude;
    private float radius;
    private boolean hasAddr;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    public boolean hasAddr() {
        return hasAddr;
    }
}
