// Stand-in for the car camera (the DVR device) on the phone's Wi-Fi network. It answers the app's
// LAN discovery (UDP {"f":"discover"} on DISCOVERY_PORT) and speaks the camera side of the command
// link written down in com.car.control.CloudConnection: a WebSocket on PORT at "/" (on the LAN) or
// at "/device/<serial>" (the cloud relay of a remote camera, ws://carcloud.example:8020/device/...).
// Every answer comes from the state it holds below, which tests may change; no real camera,
// recorder, GPS or ADAS runs: the live preview is a generated picture and the ADAS report is made
// from the calibration point and the lanes/cars fields.
package com.car.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class CameraStub extends WebSocketServer {
    public static final int DISCOVERY_PORT = 20000;
    public static final int PORT = 8020;
    public static final String RELAY_PATH = "/device/";

    // ---- the camera's state; tests may change it ----
    /** False: the camera has left the network and answers no discovery. */
    public volatile boolean answersDiscovery = true;
    public volatile String serial = "DVR20240001";
    public volatile String name = "CarCam";
    public volatile String version = "V2.1.0";
    public volatile String account = "carcam";
    public volatile int cloudId = 7001;
    /** The users bound to the camera: {uid, name} each. */
    public final List<String[]> users = Collections.synchronizedList(new ArrayList<>());
    public volatile double carVoltage = 12.6;
    public volatile double cpuTemp = 48.5;
    public volatile int cores = 4;
    public volatile int freq = 1200;
    public volatile boolean storageFull = false;
    public volatile boolean acc = true;
    public volatile String imei = "861234567890123";
    public volatile String iccid = "89860012345678901234";
    public volatile int signalDbm = -75;
    public volatile String operator = "CarNet";
    public volatile boolean simReady = true;
    public volatile boolean simLocked = false;
    public volatile boolean recording = true;
    /** 0 front, 1 rear, 2 both. */
    public volatile int recordChannel = 0;
    public volatile long recordStart = System.currentTimeMillis();
    public volatile boolean gpsEnabled = true;
    /** Satellites in view: {prn, elevation, azimuth, snr}; BeiDou PRNs as 201 and up. */
    public final List<int[]> satellites = Collections.synchronizedList(new ArrayList<>());
    /** PRNs used in the fix; empty means no fix. */
    public final Set<Integer> usedInFix = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Where the camera is while it has a fix: degrees, metres above sea level, knots, degrees from north. */
    public volatile double latitude = 22.54321;
    public volatile double longitude = 113.94321;
    public volatile float altitude = 35.5f;
    public volatile float speedKnots = 0;
    public volatile float course = 0;
    public volatile float[] gsensor = {0.02f, -0.01f, 9.81f};
    public volatile int volume = 60;
    /** ADAS calibration point (detection coordinates) and the distance display. */
    public volatile float adasX = 320;
    public volatile float adasY = 180;
    public volatile int adasShowDistance = 1;
    /** Lane lines {x0,y0,x1,y1} (left, right) and cars {x,y,w,h,distance} the ADAS "sees". */
    public volatile int[][] lanes = {{260, 220, 120, 400}, {380, 220, 520, 400}};
    public volatile int[][] cars = {{290, 200, 60, 40, 18}};

    /** Settings changed through {"f":"set","generic":{...}}, by key. */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();

    /** What one socket asked for. */
    private static final class Client {
        volatile boolean live;
        volatile int channel;
        volatile boolean adas;
        int frame;
    }

    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-camera");
        t.setDaemon(true);
        return t;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private DatagramSocket discovery;
    private long ticks;

    public CameraStub() {
        super(new InetSocketAddress("127.0.0.1", PORT));
        setReuseAddr(true);
        users.add(new String[]{"wx_1001", "Driver"});
        int[][] sats = {{3, 45, 120, 38}, {8, 60, 200, 42}, {14, 20, 300, 27}, {22, 10, 40, 15},
                {206, 55, 150, 35}, {209, 30, 250, 31}};
        for (int[] s : sats) satellites.add(s);
        usedInFix.addAll(List.of(3, 8, 14, 206));
    }

    /** Starts the command port, the discovery port and the status ticker. */
    void startAndWait() throws IOException {
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(DISCOVERY_PORT));
        Thread t = new Thread(this::answerDiscovery, "stub-camera-discovery");
        t.setDaemon(true);
        t.start();
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
                throw new IOException("camera stand-in did not start on port " + PORT, startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        worker.scheduleAtFixedRate(this::tick, 200, 200, TimeUnit.MILLISECONDS);
    }

    void shutdown() {
        worker.shutdownNow();
        if (discovery != null) discovery.close();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The commands the app sent, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** How many phones are linked now. */
    public int linkedClients() {
        return clients.size();
    }

    // ---- discovery ----

    private void answerDiscovery() {
        byte[] buf = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                JSONObject probe = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                if (!answersDiscovery || !"discover".equals(probe.optString("f"))) continue;
                byte[] answer = new JSONObject().put("f", "discover").put("sn", serial).put("name", name)
                        .put("port", PORT).put("users", users.size()).put("version", version)
                        .toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (Exception e) {
                // a closed socket ends the loop; a bad datagram is ignored
            }
        }
    }

    // ---- the command link ----

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (path.startsWith(RELAY_PATH) && !path.substring(RELAY_PATH.length()).equalsIgnoreCase(serial)) {
            conn.close(CloseFrame.POLICY_VALIDATION, "no such device");
            return;
        }
        clients.put(conn, new Client());
        send(conn, obj("f", "version", "status", 0, "value", version));
        send(conn, record());
        send(conn, gps());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        clients.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        received.add(text);
        Client c = clients.get(conn);
        if (c == null) return;
        try {
            JSONObject cmd = new JSONObject(text);
            String f = cmd.optString("f");
            String action = cmd.optString("action");
            if (f.equals("get")) {
                JSONArray what = cmd.optJSONArray("what");
                for (int i = 0; what != null && i < what.length(); i++) {
                    JSONObject answer = item(what.getString(i));
                    if (answer != null) send(conn, answer);
                }
            } else if (f.equals("set")) {
                JSONObject generic = cmd.optJSONObject("generic");
                for (String key : generic == null ? List.<String>of() : keys(generic)) {
                    set(key, generic.get(key));
                }
            } else if (action.equals("self_test")) {
                selfTest(conn, cmd.optString("item"));
            } else if (action.equals("set")) {
                JSONObject list = cmd.optJSONObject("list");
                if (list != null && list.has("Setting.Status.Volume")) {
                    volume = list.getInt("Setting.Status.Volume");
                    broadcast(obj("f", "volume", "value", volume));
                }
            } else if (action.equals("live")) {
                c.live = cmd.optInt("on") == 1;
                c.channel = cmd.optInt("channel");
                send(conn, obj("f", "preview_channel", "value", c.channel));
            } else if (action.equals("adas_report")) {
                c.adas = cmd.optInt("on") == 1;
            }
        } catch (Exception e) {
            send(conn, obj("f", "message", "value", "bad command: " + e.getMessage()));
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    private void set(String key, Object value) {
        settings.put(key, value);
        switch (key) {
            case "gps_enable":
                gpsEnabled = Integer.parseInt(String.valueOf(value)) == 1;
                broadcast(gps());
                break;
            case "adas_x":
                adasX = Float.parseFloat(String.valueOf(value));
                break;
            case "adas_y":
                adasY = Float.parseFloat(String.valueOf(value));
                break;
            default:
                break;
        }
    }

    private void selfTest(WebSocket conn, String item) {
        switch (item) {
            case "gsensor":
                float[] g = gsensor;
                send(conn, obj("f", "gsensor", "x", g[0], "y", g[1], "z", g[2], "on", true));
                break;
            case "sim_lock":
                simLocked = true;
                send(conn, item("mobile"));
                break;
            case "mic":
                send(conn, obj("f", "message", "value", "mic test: recording 5 s, then playing"));
                break;
            default:
                send(conn, obj("f", "message", "value", "unknown self test " + item));
        }
    }

    /** The answer to one item of {"f":"get"}. */
    private JSONObject item(String what) {
        switch (what) {
            case "cpuinfo":
                return obj("f", "cpuinfo", "carstart", carVoltage, "temp", cpuTemp, "core", cores, "freq", freq,
                        "full", storageFull, "acc", acc);
            case "mobile":
                return obj("f", "mobile", "imei", imei, "status", iccid, "quality", signalDbm > -90,
                        "level", signalDbm, "register", true, "requesting", false, "subfreq", 0, "seq", 1,
                        "simready", simReady && !simLocked, "name", operator);
            case "bondlist":
                JSONArray list = new JSONArray();
                synchronized (users) {
                    for (String[] u : users) list.put(obj("uid", u[0], "name", u[1]));
                }
                return obj("f", "bondlist", "account", account, "cloudid", cloudId, "list", list);
            case "gps":
                return gps();
            case "record":
                return record();
            case "version":
                return obj("f", "version", "status", 0, "value", version);
            case "volume":
                return obj("f", "volume", "value", volume);
            default:
                return null;
        }
    }

    private JSONObject record() {
        int sec = recording ? (int) ((System.currentTimeMillis() - recordStart) / 1000) : 0;
        return obj("f", "record", "recording", recording, "channel", recordChannel, "sec", sec);
    }

    private JSONObject gps() {
        boolean fix = gpsEnabled && !usedInFix.isEmpty();
        return obj("f", "gps", "enabled", gpsEnabled, "status", fix ? 1 : 0,
                "time", fix ? System.currentTimeMillis() / 1000 : 0, "nmea", gpsEnabled ? nmea() : "");
    }

    /**
     * The GSV and GSA sentences of the satellite state, per system (GPS "GP", BeiDou "BD"), and with
     * a fix the GGA and RMC sentences of the position.
     */
    String nmea() {
        List<int[]> gps = new ArrayList<>();
        List<int[]> beidou = new ArrayList<>();
        synchronized (satellites) {
            for (int[] s : satellites) (s[0] > 200 ? beidou : gps).add(s);
        }
        StringBuilder out = new StringBuilder();
        gsv(out, "GP", gps, 0);
        gsv(out, "BD", beidou, 200);
        gsa(out, "GP", gps, 0);
        gsa(out, "BD", beidou, 200);
        if (!usedInFix.isEmpty()) {
            // The UTC time and date come from the host clock at the moment of the call, where a
            // real receiver takes them from the satellites.
            SimpleDateFormat utc = new SimpleDateFormat("HHmmss.00,ddMMyy", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String[] when = utc.format(new Date()).split(",");
            String where = ddmm(latitude, "%02d", "N", "S") + "," + ddmm(longitude, "%03d", "E", "W");
            // The GGA fix quality is always 1, the HDOP always 1.0 and the geoid separation always
            // 0.0, whatever satellites are listed, where a receiver derives these from its fix.
            sentence(out, String.format(Locale.US, "GPGGA,%s,%s,1,%02d,1.0,%.1f,M,0.0,M,,", when[0], where,
                    usedInFix.size(), altitude));
            // RMC always carries status A and mode A, with the magnetic variation left empty; a
            // receiver reports V for a void fix, but this sentence is only written while usedInFix
            // is not empty.
            sentence(out, String.format(Locale.US, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,,A", when[0], where, speedKnots,
                    course, when[1]));
        }
        return out.toString();
    }

    /** Degrees as NMEA's (d)ddmm.mmmm and hemisphere. */
    private static String ddmm(double value, String degreesFormat, String positive, String negative) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        return String.format(Locale.US, degreesFormat + "%07.4f,%s", degrees, (abs - degrees) * 60,
                value < 0 ? negative : positive);
    }

    private static void gsv(StringBuilder out, String talker, List<int[]> sats, int offset) {
        int total = Math.max(1, (sats.size() + 3) / 4);
        for (int n = 0; n < total; n++) {
            StringBuilder s = new StringBuilder(talker + "GSV," + total + "," + (n + 1) + "," + sats.size());
            for (int i = n * 4; i < Math.min(sats.size(), n * 4 + 4); i++) {
                int[] sat = sats.get(i);
                s.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", sat[0] - offset, sat[1], sat[2], sat[3]));
            }
            sentence(out, s.toString());
        }
    }

    private void gsa(StringBuilder out, String talker, List<int[]> sats, int offset) {
        StringBuilder s = new StringBuilder(talker + "GSA,A," + (usedInFix.isEmpty() ? 1 : 3));
        int n = 0;
        for (int[] sat : sats) {
            if (usedInFix.contains(sat[0]) && n < 12) {
                s.append(String.format(Locale.US, ",%02d", sat[0] - offset));
                n++;
            }
        }
        for (; n < 12; n++) s.append(',');
        // PDOP 1.8, HDOP 1.0 and VDOP 1.5 are fixed here and are sent even with no fix, where a
        // receiver computes them from the geometry of the satellites it uses.
        s.append(",1.8,1.0,1.5");
        sentence(out, s.toString());
    }

    private static void sentence(StringBuilder out, String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        out.append('$').append(body).append(String.format(Locale.US, "*%02X", sum)).append("\r\n");
    }

    private JSONObject adas() {
        JSONArray carList = new JSONArray();
        for (int[] car : cars) {
            carList.put(obj("x", car[0], "y", car[1], "w", car[2], "h", car[3], "distance", car[4]));
        }
        int[][] l = lanes;
        return obj("f", "adas",
                "config", obj("x", adasX, "y", adasY, "showdistance", adasShowDistance),
                "ldw", obj("left", lane(l[0]), "right", lane(l[1]), "warning", 0),
                "fcw", obj("state", cars.length > 0 && cars[0][4] < 10 ? 2 : cars.length > 0 ? 1 : 0, "cars", carList));
    }

    private static JSONObject lane(int[] l) {
        return obj("state", 1, "points", new JSONArray().put(new JSONArray().put(l[0]).put(l[1]))
                .put(new JSONArray().put(l[2]).put(l[3])));
    }

    /** One preview picture: the front camera blue, the rear one green, with a moving bar. */
    private static byte[] frame(int channel, int n) {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(channel == 0 ? new Color(0x1E, 0x88, 0xE5) : new Color(0x43, 0xA0, 0x47));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.fillRect((n * 8) % 160, 70, 16, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }

    /** Every 200 ms: preview frames and ADAS reports; every second: record and GPS status. */
    private void tick() {
        try {
            boolean second = ++ticks % 5 == 0;
            for (Map.Entry<WebSocket, Client> e : clients.entrySet()) {
                WebSocket conn = e.getKey();
                Client c = e.getValue();
                if (!conn.isOpen()) continue;
                if (c.live) conn.send(ByteBuffer.wrap(frame(c.channel, c.frame++)));
                if (c.adas) send(conn, adas());
                if (second) {
                    send(conn, record());
                    send(conn, gps());
                }
            }
        } catch (RuntimeException e) {
            // a socket closing meanwhile; the next tick goes on
        }
    }

    private void broadcast(JSONObject message) {
        for (WebSocket conn : clients.keySet()) send(conn, message);
    }

    private static void send(WebSocket conn, JSONObject message) {
        if (message != null && conn.isOpen()) conn.send(message.toString());
    }

    private static JSONObject obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }
}
