// Stand-in for the app's upgrade feed on http://updates.example (port 80). It holds the version file
// upgrade/CarCamApp.txt (JSON {name, versionname, versioncode, url, changelog}) and the APK files
// in memory and serves what it holds:
//   /upgrade/CarCamApp.txt?<time>   the version file (404 while none is published)
//   /upgrade/<name>                 an APK held
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UpgradeServer {

    public static final String HOST = "updates.example";
    static final String FEED = "CarCamApp.txt";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    void register(HttpStub http) {
        http.handle(HOST, "/upgrade/", this::serve);
    }

    /** Drops the version file and the APKs. */
    public void reset() {
        files.clear();
    }

    /**
     * Holds the APK of a version as CarCamApp-<versionCode>.apk and makes the version file name it.
     */
    public void publish(String versionName, int versionCode, String changelog, byte[] apk) {
        String name = "CarCamApp-" + versionCode + ".apk";
        files.put(name, apk);
        try {
            JSONObject feed = new JSONObject().put("name", "CarCamApp.apk").put("versionname", versionName)
                    .put("versioncode", versionCode).put("url", "http://" + HOST + "/upgrade/" + name)
                    .put("changelog", changelog);
            files.put(FEED, feed.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] data = files.get(ex.getRequestURI().getPath().substring("/upgrade/".length()));
        if (data == null) {
            HttpStub.send(ex, 404, "text/plain", new byte[0]);
        } else {
            HttpStub.send(ex, 200, "application/octet-stream", data);
        }
    }
}
