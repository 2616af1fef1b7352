// Stand-in for Google Play services (not served by any registry): Play services are not installed
// here, so the app falls back to the Baidu map.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** ConnectionResult.SERVICE_MISSING: no Play services on this device. */
    public int isGooglePlayServicesAvailable(Context context) {
        // Fixed value; the real method checks the installed Play services.
        return ConnectionResult.SERVICE_MISSING;
    }
}
