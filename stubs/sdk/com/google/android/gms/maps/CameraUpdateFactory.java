// Stand-in for the Google Maps Android API (not served by any registry): makes camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Needs no initialization, unlike Google's factory, which throws until maps are initialized; each
 * update is only a description.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate("newLatLng " + latLng);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate("newLatLngZoom " + latLng + " " + zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate("newLatLngBounds " + bounds.southwest + "-" + bounds.northeast
                + " padding " + padding);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate("zoomIn");
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate("zoomOut");
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate("zoomTo " + zoom);
    }
}
