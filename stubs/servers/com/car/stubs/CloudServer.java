// Stand-in for the car cloud server at ws://carcloud.example:8000, which links the app's accounts to
// car devices and relays commands to them. Here the "devices" are records held in memory: nothing is
// persisted and no real device is reached. It speaks the server side of the protocol written down in
// survey/cloud.md section P; tests drive the device side through the public methods below.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class CloudServer extends WebSocketServer {

    // ---- wire keys, shared with com.car.cloud.LoginReply / DeviceInfo / CloudMessage.fromJson ----
    /** userlogin reply: status, heartbeat interval (ms), newest bond change (ms), forum author id, retry delay (ms). */
    public static final String LOGIN_RET = "ret";
    public static final String LOGIN_BEAT = "beat";
    public static final String LOGIN_BONDTIME = "bondtime";
    public static final String LOGIN_AUTHORID = "authorid";
    public static final String LOGIN_RETRY = "retry";
    /** bondlist entry (DeviceInfo): serial, nickname, bond state (0 bound), online 0/1/2, flag bits, imei, iccid, bond time (ms). */
    public static final String DEV_SN = "sn";
    public static final String DEV_NAME = "nickname";
    public static final String DEV_STATE = "state";
    public static final String DEV_ONLINE = "online";
    public static final String DEV_FLAGS = "flag";
    public static final String DEV_IMEI = "imei";
    public static final String DEV_ICCID = "iccid";
    public static final String DEV_TIME = "time";
    /** msglist entry (CloudMessage): server id, sender, receiver, type, content, time (s). */
    public static final String MSG_ID = "id";
    public static final String MSG_FROM = "from";
    public static final String MSG_TO = "to";
    public static final String MSG_TYPE = "msgtp";
    public static final String MSG_CONTENT = "cont";
    public static final String MSG_TIME = "tm";

    public static final String HOST = "carcloud.example";
    public static final int PORT = 8000;

    // ---- settings a test may change ----
    public volatile int beatMs = 60000;
    public volatile long retryMs = 60000;
    /** ret of the next login replies; anything but 0 makes the app close the socket. */
    public volatile int loginRet = 0;
    /** pause between the progress answers of a tp/vr relay. */
    public volatile long relayStepMs = 50;

    /** A device as the cloud knows it. Fields may be changed by tests. */
    public static final class DeviceRecord {
        public final String sn;
        public volatile String name;
        /** 0 offline, 1 online, 2 standby. */
        public volatile int online;
        /** bit 1 live preview, bit 2 headless, bit 4 cloud access. */
        public volatile int flags;
        public volatile String imei = "";
        public volatile String iccid = "";
        public volatile long bondTime;

        DeviceRecord(String sn, int online) {
            this.sn = sn;
            this.name = sn;
            this.online = online;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put(DEV_SN, sn).put(DEV_NAME, name).put(DEV_STATE, 0)
                    .put(DEV_ONLINE, online).put(DEV_FLAGS, flags).put(DEV_IMEI, imei)
                    .put(DEV_ICCID, iccid).put(DEV_TIME, bondTime);
        }
    }

    private static final class Account {
        final String uid;
        final int authorId;
        String nickname = "";
        String img = "";
        final Set<String> devices = new LinkedHashSet<>();
        long changed = System.currentTimeMillis();
        final List<JSONObject> messages = new ArrayList<>();
        final Set<Long> acked = new LinkedHashSet<>();

        Account(String uid, int authorId) {
            this.uid = uid;
            this.authorId = authorId;
        }
    }

    /** What the server knows about one socket. */
    private static final class Conn {
        volatile String uid;
        final Set<String> gpsSubs = Collections.synchronizedSet(new LinkedHashSet<>());
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, DeviceRecord> devices = new LinkedHashMap<>();
    private final Map<String, TreeMap<String, byte[]>> gpsDays = new HashMap<>();
    private final Map<String, int[]> lastGps = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<JSONObject> appMessages = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private long nextMsgId = 1;
    private int nextAuthorId = 1001;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-cloud");
        t.setDaemon(true);
        return t;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public CloudServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts listening and waits until the port is bound. */
    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
                throw new IOException("cloud stand-in did not start on port " + getPort(), startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    void shutdown() {
        worker.shutdownNow();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves the GPS day files and the relay media on http://carcloud.example/. */
    void registerHttp(HttpStub http) {
        http.handle(HOST, "/gps/", ex -> {
            String[] p = ex.getRequestURI().getPath().split("/");
            byte[] data = null;
            if (p.length == 4) {
                synchronized (this) {
                    TreeMap<String, byte[]> days = gpsDays.get(p[2]);
                    data = days == null ? null : days.get(p[3]);
                }
            }
            answerBytes(ex, data, "application/octet-stream");
        });
        http.handle(HOST, "/media/", ex -> {
            byte[] data;
            synchronized (this) {
                data = media.get(ex.getRequestURI().getPath().substring("/media/".length()));
            }
            answerBytes(ex, data, ex.getRequestURI().getPath().endsWith(".jpg") ? "image/jpeg" : "video/mp4");
        });
    }

    private static void answerBytes(HttpExchange ex, byte[] data, String type) throws IOException {
        if (data == null) {
            HttpStub.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            HttpStub.send(ex, 200, type, data);
        }
    }

    // =============================== public API for tests ===============================

    /** Clears every account, device, message and log, and drops the open sockets. */
    public void reset() {
        dropConnections();
        synchronized (this) {
            accounts.clear();
            devices.clear();
            gpsDays.clear();
            lastGps.clear();
            media.clear();
            appMessages.clear();
            nextMsgId = 1;
            beatMs = 60000;
            retryMs = 60000;
            loginRet = 0;
        }
        clearLogs();
    }

    /** A device known to the cloud but bound to nobody (for requestbond). */
    public synchronized DeviceRecord addDevice(String sn, int online) {
        DeviceRecord d = devices.computeIfAbsent(sn.toUpperCase(Locale.US), s -> new DeviceRecord(s, online));
        d.online = online;
        return d;
    }

    /** Creates the account and the device if needed and binds them; a logged-in app gets a fresh bondlist. */
    public DeviceRecord addAccountDevice(String uid, String sn, int online) {
        DeviceRecord d;
        synchronized (this) {
            d = addDevice(sn, online);
            bind(account(uid), d);
        }
        pushBondList(uid);
        return d;
    }

    public synchronized DeviceRecord device(String sn) {
        return devices.get(sn.toUpperCase(Locale.US));
    }

    public synchronized List<String> boundDevices(String uid) {
        Account a = accounts.get(uid);
        return a == null ? new ArrayList<>() : new ArrayList<>(a.devices);
    }

    /** Changes a device's online state and pushes devicelogin to the accounts bound to it. */
    public void setDeviceOnline(String sn, int online) {
        List<String> uids = new ArrayList<>();
        synchronized (this) {
            DeviceRecord d = devices.get(sn.toUpperCase(Locale.US));
            if (d == null) {
                throw new IllegalArgumentException("no device " + sn);
            }
            d.online = online;
            for (Account a : accounts.values()) {
                if (a.devices.contains(d.sn)) {
                    a.changed = System.currentTimeMillis();
                    uids.add(a.uid);
                }
            }
        }
        for (String uid : uids) {
            push(uid, obj("f", "devicelogin", "sn", sn.toUpperCase(Locale.US), "online", online));
        }
    }

    /**
     * Stores a message for uid and pushes it live (msglist without ret) if the app is logged in;
     * otherwise it arrives as the backlog of the next login. Missing id, to and tm are filled in.
     * Returns the message id.
     */
    public long pushMessage(String uid, JSONObject entry) {
        JSONObject e;
        synchronized (this) {
            try {
                e = new JSONObject(entry.toString());
                if (!e.has(MSG_ID)) {
                    e.put(MSG_ID, nextMsgId++);
                } else {
                    nextMsgId = Math.max(nextMsgId, e.getLong(MSG_ID) + 1);
                }
                if (!e.has(MSG_TO)) {
                    e.put(MSG_TO, uid);
                }
                if (!e.has(MSG_TIME)) {
                    e.put(MSG_TIME, System.currentTimeMillis() / 1000);
                }
            } catch (JSONException ex) {
                throw new IllegalArgumentException(ex);
            }
            account(uid).messages.add(e);
        }
        push(uid, obj("f", "msglist", "list", new JSONArray().put(e)));
        return e.optLong(MSG_ID);
    }

    /** pushMessage with the entry given as JSON text. */
    public long pushMessage(String uid, String entryJson) {
        try {
            return pushMessage(uid, new JSONObject(entryJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A "text" message from device sn to uid. */
    public long pushText(String uid, String sn, String text) {
        return pushMessage(uid, obj(MSG_FROM, sn, MSG_TYPE, "text", MSG_CONTENT, text));
    }

    /** Pushes a curgps point (degrees) to every socket subscribed to sn; returns how many got it. */
    public int pushGps(String sn, double lat, double lng) {
        return pushGps(sn, (int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6), 0,
                System.currentTimeMillis() / 1000);
    }

    /** Pushes a curgps point with raw fields (µdeg, packed ex, time in s). */
    public int pushGps(String sn, int latE6, int lonE6, int ex, long timeSec) {
        synchronized (this) {
            lastGps.put(sn, new int[] {latE6, lonE6});
        }
        String text = obj("f", "curgps", "sn", sn, "tm", timeSec, "lat", latE6, "lon", lonE6, "ex", ex).toString();
        int n = 0;
        for (WebSocket c : getConnections()) {
            Conn s = c.getAttachment();
            if (s != null && s.gpsSubs.contains(sn) && sendText(c, text)) {
                n++;
            }
        }
        return n;
    }

    /** The GPS file of one day ("yyyy-MM-dd"), listed by gpslist and served over HTTP. */
    public synchronized void addGpsDay(String sn, String day, byte[] data) {
        gpsDays.computeIfAbsent(sn, k -> new TreeMap<>()).put(day, data);
    }

    public synchronized List<String> gpsDays(String sn) {
        TreeMap<String, byte[]> days = gpsDays.get(sn);
        return days == null ? new ArrayList<>() : new ArrayList<>(days.keySet());
    }

    /** Serves data at http://carcloud.example/media/name, as a device's upload; returns that URL. */
    public String addMedia(String name, byte[] data) {
        synchronized (this) {
            media.put(name, data);
        }
        return "http://" + HOST + "/media/" + name;
    }

    /** Sends any frame to every socket logged in as uid; returns the number of sockets. */
    public int push(String uid, JSONObject frame) {
        String text = frame.toString();
        int n = 0;
        for (WebSocket c : getConnections()) {
            Conn s = c.getAttachment();
            if (s != null && uid.equals(s.uid) && sendText(c, text)) {
                n++;
            }
        }
        return n;
    }

    /** Tells uid's sockets that the account logged in elsewhere (cmd logout). */
    public int kickOut(String uid) {
        return push(uid, obj("f", "cmd", "cmd", "logout"));
    }

    /** Closes every client socket at once, as a lost network would. */
    public void dropConnections() {
        for (WebSocket c : new ArrayList<>(getConnections())) {
            c.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped by test");
        }
    }

    /** The uids logged in on open sockets. */
    public Set<String> loggedInUids() {
        Set<String> uids = new LinkedHashSet<>();
        for (WebSocket c : getConnections()) {
            Conn s = c.getAttachment();
            if (s != null && s.uid != null && c.isOpen()) {
                uids.add(s.uid);
            }
        }
        return uids;
    }

    /** Every text frame the app sent, as sent ("bondlist:6{}", "k", ...), oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The JSON bodies of the requests the app sent with this cmd, oldest first. */
    public List<JSONObject> requests(String cmd) {
        List<JSONObject> out = new ArrayList<>();
        for (String f : received()) {
            Frame fr = Frame.parse(f);
            if (fr != null && fr.cmd.equals(cmd)) {
                out.add(fr.body);
            }
        }
        return out;
    }

    /** Waits up to timeoutMs for a request with this cmd (counting earlier ones); null on timeout. */
    public JSONObject awaitRequest(String cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                List<JSONObject> found = requests(cmd);
                if (!found.isEmpty()) {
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

    /** Every text frame the server sent, oldest first. */
    public List<String> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public void clearLogs() {
        synchronized (received) {
            received.clear();
        }
        sent.clear();
    }

    /** Message ids the app acknowledged for uid (msglist acks). */
    public synchronized Set<Long> acked(String uid) {
        Account a = accounts.get(uid);
        return a == null ? new LinkedHashSet<>() : new LinkedHashSet<>(a.acked);
    }

    /**
     * The forum author fields of uid's account, created if new: "authorid" (the id the login reply
     * gives), "author" (the nickname of the last login) and "authorimg".
     */
    public synchronized JSONObject author(String uid) {
        Account a = account(uid);
        return obj("authorid", a.authorId, "author", a.nickname, "authorimg", a.img);
    }

    /** Messages the app sent (sendmsg bodies plus "uid"), oldest first. */
    public synchronized List<JSONObject> appMessages() {
        return new ArrayList<>(appMessages);
    }

    // =============================== WebSocketServer ===============================

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Conn());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // nothing kept per socket
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { // the server socket itself, e.g. the port is taken
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        // the app sends no binary frames in the user role
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (received) {
            received.add(text);
            received.notifyAll();
        }
        Conn s = conn.getAttachment();
        if (text.equals("k")) {
            sendText(conn, "{\"f\":\"k\"}");
            return;
        }
        Frame fr = Frame.parse(text);
        if (fr == null || s == null) {
            return;
        }
        try {
            handle(conn, s, fr.cmd, fr.id, fr.body);
        } catch (JSONException e) {
            reply(conn, fr.cmd, fr.id, 1);
        }
    }

    /** "<cmd>:<id><json>" as the app sends it. */
    private static final class Frame {
        final String cmd;
        final long id;
        final JSONObject body;

        private Frame(String cmd, long id, JSONObject body) {
            this.cmd = cmd;
            this.id = id;
            this.body = body;
        }

        static Frame parse(String text) {
            int colon = text.indexOf(':');
            if (colon <= 0) {
                return null;
            }
            int i = colon + 1;
            while (i < text.length() && Character.isDigit(text.charAt(i))) {
                i++;
            }
            try {
                long id = i > colon + 1 ? Long.parseLong(text.substring(colon + 1, i)) : 0;
                String json = text.substring(i).trim();
                return new Frame(text.substring(0, colon), id, json.isEmpty() ? new JSONObject() : new JSONObject(json));
            } catch (JSONException | NumberFormatException e) {
                return null;
            }
        }
    }

    private void handle(WebSocket c, Conn s, String cmd, long id, JSONObject b) throws JSONException {
        if (cmd.equals("userlogin")) {
            login(c, s, id, b);
            return;
        }
        Account a;
        synchronized (this) {
            a = s.uid == null ? null : accounts.get(s.uid);
        }
        if (a == null) { // not logged in
            reply(c, cmd, id, 1);
            return;
        }
        switch (cmd) {
            case "bondlist":
                sendText(c, bondList(a).put("cookie", id).toString());
                break;
            case "requestbond":
                requestBond(c, a, id, b.optString("sn").toUpperCase(Locale.US));
                break;
            case "removebond":
                synchronized (this) {
                    if (a.devices.remove(b.optString("sn").toUpperCase(Locale.US))) {
                        a.changed = System.currentTimeMillis();
                    }
                }
                reply(c, cmd, id, 0);
                pushBondList(a.uid);
                break;
            case "sendmsg":
                synchronized (this) {
                    appMessages.add(new JSONObject(b.toString()).put("uid", a.uid));
                }
                reply(c, cmd, id, 0);
                break;
            case "msglist": // the app's acknowledgement, no answer
                JSONArray ids = b.optJSONArray("list");
                synchronized (this) {
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        a.acked.add(ids.getLong(i));
                    }
                }
                break;
            case "cmd":
                command(c, s, a, id, b);
                break;
            case "gpslist":
                gpsList(c, id, b);
                break;
            case "relay":
                relay(c, a, id, b);
                break;
            default:
                reply(c, cmd, id, 1);
        }
    }

    private void login(WebSocket c, Conn s, long id, JSONObject b) throws JSONException {
        String uid = b.optString("uid");
        if (uid.isEmpty() || loginRet != 0) {
            sendText(c, obj("f", "userlogin", "cookie", id, LOGIN_RET, uid.isEmpty() ? 1 : loginRet).toString());
            return;
        }
        JSONObject replyObj;
        JSONArray backlog = new JSONArray();
        synchronized (this) {
            Account a = account(uid);
            if (b.has("nickname")) {
                a.nickname = b.optString("nickname");
                a.img = b.optString("img");
            }
            long msgIdx = b.optLong("msgidx", 0);
            for (JSONObject m : a.messages) {
                long mid = m.optLong(MSG_ID);
                if (mid > msgIdx && !a.acked.contains(mid)) {
                    backlog.put(m);
                }
            }
            s.uid = uid;
            replyObj = obj("f", "userlogin", "cookie", id, LOGIN_RET, 0, LOGIN_BEAT, beatMs,
                    LOGIN_BONDTIME, a.changed, LOGIN_AUTHORID, a.authorId, LOGIN_RETRY, retryMs);
        }
        sendText(c, replyObj.toString());
        if (backlog.length() > 0) {
            sendText(c, obj("f", "msglist", "ret", 0, "list", backlog).toString());
        }
    }

    private void requestBond(WebSocket c, Account a, long id, String sn) {
        int ret;
        synchronized (this) {
            DeviceRecord d = devices.get(sn);
            if (d == null) {
                ret = 5;
            } else if (a.devices.contains(sn)) {
                ret = 8;
            } else if (d.online == 0) {
                ret = 7;
            } else {
                bind(a, d);
                ret = 0;
            }
        }
        reply(c, "requestbond", id, ret);
        if (ret == 0) {
            pushBondList(a.uid);
        }
    }

    private void command(WebSocket c, Conn s, Account a, long id, JSONObject b) {
        String sn = b.optString("sn");
        switch (b.optString("cmd")) {
            case "subgps":
                if (b.optInt("on") != 0) {
                    s.gpsSubs.add(sn);
                } else {
                    s.gpsSubs.remove(sn);
                }
                break;
            case "pickup":
                boolean bound;
                synchronized (this) {
                    bound = a.devices.contains(sn.toUpperCase(Locale.US));
                }
                sendText(c, obj("f", "cmd", "cookie", id, "ret", bound ? 0 : 5,
                        "token", bound ? UUID.randomUUID().toString().replace("-", "") : "").toString());
                break;
            default:
                reply(c, "cmd", id, 1);
        }
    }

    private void gpsList(WebSocket c, long id, JSONObject b) throws JSONException {
        String sn = b.optString("sn");
        String day = b.optString("day");
        JSONObject r = obj("f", "gpslist", "cookie", id, "sn", sn, "day", day);
        synchronized (this) {
            TreeMap<String, byte[]> days = gpsDays.computeIfAbsent(sn, k -> new TreeMap<>());
            if (b.optInt("delete") != 0) {
                if (day.isEmpty()) {
                    days.clear();
                } else {
                    days.remove(day);
                }
                r.put("ret", 0);
            } else if (day.isEmpty()) {
                r.put("ret", 0).put("list", new JSONArray(new ArrayList<>(days.keySet())));
            } else if (days.containsKey(day)) {
                r.put("ret", 0).put("url", "http://" + HOST + "/gps/" + sn + "/" + day);
            } else {
                r.put("ret", 5);
            }
        }
        sendText(c, r.toString());
    }

    /** tp / vr / gpslist (and the unused preview, livekeep, voicesent) for a bound device. */
    private void relay(WebSocket c, Account a, long id, JSONObject b) {
        String sn = b.optString("peer").toUpperCase(Locale.US);
        String what = b.optString("cmd");
        long rid = b.optLong("relayid");
        int ret;
        synchronized (this) {
            DeviceRecord d = devices.get(sn);
            ret = d == null || !a.devices.contains(sn) ? 5 : d.online == 0 ? 7 : 0;
        }
        sendText(c, obj("f", "relay", "cookie", id, "ret", ret).toString());
        if (ret != 0 || rid == 0) {
            return;
        }
        List<JSONObject> steps = new ArrayList<>();
        switch (what) {
            case "tp":
            case "vr":
                String ing = what.equals("tp") ? "tping" : "vring";
                for (int p : new int[] {0, 50, 100}) {
                    steps.add(obj("f", "relay", "relayid", rid, "cmd", ing, "prog", p, "cont", 1));
                }
                for (int p : new int[] {0, 50, 100}) {
                    steps.add(obj("f", "relay", "relayid", rid, "cmd", "upl", "prog", p, "cont", 1));
                }
                steps.add(obj("f", "relay", "relayid", rid, "cmd", "capd", "prog", 100, "cont", 1));
                steps.add(null); // the capture arrives as an alarm while the app still waits for it
                steps.add(obj("f", "relay", "relayid", rid, "cmd", ing));
                break;
            case "gpslist":
                byte[] today;
                synchronized (this) {
                    TreeMap<String, byte[]> days = gpsDays.get(sn);
                    today = days == null || days.isEmpty() ? new byte[0] : days.lastEntry().getValue();
                }
                byte[] head = obj("f", "relay", "relayid", rid, "cmd", "gpslist", "ret", 0).toString()
                        .getBytes(StandardCharsets.UTF_8);
                ByteBuffer buf = ByteBuffer.allocate(head.length + 1 + today.length);
                buf.put(head).put((byte) 0).put(today).flip();
                worker.execute(() -> {
                    if (c.isOpen()) {
                        c.send(buf);
                    }
                });
                return;
            default:
                steps.add(obj("f", "relay", "relayid", rid, "cmd", what, "ret", 0));
        }
        long step = Math.max(0, relayStepMs);
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i) == null) {
                worker.schedule(() -> alarm(sn, what.equals("tp") ? 4 : 5), step * (i + 1), TimeUnit.MILLISECONDS);
                continue;
            }
            String text = steps.get(i).toString();
            worker.schedule(() -> sendText(c, text), step * (i + 1), TimeUnit.MILLISECONDS);
        }
    }

    /** The capture made by a tp/vr relay arrives as an alarm message to every account bound to sn. */
    private void alarm(String sn, int alarmType) {
        long now = System.currentTimeMillis();
        String name = sn + "_" + now + (alarmType == 4 ? ".jpg" : ".mp4");
        List<String> uids = new ArrayList<>();
        int[] pos;
        synchronized (this) {
            media.put(name, alarmType == 4 ? jpeg() : "stand-in video, not a real MP4".getBytes(StandardCharsets.UTF_8));
            pos = lastGps.getOrDefault(sn, new int[] {22543210, 114057860});
            for (Account a : accounts.values()) {
                if (a.devices.contains(sn)) {
                    uids.add(a.uid);
                }
            }
        }
        String url = "http://" + HOST + "/media/" + name;
        JSONObject cont = obj("alarmType", alarmType, "text", alarmType == 4 ? "Remote photo" : "Remote video",
                "time", now / 1000, "lat", pos[0], "lng", pos[1], "coordtype", 0,
                alarmType == 4 ? "imgurl" : "videourl", url);
        for (String uid : uids) {
            pushMessage(uid, obj(MSG_FROM, sn, MSG_TYPE, "alarm", MSG_CONTENT, cont.toString()));
        }
    }

    // =============================== helpers ===============================

    private Account account(String uid) { // caller holds the lock
        return accounts.computeIfAbsent(uid, u -> new Account(u, nextAuthorId++));
    }

    private void bind(Account a, DeviceRecord d) { // caller holds the lock
        if (a.devices.add(d.sn)) {
            d.bondTime = System.currentTimeMillis();
            a.changed = Math.max(d.bondTime, a.changed + 1);
        }
    }

    private JSONObject bondList(Account a) throws JSONException {
        JSONArray list = new JSONArray();
        synchronized (this) {
            for (String sn : a.devices) {
                list.put(devices.get(sn).toJson());
            }
        }
        return obj("f", "bondlist", "ret", 0, "list", list);
    }

    private void pushBondList(String uid) {
        Account a;
        synchronized (this) {
            a = accounts.get(uid);
        }
        try {
            if (a != null) {
                push(uid, bondList(a));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(WebSocket c, String cmd, long id, int ret) {
        sendText(c, obj("f", cmd, "cookie", id, "ret", ret).toString());
    }

    private boolean sendText(WebSocket c, String text) {
        if (!c.isOpen()) {
            return false;
        }
        try {
            c.send(text);
            sent.add(text);
            return true;
        } catch (RuntimeException e) { // closed meanwhile
            return false;
        }
    }

    /** A JSONObject from key, value pairs. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** A small plain JPEG standing in for a remote photo. */
    public static byte[] jpeg() {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) {
                img.setRGB(x, y, (x * 255 / 320) << 16 | (y * 255 / 180) << 8 | 0x60);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
