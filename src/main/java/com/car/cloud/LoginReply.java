/*
 * Parses one login reply into plain fields; fromJson never throws, and it fills defaults for
 * missing keys and for a missing object.
 */
package com.car.cloud;

import org.json.JSONObject;

/**
 * The server's answer to "userlogin" (user role) or "devicelogin" (device role). Wire keys:
 * "ret" (0 ok, 1 server error, 2 no network, 17 too frequent), "beat" (heartbeat interval in ms,
 * Integer.MAX_VALUE = suspend), "bondtime" (ms of the last bond change), "authorid",
 * "retry" (ms to wait before retrying after 17).
 */
public class LoginReply {

    public static final int DEFAULT_BEAT_INTERVAL = 60000;

    public int code;
    /** Heartbeat interval in ms; 60000 when the reply has none. */
    public int beatInterval = DEFAULT_BEAT_INTERVAL;
    public long bondTime;
    public int authorId;
    /** Delay in ms before retrying; 0 = use the client's default. */
    public long retryDelay;

    public static LoginReply fromJson(JSONObject json) {
        LoginReply r = new LoginReply();
        if (json == null) {
            // -1, outside the listed codes, marks a reply that had no JSON object at all.
            r.code = -1;
            return r;
        }
        // A reply without "ret" counts as success (0).
        r.code = json.optInt("ret", 0);
        int beat = json.optInt("beat", 0);
        // Zero or a negative beat falls back to the default, e.g. beat -5 gives 60000 while beat
        // 30000 stays 30000.
        r.beatInterval = beat > 0 ? beat : DEFAULT_BEAT_INTERVAL;
        r.bondTime = json.optLong("bondtime", 0);
        r.authorId = json.optInt("authorid", 0);
        // A missing "retry" gives 0, which the field comment defines as the client's own default.
        r.retryDelay = json.optLong("retry", 0);
        return r;
    }

    @Override
    public String toString() {
        return "LoginReply{code=" + code + ",beatInterval=" + beatInterval + ",bondTime=" + bondTime
                + ",authorId=" + authorId + ",retryDelay=" + retryDelay + "}";
    }
}
