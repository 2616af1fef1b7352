/*
 * Plain holder for one bound user, filled by fromJson; a null object gives a record with empty
 * strings and zero state and time.
 */
package com.car.cloud;

import org.json.JSONObject;

/**
 * A user bound to this device (device role only): one entry of the device's "bondlist" reply and
 * one row of t_user. Wire keys: "uid" (the user's unionId), "state" (0 bound, 1 unbound), "time"
 * (ms), "nickname", "img" (the same keys as userlogin).
 */
public class BondRecord {

    /** The user's unionId. */
    public String id = "";
    /** 0 bound, 1 unbound. */
    public int state;
    public long time;
    public String nickname = "";
    public String headImageUrl = "";

    public static BondRecord fromJson(JSONObject json) {
        BondRecord b = new BondRecord();
        if (json == null) {
            return b;
        }
        // Missing keys give an empty string or 0, so a partial entry still yields a usable record.
        b.id = json.optString("uid");
        b.state = json.optInt("state", 0);
        b.time = json.optLong("time", 0);
        b.nickname = json.optString("nickname");
        b.headImageUrl = json.optString("img");
        return b;
    }

    @Override
    public String toString() {
        // headImageUrl is left out of the printed form.
        return "BondRecord{id=" + id + ",state=" + state + ",time=" + time + ",nickname=" + nickname + "}";
    }
}
