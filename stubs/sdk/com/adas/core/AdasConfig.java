// Stand-in for the ADAS (lane and forward-collision warning) SDK (com.adas.core, not served by any
// registry): the calibration point and display options of one result. Plain data.
package com.adas.core;

public class AdasConfig {

    private float x;
    private float y;
    private int showDistance;

    /** x, y: the calibration point in detection coordinates; showDistance 1 shows car distances. */
    public AdasConfig(float x, float y, int showDistance) {
        this.x = x;
        this.y = y;
        this.showDistance = showDistance;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getShowDistance() {
        return showDistance;
    }
}
