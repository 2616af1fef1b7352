// Stand-in for the forum server at http://forum-server.example:10000/api/ (the "car life" tab): a small
// working replacement that keeps posts, comments, likes and views in memory. It speaks the protocol
// written down in survey/social.md section 0.A: each request is a POST whose body is "<cmd><json>",
// each reply a JSON object with "ret" (0 ok, 500 no such post or comment) and a Content-Length under
// 16 KB. Authors come from the cloud stand-in's accounts (uid -> authorid, nickname, head image), and a
// comment on someone else's post reaches the post's owner as a "forum" message through the cloud.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ForumServer {
    public static final String HOST = "forum-server.example";
    public static final int PORT = 10000;

    public static final int RET_OK = 0;
    public static final int RET_BAD_REQUEST = 1;
    /** A second like of the same post by the same account. */
    public static final int RET_ALREADY = 2;
    /** The account may not do this (not signed in, or not the author). */
    public static final int RET_DENIED = 3;
    public static final int RET_NO_SUCH = 500;

    /** ForumApi refuses replies whose Content-Length is 16 KB or more. */
    static final int MAX_REPLY = 16 * 1024 - 1;

    private static final class PostRecord {
        final int id;
        final String uid;
        final int forumId;
        final String subject;
        final String location;
        final long time;
        final String thumbUrl;
        final JSONArray atts;
        int views;
        final Set<String> likers = new LinkedHashSet<>();
        final List<CommentRecord> comments = new ArrayList<>();
        long lastCommentTime;

        PostRecord(int id, String uid, int forumId, String subject, String location, long time,
                String thumbUrl, JSONArray atts) {
            this.id = id;
            this.uid = uid;
            this.forumId = forumId;
            this.subject = subject;
            this.location = location;
            this.time = time;
            this.thumbUrl = thumbUrl;
            this.atts = atts;
        }
    }

    private static final class CommentRecord {
        final long id;
        final int forumId;
        final String uid;
        final String msg;
        final long at;
        final String atAuthor;
        final long time;

        CommentRecord(long id, int forumId, String uid, String msg, long at, String atAuthor, long time) {
            this.id = id;
            this.forumId = forumId;
            this.uid = uid;
            this.msg = msg;
            this.at = at;
            this.atAuthor = atAuthor;
            this.time = time;
        }
    }

    private final CloudServer cloud;
    private final Map<Integer, PostRecord> posts = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private int nextPostId = 1;
    private long nextCommentId = 1;
    private long lastPostTime;

    public ForumServer(CloudServer cloud) {
        this.cloud = cloud;
    }

    void register(HttpStub http) {
        http.handle(HOST, "/api/", this::serve);
    }

    // =============================== public API for tests and other stand-ins ===============================

    /**
     * Adds a post by uid to forum 1 and returns its id. atts holds attachment objects ("size",
     * "type" 1 video / 2 image / 3 web page, "width", "height", "duration", "url"). Posts get
     * strictly increasing times (seconds), so paging by time never skips one.
     */
    public synchronized int addPost(String uid, String subject, String location, JSONArray atts, String thumbUrl) {
        long time = Math.max(System.currentTimeMillis() / 1000, lastPostTime + 1);
        lastPostTime = time;
        PostRecord p = new PostRecord(nextPostId++, uid, 1, subject, location == null ? "" : location, time,
                thumbUrl == null ? "" : thumbUrl, copy(atts));
        posts.put(p.id, p);
        return p.id;
    }

    /**
     * Adds a comment by uid as a commentadd request would (the post's owner is told through the
     * cloud when uid is someone else); returns the comment id, or -1 if there is no such post.
     */
    public long addComment(String uid, int postId, String msg) {
        try {
            JSONObject reply = commentAdd(CloudServer.obj("uid", uid, "postid", postId, "msg", msg));
            return reply.optLong("commentid", -1);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Removes a post as its author's postdel would; false if there was none. */
    public synchronized boolean removePost(int postId) {
        return posts.remove(postId) != null;
    }

    /** The post as postget returns it (without "ret"), or null if there is none. */
    public synchronized JSONObject post(int postId) {
        PostRecord p = posts.get(postId);
        return p == null ? null : postJson(p);
    }

    public synchronized int postCount() {
        return posts.size();
    }

    /** The comments of a post as commentlist returns them, newest first; empty if there is no such post. */
    public synchronized List<JSONObject> comments(int postId) {
        List<JSONObject> out = new ArrayList<>();
        PostRecord p = posts.get(postId);
        if (p != null) {
            for (int i = p.comments.size() - 1; i >= 0; i--) {
                out.add(commentJson(p, p.comments.get(i)));
            }
        }
        return out;
    }

    /** Every request received, as "<cmd><json>", oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The JSON bodies of the requests with this cmd, oldest first. */
    public List<JSONObject> requests(String cmd) {
        List<JSONObject> out = new ArrayList<>();
        for (String r : received()) {
            String c = command(r);
            if (c.equals(cmd)) {
                try {
                    out.add(new JSONObject(r.substring(c.length())));
                } catch (JSONException e) {
                    // a malformed request is only logged
                }
            }
        }
        return out;
    }

    /** Waits up to timeoutMs until at least n requests with this cmd arrived; returns the last or null. */
    public JSONObject awaitRequest(String cmd, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                List<JSONObject> found = requests(cmd);
                if (found.size() >= n) {
                    return found.get(found.size() - 1);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** Forgets every post, comment and logged request. */
    public void reset() {
        synchronized (this) {
            posts.clear();
            nextPostId = 1;
            nextCommentId = 1;
            lastPostTime = 0;
        }
        synchronized (received) {
            received.clear();
        }
    }

    // =============================== protocol ===============================

    private void serve(HttpExchange ex) throws IOException {
        String body = new String(HttpStub.readBody(ex), StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(body);
            received.notifyAll();
        }
        String cmd = command(body);
        JSONObject reply;
        try {
            JSONObject req = new JSONObject(body.substring(cmd.length()));
            reply = answer(cmd, req);
        } catch (JSONException e) {
            reply = ret(RET_BAD_REQUEST);
        }
        HttpStub.sendJson(ex, reply.toString());
    }

    private static String command(String body) {
        int i = 0;
        while (i < body.length() && Character.isLetter(body.charAt(i))) {
            i++;
        }
        return body.substring(0, i);
    }

    private JSONObject answer(String cmd, JSONObject req) throws JSONException {
        switch (cmd) {
            case "postlist":
                return postList(req.optInt("forumid", 1), req.optLong("updatetm"), req.optInt("count", 20),
                        req.optInt("history"));
            case "postget":
                return postGet(req.optInt("postid"));
            case "postedit":
                return postEdit(req.optString("uid"), req.optInt("postid"), req.optInt("up"), req.optInt("views"));
            case "postdel":
                return postDelete(req.optString("uid"), req.optInt("postid"));
            case "commentlist":
                return commentList(req.optInt("postid"), req.optLong("time"), req.optInt("count", 10),
                        req.optInt("history"));
            case "commentadd":
                return commentAdd(req);
            case "commentdel":
                return commentDelete(req.optString("uid"), (int) req.optLong("postid"), req.optLong("commentid"));
            default:
                return ret(RET_BAD_REQUEST);
        }
    }

    /**
     * Newest first. history 1: the posts older than updatetm (all when 0); history 0: the posts
     * newer than updatetm (the newest page when 0). At most count, and fewer if the reply would
     * reach 16 KB.
     */
    private synchronized JSONObject postList(int forumId, long updateTime, int count, int history)
            throws JSONException {
        List<PostRecord> sorted = new ArrayList<>(posts.values());
        Collections.reverse(sorted); // ids and times grow together
        List<JSONObject> page = new ArrayList<>();
        for (PostRecord p : sorted) {
            if (page.size() >= Math.max(count, 0)) {
                break;
            }
            boolean wanted = updateTime == 0 || (history == 1 ? p.time < updateTime : p.time > updateTime);
            if (p.forumId == forumId && wanted) {
                page.add(postJson(p));
            }
        }
        return fit(ret(RET_OK), page);
    }

    private synchronized JSONObject postGet(int postId) throws JSONException {
        PostRecord p = posts.get(postId);
        if (p == null) {
            return ret(RET_NO_SUCH);
        }
        return postJson(p).put("ret", RET_OK);
    }

    private synchronized JSONObject postEdit(String uid, int postId, int up, int views) {
        PostRecord p = posts.get(postId);
        if (p == null) {
            return ret(RET_NO_SUCH);
        }
        if (up != 0) {
            if (uid.isEmpty()) {
                return ret(RET_DENIED);
            }
            if (!p.likers.add(uid)) {
                return ret(RET_ALREADY);
            }
        }
        if (views != 0) {
            p.views++;
        }
        return ret(RET_OK);
    }

    private synchronized JSONObject postDelete(String uid, int postId) {
        PostRecord p = posts.get(postId);
        if (p == null) {
            return ret(RET_NO_SUCH);
        }
        if (!p.uid.equals(uid)) {
            return ret(RET_DENIED);
        }
        posts.remove(postId);
        return ret(RET_OK);
    }

    /** Newest first; with a time cursor, history 1 gives older comments and history 0 newer ones. */
    private synchronized JSONObject commentList(int postId, long time, int count, int history)
            throws JSONException {
        PostRecord p = posts.get(postId);
        if (p == null) {
            return ret(RET_NO_SUCH);
        }
        List<JSONObject> page = new ArrayList<>();
        for (int i = p.comments.size() - 1; i >= 0 && page.size() < Math.max(count, 0); i--) {
            CommentRecord c = p.comments.get(i);
            if (time == 0 || (history == 1 ? c.time < time : c.time > time)) {
                page.add(commentJson(p, c));
            }
        }
        return fit(ret(RET_OK), page);
    }

    private JSONObject commentAdd(JSONObject req) throws JSONException {
        String uid = req.optString("uid");
        String msg = req.optString("msg");
        PostRecord p;
        CommentRecord c;
        synchronized (this) {
            p = posts.get(req.optInt("postid"));
            if (p == null) {
                return ret(RET_NO_SUCH);
            }
            if (uid.isEmpty()) {
                return ret(RET_DENIED);
            }
            if (msg.trim().isEmpty()) {
                return ret(RET_BAD_REQUEST);
            }
            long time = Math.max(System.currentTimeMillis() / 1000, p.lastCommentTime + 1);
            p.lastCommentTime = time;
            c = new CommentRecord(nextCommentId++, p.forumId, uid, msg, req.optLong("at"),
                    req.optString("atauthor"), time);
            p.comments.add(c);
        }
        if (!p.uid.equals(uid)) {
            JSONObject cont = commentJson(p, c).put("subject", p.subject).put("thumburl", p.thumbUrl)
                    .put("atts", copy(p.atts));
            cloud.pushMessage(p.uid, CloudServer.obj(CloudServer.MSG_FROM, uid, CloudServer.MSG_TYPE, "forum",
                    CloudServer.MSG_CONTENT, cont.toString()));
        }
        return ret(RET_OK).put("commentid", c.id);
    }

    private synchronized JSONObject commentDelete(String uid, int postId, long commentId) {
        PostRecord p = posts.get(postId);
        if (p == null) {
            return ret(RET_NO_SUCH);
        }
        for (CommentRecord c : p.comments) {
            if (c.id == commentId) {
                if (!c.uid.equals(uid)) {
                    return ret(RET_DENIED);
                }
                p.comments.remove(c);
                return ret(RET_OK);
            }
        }
        return ret(RET_NO_SUCH);
    }

    // =============================== helpers ===============================

    private JSONObject postJson(PostRecord p) {
        JSONObject o = author(p.uid);
        try {
            return o.put("postid", p.id).put("forumid", p.forumId).put("subject", p.subject)
                    .put("location", p.location).put("time", p.time).put("views", p.views)
                    .put("up", p.likers.size()).put("comments", p.comments.size()).put("thumburl", p.thumbUrl)
                    .put("atts", copy(p.atts));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject commentJson(PostRecord p, CommentRecord c) {
        JSONObject o = author(c.uid);
        try {
            return o.put("commentid", c.id).put("postid", p.id).put("forumid", c.forumId).put("uid", c.uid)
                    .put("msg", c.msg).put("at", c.at).put("atauthor", c.atAuthor).put("time", c.time);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "authorid", "author" and "authorimg" of uid's cloud account; the uid stands in for an unset nickname. */
    private JSONObject author(String uid) {
        JSONObject a = cloud.author(uid);
        try {
            if (a.optString("author").isEmpty()) {
                a.put("author", uid);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return a;
    }

    /** Puts as many items of page as fit into reply's "list" while the whole stays under 16 KB. */
    private static JSONObject fit(JSONObject reply, List<JSONObject> page) throws JSONException {
        JSONArray list = new JSONArray();
        int size = reply.toString().getBytes(StandardCharsets.UTF_8).length + ",\"list\":[]".length();
        for (JSONObject item : page) {
            int add = item.toString().getBytes(StandardCharsets.UTF_8).length + 1;
            if (size + add > MAX_REPLY) {
                break;
            }
            size += add;
            list.put(item);
        }
        return reply.put("list", list);
    }

    private static JSONObject ret(int code) {
        return CloudServer.obj("ret", code);
    }

    private static JSONArray copy(JSONArray a) {
        try {
            return a == null ? new JSONArray() : new JSONArray(a.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
