// Stand-in for the ad service on https://api.vendor.example (port 443, with the self-signed
// certificate of SelfSignedTls, whose CN holds the name the app checks). Plain: it holds a list of
// ads and their files in memory, answers the list as it holds it and records the play reports:
//   /ad/get?model&version&currentdevice&city&clientid&token   {ret 0, err, list [the ads held]}
//   /ad/report?clientid&adid&clicked&city&playtime&model&token  {ret 0, err} and the report kept
//   /ad/file/<name>                                             a file held
// While refuseReports is set, reports are answered {ret 1} and not kept, as when the service fails.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {

    public static final String HOST = "api.vendor.example";

    private final List<JSONObject> ads = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private volatile boolean refuseReports;

    void register(HttpStub https) {
        https.handle(HOST, "/ad/get", this::list);
        https.handle(HOST, "/ad/report", this::report);
        https.handle(HOST, "/ad/file/", this::file);
    }

    /** Drops the ads, files and reports held, and accepts reports again. */
    public void reset() {
        ads.clear();
        files.clear();
        reports.clear();
        refuseReports = false;
    }

    /** Holds a file, served at the returned URL. */
    public String putFile(String name, byte[] data) {
        files.put(name, data);
        return "https://" + HOST + "/ad/file/" + name;
    }

    /** Holds an ad of the list: {adid, adurl, linkurl, position, endtime (s), prop, singleplaycount}. */
    public void addAd(JSONObject ad) {
        ads.add(ad);
    }

    public void setRefuseReports(boolean refuse) {
        refuseReports = refuse;
    }

    /** The query parameters of each report kept, oldest first. */
    public List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    private void list(HttpExchange ex) throws IOException {
        try {
            JSONObject answer = new JSONObject().put("ret", 0).put("err", "").put("list", new JSONArray(ads));
            HttpStub.sendJson(ex, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void report(HttpExchange ex) throws IOException {
        if (refuseReports) {
            HttpStub.sendJson(ex, "{\"ret\":1,\"err\":\"report failed\"}");
            return;
        }
        reports.add(query(ex));
        HttpStub.sendJson(ex, "{\"ret\":0,\"err\":\"\"}");
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] data = files.get(ex.getRequestURI().getPath().substring("/ad/file/".length()));
        if (data == null) {
            HttpStub.send(ex, 404, "text/plain", new byte[0]);
        } else {
            HttpStub.send(ex, 200, "application/octet-stream", data);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
