/*
 * Base class of every rescue-platform request. A subclass supplies the field names and the URL.
 * getRequestInfoByPost pairs names with values by position into an AfinalManager form post and
 * turns the Afinal callback into the RequestListener's onSuccess or onFailer.
 */
package com.synedex.ecarvideocall.call.data.http;

import com.synedex.ecarvideocall.call.data.http.frame.AfinalManager;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * One request of the rescue platform: getKeys() names the form fields that the values given to
 * getRequestInfoByPost fill, in order, and getUrl() is where the form is posted. The answer goes to
 * the listener set before.
 */
public abstract class RequestDaoImpl {

    /**
     * Must be set before posting, because each post captures whichever listener is current at that
     * moment.
     */
    private RequestListener requestListener;

    protected abstract String[] getKeys();

    protected abstract String getUrl();

    /** tag is not used by the requests of this SDK. */
    public void setRequestListener(RequestListener listener, Object tag) {
        this.requestListener = listener;
    }

    /** Posts the values as a url-encoded form; a null value leaves its field out. */
    public void getRequestInfoByPost(Object... values) {
        String[] keys = getKeys();
        AjaxParams params = new AjaxParams();
        // Pairing stops at the shorter array: extra values are ignored and missing values leave
        // their fields out. For example, five values given to RescueDao fill mobile through imei
        // only.
        for (int i = 0; i < keys.length && i < values.length; i++) {
            // String.valueOf turns numbers such as lat or speed into form text.
            params.put(keys[i], values[i] == null ? null : String.valueOf(values[i]));
        }
        // Captured in a final local so that a later setRequestListener cannot redirect an answer
        // already on its way.
        final RequestListener listener = requestListener;
        AfinalManager.getInstance().doPostByKeyValue(getUrl(), params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String body) {
                if (listener != null) {
                    listener.onSuccess(body);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (listener != null) {
                    // The numeric error code is passed on as text.
                    listener.onFailer(String.valueOf(errorNo), strMsg);
                }
            }
        });
    }
}
