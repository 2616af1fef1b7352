// Stand-in for Google Play services location (not served by any registry): Play services are
// missing, so the fused provider delivers no fixes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        // Both methods do nothing here; no listener ever receives a fix.
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        }
    };

    private LocationServices() {
    }
}
