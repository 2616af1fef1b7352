// Stand-in for the Baidu Map SDK (not served by any registry): a marker overlay; it keeps its
// position and rotation.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    private float rotate;

    Marker(MarkerOptions options) {
        super(options);
        position = options.position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("marker's position can not be null");
        }
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Counter-clockwise rotation of the icon in degrees. */
    public void setRotate(float rotate) {
        this.rotate = rotate;
    }
}
