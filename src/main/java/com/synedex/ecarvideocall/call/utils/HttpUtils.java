/*
 * Sends the SDK's platform requests through the request DAOs and turns each outcome into an
 * HttpListener call that carries a fixed string tag. post builds a one-off RequestDaoImpl from a
 * URL and a key array. relay adapts the DAO's RequestListener to the tagged HttpListener, so
 * callers tell the results apart only by those tags.
 */
package com.synedex.ecarvideocall.call.utils;

import android.content.Context;

import com.synedex.ecarvideocall.call.data.http.HttpConfig;
import com.synedex.ecarvideocall.call.data.http.RequestDaoImpl;
import com.synedex.ecarvideocall.call.data.http.RequestListener;
import com.synedex.ecarvideocall.call.data.http.post.video.RegisterInfoDao;
import com.synedex.ecarvideocall.call.handlecall.HttpListener;

/**
 * The rescue platform's login requests. A reply (whatever its success field says) reaches the
 * listener under the request's success tag with its body; no reply, or an HTTP error, comes under
 * its failure tag.
 */
public class HttpUtils {

    /** Register query: 3009 with the RegisterInfoBean JSON, or 3010. */
    public static void getRegisterInfo(String iccid, String imei, HttpListener listener) {
        RegisterInfoDao dao = new RegisterInfoDao();
        dao.setRequestListener(relay("3009", "3010", listener), null);
        dao.getRequestInfoByPost(iccid, imei);
    }

    /** Binds the push registration id to the IMEI: 3011, or 3012. */
    public static void bindPushRelation(String appKey, String imei, String registrationId, HttpListener listener) {
        // The values follow the order of the key array, which the DAO receives through getKeys
        // together with them.
        post(HttpConfig.REQUEST_BIND_PUSH, new String[]{"appKey", "imei", "registrationId"},
                relay("3011", "3012", listener), appKey, imei, registrationId);
    }

    /** Removes that binding; nobody waits for the answer. */
    public static void unBindPushRelation(String appKey, String imei, String registrationId) {
        // The listener is null, so no outcome is relayed to anyone.
        post(HttpConfig.REQUEST_UNBIND_PUSH, new String[]{"appKey", "imei", "registrationId"},
                null, appKey, imei, registrationId);
    }

    /** Where the call centre's socket.io server is, for this terminal: 3017, or 3018. */
    public static void getWebSocketConfig(Context context, HttpListener listener) {
        // The imei key is filled with VideoSettingsManager's id code, and the app version comes
        // from the package manager.
        post(HttpConfig.REQUEST_WEBSOCKET_CONFIG, new String[]{"imei", "appVersion"},
                relay("3017", "3018", listener), VideoSettingsManager.getIdCode(), SystemTools.getVersionName(context));
    }

    private static void post(final String url, final String[] keys, RequestListener listener, Object... values) {
        // An anonymous subclass that overrides only getKeys and getUrl, so one generic DAO serves
        // every endpoint.
        RequestDaoImpl dao = new RequestDaoImpl() {
            @Override
            protected String[] getKeys() {
                return keys;
            }

            @Override
            protected String getUrl() {
                return url;
            }
        };
        dao.setRequestListener(listener, null);
        dao.getRequestInfoByPost(values);
    }

    private static RequestListener relay(final String successTag, final String failureTag, final HttpListener listener) {
        return new RequestListener() {
            @Override
            public void onSuccess(Object result) {
                // String.valueOf turns a null result into the text "null" instead of passing null
                // on.
                listener.onSuccess(successTag, String.valueOf(result));
            }

            @Override
            public void onFailer(String errorCode, String message) {
                // The DAO's error code and message pass through unchanged, and only the failure
                // tag is added.
                listener.onFailer(failureTag, errorCode, message);
            }
        };
    }
}
