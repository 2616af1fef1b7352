// Stand-in for the Google Maps Android API (not served by any registry): how a marker is to be drawn.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** True: the marker lies flat on the map, so its rotation is a heading from north. */
    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
