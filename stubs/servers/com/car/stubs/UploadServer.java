// Stand-in for the forum's upload service: the upload API at http://upload-api.example:10000/api/
// (uploadtoken, postadd) and the Qiniu form upload host upload-z2.qiniu.com (port 80). A small working
// replacement that keeps the uploaded files in memory: uploadtoken hands out one token and key per file,
// the form upload stores the file under its key and answers its size, picture size and (for MP4) its
// duration read from the file itself, and postadd turns the uploaded keys into a post on the forum
// stand-in. The stored files are served back at http://upload-api.example:10000/file/<key> (query
// strings such as ?imageView/... are ignored). Protocol: survey/social.md section 0.B and 0.C.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UploadServer {
    public static final String API_HOST = "upload-api.example";
    public static final int API_PORT = 10000;
    public static final String FORM_HOST = "upload-z2.qiniu.com";

    public static final int RET_OK = 0;
    public static final int RET_BAD_REQUEST = 1;
    /** No account given. */
    public static final int RET_DENIED = 3;
    /** A key that no file was uploaded under. */
    public static final int RET_NO_SUCH_FILE = 4;

    /** What the form upload found out about a stored file. */
    public static final class StoredFile {
        public final String key;
        public final String name;
        public final byte[] data;
        public final int width;
        public final int height;
        /** Seconds, or -1 when the file is not an MP4 movie. */
        public final double duration;

        StoredFile(String key, String name, byte[] data) {
            this.key = key;
            this.name = name;
            this.data = data;
            int[] size = pictureSize(data);
            double d = -1;
            if (size == null) {
                MovieInfo movie = new MovieInfo(data);
                size = new int[] {movie.width, movie.height};
                d = movie.duration;
            }
            this.width = size[0];
            this.height = size[1];
            this.duration = d;
        }
    }

    private final ForumServer forum;
    /** token -> the key it may upload to; a token is used once. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private int nextKey = 1;

    public UploadServer(ForumServer forum) {
        this.forum = forum;
    }

    /** api: the stub on API_PORT; form: the stub on port 80. */
    void register(HttpStub api, HttpStub form) {
        api.handle(API_HOST, "/api/", this::serveApi);
        api.handle(API_HOST, "/file/", this::serveFile);
        form.handle(FORM_HOST, "/", this::serveForm);
    }

    // =============================== public API for tests ===============================

    /** Where a stored file is served. */
    public static String fileUrl(String key) {
        return "http://" + API_HOST + ":" + API_PORT + "/file/" + key;
    }

    /** The files stored so far, in upload order. */
    public synchronized List<StoredFile> files() {
        return new ArrayList<>(files.values());
    }

    public synchronized StoredFile file(String key) {
        return files.get(key);
    }

    /** The JSON bodies of the API requests with this cmd, oldest first. */
    public List<JSONObject> requests(String cmd) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (received) {
            for (String r : received) {
                if (r.startsWith(cmd + "{")) {
                    try {
                        out.add(new JSONObject(r.substring(cmd.length())));
                    } catch (JSONException e) {
                        // a malformed request is only logged
                    }
                }
            }
        }
        return out;
    }

    /** Forgets every token, file and logged request. */
    public void reset() {
        synchronized (this) {
            tokens.clear();
            files.clear();
            nextKey = 1;
        }
        synchronized (received) {
            received.clear();
        }
    }

    // =============================== upload API ===============================

    private void serveApi(HttpExchange ex) throws IOException {
        String body = new String(HttpStub.readBody(ex), StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(body);
        }
        int i = 0;
        while (i < body.length() && Character.isLetter(body.charAt(i))) {
            i++;
        }
        String cmd = body.substring(0, i);
        JSONObject reply;
        try {
            JSONObject req = new JSONObject(body.substring(i));
            if (cmd.equals("uploadtoken")) {
                reply = uploadToken(req);
            } else if (cmd.equals("postadd")) {
                reply = postAdd(req);
            } else {
                reply = ret(RET_BAD_REQUEST);
            }
        } catch (JSONException e) {
            reply = ret(RET_BAD_REQUEST);
        }
        HttpStub.sendJson(ex, reply.toString());
    }

    /** One token and key per listed file, in list order. */
    private synchronized JSONObject uploadToken(JSONObject req) throws JSONException {
        if (req.optString("uid").isEmpty()) {
            return ret(RET_DENIED);
        }
        JSONArray list = req.optJSONArray("list");
        if (list == null || list.length() == 0) {
            return ret(RET_BAD_REQUEST);
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            String path = list.getJSONObject(i).optString("file");
            String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            String key = (nextKey++) + "_" + name;
            String token = UUID.randomUUID().toString();
            tokens.put(token, key);
            out.put(CloudServer.obj("token", token, "key", key));
        }
        return ret(RET_OK).put("list", out);
    }

    /** A post of the uploaded files on the forum: type from the name, url where the file is served. */
    private JSONObject postAdd(JSONObject req) throws JSONException {
        String uid = req.optString("uid");
        if (uid.isEmpty()) {
            return ret(RET_DENIED);
        }
        JSONArray in = req.optJSONArray("atts");
        if (in == null || in.length() == 0) {
            return ret(RET_BAD_REQUEST);
        }
        JSONArray atts = new JSONArray();
        String thumbUrl = "";
        synchronized (this) {
            for (int i = 0; i < in.length(); i++) {
                JSONObject a = in.getJSONObject(i);
                String key = a.optString("key");
                if (!files.containsKey(key)) {
                    return ret(RET_NO_SUCH_FILE);
                }
                JSONObject att = CloudServer.obj("size", a.optInt("size"), "type", typeOf(a.optString("name")),
                        "width", a.optInt("width"), "height", a.optInt("height"), "url", fileUrl(key));
                if (a.has("duration")) {
                    att.put("duration", a.optInt("duration"));
                }
                atts.put(att);
            }
            String thumbKey = req.optString("thumbkey");
            if (!thumbKey.isEmpty()) {
                if (!files.containsKey(thumbKey)) {
                    return ret(RET_NO_SUCH_FILE);
                }
                thumbUrl = fileUrl(thumbKey);
            }
        }
        int postId = forum.addPost(uid, req.optString("subject"), req.optString("location"), atts, thumbUrl);
        return ret(RET_OK).put("postid", postId);
    }

    /** Attachment type: 1 video, 2 image, 0 anything else. */
    private static int typeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".3gp")) {
            return 1;
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) {
            return 2;
        }
        return 0;
    }

    private void serveFile(HttpExchange ex) throws IOException {
        StoredFile f;
        synchronized (this) {
            f = files.get(ex.getRequestURI().getPath().substring("/file/".length()));
        }
        if (f == null) {
            HttpStub.send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int type = typeOf(f.name);
        HttpStub.send(ex, 200, type == 1 ? "video/mp4" : type == 2 ? "image/jpeg" : "application/octet-stream",
                f.data);
    }

    // =============================== form upload ===============================

    private void serveForm(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = HttpStub.readBody(ex);
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            formError(ex, 400, "not a form upload");
            return;
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        Map<String, String> fields = new HashMap<>();
        byte[] data = null;
        String fileName = null;
        for (Part p : parts(body, boundary)) {
            if (p.fileName != null) {
                data = p.content;
                fileName = p.fileName;
            } else if (p.name != null) {
                fields.put(p.name, new String(p.content, StandardCharsets.UTF_8));
            }
        }
        String key = fields.get("key");
        if (data == null || key == null) {
            formError(ex, 400, "file or key missing");
            return;
        }
        StoredFile f;
        synchronized (this) {
            // Here a token is a random string from uploadtoken that names exactly one key and is
            // dropped after one successful upload. A Qiniu upload token is instead a signed upload
            // policy that can be reused until its deadline.
            String allowed = tokens.get(fields.get("token"));
            if (!key.equals(allowed)) {
                formError(ex, 401, "bad token");
                return;
            }
            tokens.remove(fields.get("token"));
            f = new StoredFile(key, fileName, data);
            files.put(key, f);
        }
        try {
            JSONObject reply = CloudServer.obj("key", key, "size", data.length, "width", f.width, "height", f.height);
            if (f.duration >= 0) {
                reply.put("duration", f.duration);
            }
            HttpStub.sendJson(ex, reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void formError(HttpExchange ex, int code, String msg) throws IOException {
        HttpStub.send(ex, code, "application/json",
                CloudServer.obj("error", msg).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static final class Part {
        String name;
        String fileName;
        byte[] content;
    }

    /** The parts of a multipart/form-data body. */
    private static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || next < 0 || headerEnd > next) {
                break;
            }
            Part p = new Part();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    p.name = param(line, "name");
                    p.fileName = param(line, "filename");
                }
            }
            p.content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            parts.add(p);
            pos = next + 2;
        }
        return parts;
    }

    private static String param(String header, String name) {
        for (String piece : header.split(";")) {
            String t = piece.trim();
            if (t.startsWith(name + "=")) {
                return t.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // =============================== what a file holds ===============================

    /** {width, height} of a JPEG or PNG picture, or null when data is neither. */
    static int[] pictureSize(byte[] d) {
        if (d.length > 24 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return new int[] {int32(d, 16), int32(d, 20)};
        }
        if (d.length < 4 || (d[0] & 0xff) != 0xFF || (d[1] & 0xff) != 0xD8) {
            return null;
        }
        int i = 2;
        while (i + 9 < d.length) {
            if ((d[i] & 0xff) != 0xFF) {
                return null;
            }
            int marker = d[i + 1] & 0xff;
            int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            boolean sof = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (sof) {
                int height = ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff);
                int width = ((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff);
                return new int[] {width, height};
            }
            i += 2 + len;
        }
        return new int[] {0, 0};
    }

    /** Duration (mvhd) and picture size (first visual tkhd) of an MP4/QuickTime file; zeros and -1 if none. */
    private static final class MovieInfo {
        int width;
        int height;
        double duration = -1;

        MovieInfo(byte[] d) {
            walk(d, 0, d.length);
        }

        private void walk(byte[] d, int from, int to) {
            int i = from;
            while (i + 8 <= to) {
                long size = int32(d, i) & 0xffffffffL;
                String type = new String(d, i + 4, 4, StandardCharsets.ISO_8859_1);
                int header = 8;
                if (size == 1 && i + 16 <= to) {
                    size = ((long) int32(d, i + 8) << 32) | (int32(d, i + 12) & 0xffffffffL);
                    header = 16;
                } else if (size == 0) {
                    size = to - i;
                }
                if (size < header || i + size > to) {
                    return;
                }
                int body = i + header;
                int end = (int) (i + size);
                if (type.equals("moov") || type.equals("trak")) {
                    walk(d, body, end);
                } else if (type.equals("mvhd") && end - body >= 32) {
                    boolean v1 = d[body] == 1;
                    long timescale = int32(d, body + (v1 ? 20 : 12)) & 0xffffffffL;
                    long dur = v1 ? (((long) int32(d, body + 24)) << 32) | (int32(d, body + 28) & 0xffffffffL)
                            : int32(d, body + 16) & 0xffffffffL;
                    if (timescale > 0) {
                        duration = (double) dur / timescale;
                    }
                } else if (type.equals("tkhd") && width == 0) {
                    int at = body + (d[body] == 1 ? 88 : 76);
                    if (at + 8 <= end) {
                        width = int32(d, at) >>> 16;
                        height = int32(d, at + 4) >>> 16;
                    }
                }
                i = end;
            }
        }
    }

    private static int int32(byte[] d, int i) {
        return ((d[i] & 0xff) << 24) | ((d[i + 1] & 0xff) << 16) | ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
    }

    private static JSONObject ret(int code) {
        return CloudServer.obj("ret", code);
    }
}
