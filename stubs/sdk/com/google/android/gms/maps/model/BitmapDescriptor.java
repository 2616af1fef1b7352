// Stand-in for the Google Maps Android API (not served by any registry): a marker icon, kept as
// the resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
