// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook;

/**
 * The reply to a GraphRequest. Here every request fails: there is no token and no network path
 * to Facebook, so a response only carries its error message.
 */
public class GraphResponse {

    private final String error;

    GraphResponse(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "{GraphResponse: error: " + error + "}";
    }
}
