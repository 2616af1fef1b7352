// Stand-in for the road-rescue platform: its HTTP service on http://rescue.service.example/api/
// (terminal register query, push binding, the call centre's socket address, the rescue record of a
// call, the agent's photo) and, through RescueCallCentre, its socket.io call centre. Registrations,
// push bindings and rescue records are held in memory; tests add the registered terminals.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class RescueServer {

    public static final String HOST = "rescue.service.example";

    /** A terminal the platform knows: its SIM (iccid) and modem (imei), ids, and road-rescue membership. */
    public static final class Terminal {
        public final String imei;
        public final String iccid;
        public final String cid;
        public final String terminalId;
        public final String platformsTerminalId;
        public volatile boolean roadRescueMember;

        Terminal(int n, String imei, String iccid, boolean roadRescueMember) {
            this.imei = imei;
            this.iccid = iccid;
            this.cid = String.valueOf(1000 + n);
            this.terminalId = "T" + n;
            this.platformsTerminalId = String.valueOf(5000 + n);
            this.roadRescueMember = roadRescueMember;
        }
    }

    private final Map<String, Terminal> terminals = new LinkedHashMap<>();
    private final Map<String, String> pushBindings = new LinkedHashMap<>();
    private final List<Map<String, String>> rescueRecords = new ArrayList<>();
    private final RescueCallCentre callCentre = new RescueCallCentre();

    void register(StubServers servers) throws IOException {
        servers.http().handle(HOST, "/api/", this::api);
        servers.addHttp(RescueCallCentre.PORT).handle(RescueCallCentre.HOST, "/socket.io/", callCentre::handle);
    }

    // =============================== public API for tests ===============================

    /** The socket.io call centre. */
    public RescueCallCentre callCentre() {
        return callCentre;
    }

    /** Registers a terminal (or replaces the one with this IMEI). */
    public synchronized Terminal addTerminal(String imei, String iccid, boolean roadRescueMember) {
        Terminal t = new Terminal(terminals.size() + 1, imei, iccid, roadRescueMember);
        terminals.put(imei, t);
        return t;
    }

    /** IMEI to push registration id, for every binding in force. */
    public synchronized Map<String, String> pushBindings() {
        return new LinkedHashMap<>(pushBindings);
    }

    /** The rescue records uploaded, oldest first, as their form fields. */
    public synchronized List<Map<String, String>> rescueRecords() {
        return new ArrayList<>(rescueRecords);
    }

    /** Forgets every terminal, binding and record, and resets the call centre. */
    public synchronized void reset() {
        terminals.clear();
        pushBindings.clear();
        rescueRecords.clear();
        callCentre.reset();
    }

    // =============================== HTTP API ===============================

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/api/waitor/pic")) {
            HttpStub.send(ex, 200, "image/png", agentPhoto());
            return;
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            HttpStub.send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = parseForm(new String(HttpStub.readBody(ex), StandardCharsets.UTF_8));
        try {
            JSONObject reply;
            switch (path) {
                case "/api/terminal/register":
                    reply = registerInfo(form.get("iccid"), form.get("imei"));
                    break;
                case "/api/push/bind":
                    reply = bindPush(form.get("imei"), form.get("registrationId"));
                    break;
                case "/api/push/unbind":
                    reply = unbindPush(form.get("imei"));
                    break;
                case "/api/websocket/config":
                    reply = new JSONObject().put("success", "true").put("data", new JSONObject()
                            .put("ip", RescueCallCentre.HOST).put("port", RescueCallCentre.PORT));
                    break;
                case "/api/rescue/info":
                    synchronized (this) {
                        rescueRecords.add(form);
                    }
                    reply = new JSONObject().put("success", "true").put("callNo", form.get("callNo"));
                    break;
                default:
                    HttpStub.send(ex, 404, "text/plain", ("no such service " + path).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            HttpStub.sendJson(ex, reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized JSONObject registerInfo(String iccid, String imei) throws JSONException {
        Terminal t = imei == null ? null : terminals.get(imei);
        if (t == null || !t.iccid.equals(iccid)) {
            return new JSONObject().put("success", "false").put("errorMessage", "terminal not registered");
        }
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("itemCode", "LifeRescue").put("used", true).put("serviceAbility", 2))
                .put(new JSONObject().put("itemCode", "RoadRescue").put("used", t.roadRescueMember).put("serviceAbility", 1));
        return new JSONObject().put("success", "true")
                .put("terminal", new JSONObject().put("cid", t.cid).put("iccid", t.iccid).put("imei", t.imei)
                        .put("terminalId", t.terminalId).put("platformsTerminalId", t.platformsTerminalId))
                .put("serviceItem", items);
    }

    private synchronized JSONObject bindPush(String imei, String registrationId) throws JSONException {
        if (imei == null || !terminals.containsKey(imei)) {
            return new JSONObject().put("success", "false").put("errorMessage", "terminal not registered");
        }
        pushBindings.put(imei, registrationId == null ? "" : registrationId);
        return new JSONObject().put("success", "true");
    }

    private synchronized JSONObject unbindPush(String imei) throws JSONException {
        boolean removed = imei != null && pushBindings.remove(imei) != null;
        return new JSONObject().put("success", String.valueOf(removed));
    }

    /** The agent's photo: a small orange square. */
    private static byte[] agentPhoto() throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, 0xE67E22);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
