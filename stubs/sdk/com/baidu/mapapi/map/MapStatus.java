// Stand-in for the Baidu Map SDK (not served by any registry): where the map camera is.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    /** Rotation of the map in degrees. */
    public final float rotate;
    /** The geographic point at the centre of the view. */
    public final LatLng target;
    /** Zoom level, 4 (world) to 21 (street). */
    public final float zoom;

    MapStatus(float rotate, LatLng target, float zoom) {
        this.rotate = rotate;
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "target: " + target + " zoom: " + zoom + " rotate: " + rotate;
    }
}
