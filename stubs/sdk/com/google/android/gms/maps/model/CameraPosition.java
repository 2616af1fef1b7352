// Stand-in for the Google Maps Android API (not served by any registry): where the camera is.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    private final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
