// Stand-in for the Google Maps Android API (not served by any registry): a marker; it keeps its
// position and rotation.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private float rotation;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** Clockwise rotation in degrees. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
