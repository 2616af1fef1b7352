/*
 * Plain record for one cloud message, built from a msglist entry by fromJson. fromJson copies the
 * generic wire keys, works out direction from the own uid, and for forum messages hands off to
 * parseForumContent, which parses content as JSON into the forum fields and may override time.
 * Every field has a default, so missing keys or bad JSON leave an empty but usable object.
 * TrackInfo is a separate holder for a gpslist reply, parsed the same way.
 */
package com.car.cloud;

import com.car.control.share.Attachment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One cloud message: a chat text, an alarm, a forum notice, a system notice, an appointment, ...
 * It is an entry of the server's "msglist" push, a "sendmsg" request, and a row of t_msg.
 *
 * Wire keys of a msglist entry, as read by fromJson (mirroring the sendmsg request keys
 * "sn"/"msgtp"/"cont"): "id" (long, server id), "from" (sender: device serial or user id),
 * "to" (receiver), "msgtp" (type), "cont" (content, a string; JSON for alarm and forum),
 * "tm" (send time, seconds).
 *
 * Forum "cont" keys: "commentid", "forumid", "postid", "uid", "subject", "author", "authorimg",
 * "authorid", "msg", "thumburl", "at", "atauthor", "time" (s), "atts" (array of Attachment).
 * Alarm "cont" keys: "alarmType", "text", "time" (s), "lat"/"lng", "coordtype", "imgurl",
 * "imgurlrear", "imgurlinside", "videourl", "videourlrear", "videourlinside".
 */
public class CloudMessage {

    /** Local row id in t_msg, -1 until stored. */
    public long id = -1;
    /** Server id of the message (msglist "id"; column f_msgindex), -1 for an unsent one. */
    public long msgId = -1;
    /** Id of the sendmsg request that carried this message. */
    public long requestId = -1;
    /** Sender: device serial or user id. */
    public String from = "";
    /** Receiver (the peer of a sent message): device serial or user id. */
    public String to = "";
    /** The own account's id. */
    public String uid = "";
    /** "text", "alarm", "forum", "system", "notice", "appointment", "pickup". */
    public String type = "";
    public String content = "";
    /** Time in seconds. */
    public long time;
    /** 0 received, 1 sent. */
    public int direction;
    public int persist;
    public String download = "";
    /** 0 sent (or received), -1 send failed. */
    public int sentDone;
    public long refId;

    // Forum message fields, parsed from the JSON content of a "forum" message.
    public long commentId;
    /**
     * This and the other forum fields are set only by parseForumContent; for other message types
     * they stay 0 or empty.
     */
    public long forumId;
    public long postId;
    public String subject = "";
    /** Name of the comment's author. */
    public String author = "";
    /** Head image URL of the comment's author. */
    public String authorImg = "";
    public long authorId;
    /** The comment's author's unionId (forum "uid"). */
    public String unionId = "";
    /** Text of the comment. */
    public String msg = "";
    public String thumbUrl = "";
    /** Id of the comment replied to, 0 if none. */
    public long at;
    /** Name of the author replied to. */
    public String atAuthor = "";
    public int status;
    /**
     * Never null; fromJson adds only attachments that parse to a non-null Attachment.
     */
    public List<Attachment> attachments = new ArrayList<>();

    /**
     * Reads a msglist entry. uid is the own account's id: a message from it counts as sent. A
     * forum message also gets its forum fields from the content.
     */
    public static CloudMessage fromJson(JSONObject json, String uid) {
        CloudMessage m = new CloudMessage();
        // A null uid becomes empty, so the direction test below never compares against null.
        m.uid = uid != null ? uid : "";
        if (json == null) {
            return m;
        }
        // -1 when the entry has no id, the same value an unsent message carries.
        m.msgId = json.optLong("id", -1);
        m.from = json.optString("from");
        m.to = json.optString("to");
        m.type = json.optString("msgtp");
        m.content = json.optString("cont");
        // Base send time; a forum content with its own "time" key overwrites it in
        // parseForumContent.
        m.time = json.optLong("tm", 0);
        // Sent (1) only when uid is known and equals the sender, e.g. uid "u1" with from "u1"
        // gives 1 and from "SN01" gives 0; with an empty uid every message counts as received.
        m.direction = (!m.uid.isEmpty() && m.uid.equals(m.from)) ? 1 : 0;
        // Only forum content is parsed; alarm and other JSON content stays a raw string in
        // content.
        if (m.type.equals("forum")) {
            m.parseForumContent();
        }
        return m;
    }

    /**
     * Reads this.content, so content must already be set; it fills fields in place and adds to
     * attachments rather than replacing them.
     */
    private void parseForumContent() {
        try {
            // Content that is not a JSON object, an empty string included, throws here before any
            // field is touched, so all forum fields keep their defaults.
            JSONObject json = new JSONObject(content);
            commentId = json.optLong("commentid");
            forumId = json.optLong("forumid");
            postId = json.optLong("postid");
            unionId = json.optString("uid");
            subject = json.optString("subject");
            author = json.optString("author");
            authorImg = json.optString("authorimg");
            authorId = json.optLong("authorid");
            msg = json.optString("msg");
            thumbUrl = json.optString("thumburl");
            at = json.optLong("at");
            atAuthor = json.optString("atauthor");
            // Checked with has so that content without "time" keeps the tm value instead of
            // resetting it to 0.
            if (json.has("time")) {
                time = json.optLong("time");
            }
            JSONArray atts = json.optJSONArray("atts");
            if (atts != null) {
                for (int i = 0; i < atts.length(); i++) {
                    JSONObject jsonAtt = atts.optJSONObject(i);
                    // Array items that are not objects are skipped, as are those for which
                    // Attachment.fromJson returns null.
                    Attachment att = jsonAtt != null ? Attachment.fromJson(jsonAtt) : null;
                    if (att != null) {
                        attachments.add(att);
                    }
                }
            }
        } catch (JSONException e) {
            // not JSON: the forum fields keep their defaults
        }
    }

    @Override
    public String toString() {
        return "CloudMessage{id=" + id + ",msgId=" + msgId + ",from=" + from + ",to=" + to + ",type=" + type
                + ",time=" + time + ",direction=" + direction + ",sentDone=" + sentDone + ",content=" + content + "}";
    }

    /**
     * The reply to a "gpslist" request for one day: {"f":"gpslist","sn":..,"day":..,"url":..}.
     */
    public static class TrackInfo {
        public String sn = "";
        public String day = "";
        public String url = "";

        /**
         * Unlike the other fromJson methods here, a null object gives null rather than an empty
         * record.
         */
        public static TrackInfo fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            TrackInfo t = new TrackInfo();
            t.sn = json.optString("sn");
            t.day = json.optString("day");
            t.url = json.optString("url");
            return t;
        }

        @Override
        public String toString() {
            return "TrackInfo{sn=" + sn + ",day=" + day + ",url=" + url + "}";
        }
    }
}
