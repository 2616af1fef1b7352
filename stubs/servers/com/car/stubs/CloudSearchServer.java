// Stand-in for the Baidu LBS cloud search service on http://lbs-cloud.example (the host a caller of
// com.baidu.platform.comjni.map.cloud.CloudSearchClient puts in its request URLs). A plain stand-in:
// it holds no POI tables, so every search finds nothing. Protocol (GET, JSON replies with "status",
// 0 for success): /geosearch/v3/local (POI search), /geosearch/v3/detail/ (POI detail) and
// /cloudrgc/v1 (reverse geocode). Every request must carry "ak" (else status 101) and, as its last
// parameter, "sign": the MD5 (lowercase hex) of the encoded query before "&sign=" (else status 211).
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CloudSearchServer {
    public static final String HOST = "lbs-cloud.example";

    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_AK = 101;
    public static final int STATUS_BAD_SIGN = 211;

    void register(HttpStub http) {
        http.handle(HOST, "/geosearch/v3/local", ex -> serve(ex, ",\"total\":0,\"size\":0,\"contents\":[]"));
        http.handle(HOST, "/geosearch/v3/detail/", ex -> serve(ex, ",\"contents\":[]"));
        http.handle(HOST, "/cloudrgc/v1", ex -> serve(ex, ""));
    }

    private void serve(HttpExchange ex, String found) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        query = query == null ? "" : query;
        int sign = query.lastIndexOf("&sign=");
        String reply;
        if (!("&" + query).contains("&ak=")) {
            reply = "{\"status\":" + STATUS_NO_AK + ",\"message\":\"AK parameter missing\"}";
        } else if (sign < 0 || !md5(query.substring(0, sign)).equals(query.substring(sign + 6))) {
            reply = "{\"status\":" + STATUS_BAD_SIGN + ",\"message\":\"sign check failed\"}";
        } else {
            reply = "{\"status\":" + STATUS_OK + ",\"message\":\"ok\"" + found + "}";
        }
        HttpStub.sendJson(ex, reply);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
