// Small working replacement for afinal's AjaxParams (not served by any registry): the request
// parameters, sent as a query string for GET and as a url-encoded form for POST.
package net.tsz.afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {

    /**
     * Parameters keep the order they were put in here, while afinal's own AjaxParams holds them in
     * a ConcurrentHashMap, whose iteration order is not set.
     */
    private final Map<String, String> urlParams = new LinkedHashMap<>();

    public AjaxParams() {
    }

    public synchronized void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /** The parameters as key=value pairs joined by '&', each part url-encoded in UTF-8. */
    public synchronized String getParamString() {
        StringBuilder out = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                if (out.length() > 0) {
                    out.append('&');
                }
                out.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getParamString();
    }
}
