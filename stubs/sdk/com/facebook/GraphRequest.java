// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * A Graph API request. Without a signed-in user the request cannot succeed: executeAsync
 * reports a failed response (no object) to the callback on the main thread, as the SDK does for
 * a request that fails.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        // Kept but never sent; the SDK adds these, such as fields, to the request it sends.
        this.parameters = parameters;
    }

    public void executeAsync() {
        final String error = accessToken == null
                ? "no access token (no user is signed in)"
                : "Facebook is not reachable";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(null, new GraphResponse(error));
                }
            }
        });
    }
}
