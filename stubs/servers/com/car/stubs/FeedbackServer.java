// Stand-in for the feedback service at http://ota.example:10000/api/ (the settings page's "Feedback"
// screen). A small working replacement that keeps every feedback record in memory. Protocol (the same
// "<cmd><json>" POST format as the forum): the body "feedbackadd{"from","username","content",
// "cellphone"}" stores one record and answers {"ret":0}; an empty content or an unknown command
// answers {"ret":1} and stores nothing. Every reply has a Content-Length under 16 KB.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FeedbackServer {
    public static final String HOST = "ota.example";
    public static final int PORT = 10000;

    public static final int RET_OK = 0;
    public static final int RET_BAD_REQUEST = 1;

    private final List<JSONObject> records = new ArrayList<>();

    void register(HttpStub http) {
        http.handle(HOST, "/api/", this::serve);
    }

    /** The stored feedback records ("from", "username", "content", "cellphone"), oldest first. */
    public synchronized List<JSONObject> records() {
        return new ArrayList<>(records);
    }

    public synchronized void clear() {
        records.clear();
    }

    private void serve(HttpExchange ex) throws IOException {
        String body = new String(HttpStub.readBody(ex), StandardCharsets.UTF_8);
        int brace = body.indexOf('{');
        int ret = RET_BAD_REQUEST;
        if (brace > 0 && "feedbackadd".equals(body.substring(0, brace))) {
            try {
                JSONObject record = new JSONObject(body.substring(brace));
                if (!record.optString("content").isEmpty()) {
                    synchronized (this) {
                        records.add(record);
                    }
                    ret = RET_OK;
                }
            } catch (JSONException e) {
                // not JSON: a bad request
            }
        }
        HttpStub.sendJson(ex, "{\"ret\":" + ret + "}");
    }
}
