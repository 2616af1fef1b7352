// Stand-in for the Google Maps Android API (not served by any registry): a camera change, kept as
// a description only.
package com.google.android.gms.maps;

public final class CameraUpdate {
    private final String description;

    CameraUpdate(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + '}';
    }
}
