// Stand-in for the Baidu map SDK (not served by any registry): the SDK's HTTP callback types and the
// request context it adds to every call (its auth token and the phone's description). The token comes
// from the SDK's key check with Baidu, which does not run here: there is no token (requests needing
// one are refused) unless a test's own call sets one with setAuthTokenForTest.
package com.baidu.mapapi.http;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpClient {

    /** Why a request failed: no connection or no reply (NETWORK_ERROR), or a reply that is not 2xx. */
    public enum HttpStateError {
        NETWORK_ERROR, SERVER_ERROR
    }

    /** Receives the body of a request's reply, or why there is none. */
    public static abstract class ProtoResultCallback {

        public abstract void onSuccess(String result);

        public abstract void onFailed(HttpStateError error);
    }

    private static volatile String authToken;

    /** The SDK's auth token, or null when the key check has not given one. */
    public static String getAuthToken() {
        return authToken;
    }

    /** For tests only: the token getAuthToken returns from now on; null takes it away again. */
    public static void setAuthTokenForTest(String token) {
        authToken = token;
    }

    /** The phone's description as query parameters, each starting with '&'. */
    public static String getPhoneInfo() {
        return "&os=android&sv=" + encode(Build.VERSION.RELEASE) + "&mb=" + encode(Build.MODEL);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
