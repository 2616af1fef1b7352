// Stand-in for Google Play services (not served by any registry): the outcome of reaching Play
// services.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        // Nonzero codes all print SERVICE_MISSING, unlike Play services.
        return "ConnectionResult{statusCode=" + (statusCode == SUCCESS ? "SUCCESS" : "SERVICE_MISSING") + '}';
    }
}
