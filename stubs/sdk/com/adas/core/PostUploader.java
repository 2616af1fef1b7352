// Stand-in for the ADAS (lane and forward-collision warning) SDK (com.adas.core, not served by any
// registry): a rectangle in detection coordinates (the SDK's own odd name). Plain data.
package com.adas.core;

public class PostUploader {

    private int x;
    private int y;
    private int width;
    private int height;

    public PostUploader(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
