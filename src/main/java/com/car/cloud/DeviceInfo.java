/*
 * Plain holder for one bound device, built by fromJson from a bondlist entry. Every field has a
 * non-null default, so a missing key or a null object gives an empty device rather than an
 * exception. The wire keys map one to one onto fields, except that "online" becomes status and
 * "flag" becomes flags. toString prints only the identifying and state fields.
 */
package com.car.cloud;

import org.json.JSONObject;

/**
 * A device bound to the signed-in account: one entry of the server's "bondlist" reply and one row
 * of t_device (CloudSession).
 *
 * Wire keys of a bondlist entry, as read by fromJson (the same names the client sends and reads
 * elsewhere: "sn" in requestbond/removebond/sendmsg and the devicelogin push, "online" in the
 * devicelogin push, "imei"/"iccid" from the datacard query):
 * <pre>
 *   "sn"           String  serial number             -> serialNum
 *   "state"        int     bond state, 0 = bound     -> state
 *   "online"       int     0 offline, 1 online, 2 standby -> status
 *   "time"         long    last bond change, ms      -> time
 *   "flag"         int     capability bits           -> flags
 *   "nickname"     String                            -> nickname
 *   "firmware", "manufacturer", "moduletype", "imei", "iccid"  String
 * </pre>
 * Missing keys give 0 or "".
 */
public class DeviceInfo {

    public String serialNum = "";
    /** Bond state: 0 bound (only these are kept), otherwise no longer bound. */
    public int state;
    /** Online state: 0 offline, 1 online, 2 standby. */
    public int status;
    /** Last bond change in ms; the newest one is kept as "bondlist_lasttime". */
    public long time;
    /** Bit 1: live preview; bit 2: headless (no pickup or appointment); bit 4: cloud access. */
    public int flags;
    public String nickname = "";
    public String firmware = "";
    public String manufacturer = "";
    public String moduleType = "";
    /** Never null: "" until known. */
    public String imei = "";
    /** Never null: "" until known. */
    public String iccid = "";

    public static DeviceInfo fromJson(JSONObject json) {
        DeviceInfo d = new DeviceInfo();
        if (json == null) {
            return d;
        }
        d.serialNum = json.optString("sn");
        // A missing "state" gives 0, which counts as bound.
        d.state = json.optInt("state", 0);
        // The wire key "online" fills status, a three-way value rather than a flag: 2 means
        // standby, not online.
        d.status = json.optInt("online", 0);
        d.time = json.optLong("time", 0);
        // Bits are tested separately, e.g. flag 5 has bits 1 and 4 set: live preview and cloud
        // access, not headless.
        d.flags = json.optInt("flag", 0);
        d.nickname = json.optString("nickname");
        d.firmware = json.optString("firmware");
        d.manufacturer = json.optString("manufacturer");
        d.moduleType = json.optString("moduletype");
        // A missing key gives an empty string, which keeps imei and iccid non-null as their
        // comments require.
        d.imei = json.optString("imei");
        d.iccid = json.optString("iccid");
        return d;
    }

    @Override
    public String toString() {
        // Firmware, manufacturer, module type, imei and iccid are left out of the printed form.
        return "DeviceInfo{sn=" + serialNum + ",state=" + state + ",status=" + status + ",time=" + time
                + ",flags=" + flags + ",nickname=" + nickname + "}";
    }
}
