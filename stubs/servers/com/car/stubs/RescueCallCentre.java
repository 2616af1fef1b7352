// Stand-in for the road-rescue platform's call centre, a socket.io 1.x server (engine.io protocol 3,
// socket.io protocol 4) at http://callcentre.rescue.example:9092, namespace /iPhoneSpace. Only the
// polling transport is offered (the handshake lists no upgrades), which the socket.io Java client
// accepts. The call centre has agents on duty: joinClient seats a free agent and acknowledges with the
// call's session id and the free seat count, and the seated agent then answers with a ReplyEvent
// trigger naming the stream the agent publishes; removeClient frees the seat. No media flows here;
// every event received is logged for the tests.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class RescueCallCentre {

    public static final String HOST = "callcentre.rescue.example";
    public static final int PORT = 9092;
    public static final String NAMESPACE = "/iPhoneSpace";

    private static final long POLL_HOLD_MS = 20000;

    /** One engine.io connection (a client socket), with the packets waiting for its next poll. */
    private static final class Client {
        final String sid;
        final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        volatile boolean closed;
        final AtomicInteger nextAckId = new AtomicInteger();

        Client(String sid) {
            this.sid = sid;
        }
    }

    /** An event the call centre received: its name, first argument and connection. */
    public static final class Event {
        public final String name;
        public final Object payload;
        public final String sid;

        Event(String name, Object payload, String sid) {
            this.name = name;
            this.payload = payload;
            this.sid = sid;
        }

        public JSONObject json() {
            return payload instanceof JSONObject ? (JSONObject) payload : new JSONObject();
        }
    }

    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final AtomicInteger nextSid = new AtomicInteger();
    private final AtomicInteger nextSession = new AtomicInteger();
    private final List<Event> received = new ArrayList<>();
    /** IOSessionId to the agent seated for it. */
    private final Map<String, String> seated = new ConcurrentHashMap<>();
    private volatile int agentsOnDuty = 1;

    // =============================== public API for tests ===============================

    /** How many agents are on duty (1 unless set); each serves one call at a time. */
    public void setAgentsOnDuty(int agents) {
        agentsOnDuty = agents;
    }

    /** Every event received, oldest first. */
    public List<Event> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The events of one name received, oldest first. */
    public List<Event> received(String name) {
        List<Event> out = new ArrayList<>();
        for (Event e : received()) {
            if (e.name.equals(name)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Waits up to timeoutMs for the first event of this name. */
    public Event awaitEvent(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Event e : received) {
                    if (e.name.equals(name)) {
                        return e;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** The calls with a seated agent, by IOSessionId. */
    public Map<String, String> seatedCalls() {
        return new HashMap<>(seated);
    }

    void reset() {
        for (Client c : clients.values()) {
            c.closed = true;
            c.outbox.offer("1");
        }
        clients.clear();
        seated.clear();
        agentsOnDuty = 1;
        synchronized (received) {
            received.clear();
        }
    }

    // =============================== engine.io (polling) ===============================

    void handle(HttpExchange ex) throws IOException {
        // Only sid is read from the query: the j (JSONP) and b64 parameters that an engine.io
        // server honours are ignored, so every reply is a plain text payload.
        Map<String, String> query = RescueServer.parseForm(URI.create(ex.getRequestURI().toString()).getRawQuery());
        String sid = query.get("sid");
        if (sid == null) {
            handshake(ex);
            return;
        }
        Client client = clients.get(sid);
        if (client == null) {
            HttpStub.send(ex, 400, "application/json", "{\"code\":1,\"message\":\"Session ID unknown\"}"
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            for (String packet : decodePayload(new String(HttpStub.readBody(ex), StandardCharsets.UTF_8))) {
                onEnginePacket(client, packet);
            }
            HttpStub.send(ex, 200, "text/html", "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            poll(ex, client);
        }
    }

    private void handshake(HttpExchange ex) throws IOException {
        Client client = new Client("rescue-" + nextSid.incrementAndGet());
        clients.put(client.sid, client);
        String open;
        try {
            // pingTimeout is advertised but never enforced: a silent session stays in clients
            // until it sends a close packet or reset runs, whereas an engine.io server closes it
            // once pingInterval plus pingTimeout pass without a ping.
            open = "0" + new JSONObject().put("sid", client.sid).put("upgrades", new JSONArray())
                    .put("pingInterval", 25000).put("pingTimeout", 60000);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendPayload(ex, List.of(open));
    }

    /** Answers a poll with the waiting packets, holding it until one comes (a noop after a while). */
    private void poll(HttpExchange ex, Client client) throws IOException {
        // Two GET polls on one sid both wait on this outbox and may split its packets, where an
        // engine.io server treats an overlapping poll as an error and closes the session; an idle
        // hold also ends here with a noop, where the server keeps the poll open until a packet
        // comes or the session closes.
        List<String> packets = new ArrayList<>();
        try {
            String first = client.closed ? client.outbox.poll() : client.outbox.poll(POLL_HOLD_MS, TimeUnit.MILLISECONDS);
            if (first != null) {
                packets.add(first);
                client.outbox.drainTo(packets);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (packets.isEmpty()) {
            packets.add(client.closed ? "1" : "6");
        }
        sendPayload(ex, packets);
    }

    private static void sendPayload(HttpExchange ex, List<String> packets) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String p : packets) {
            body.append(p.length()).append(':').append(p);
        }
        HttpStub.send(ex, 200, "text/plain; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Splits a text payload "len:packet len:packet ..." (len counted in chars). */
    private static List<String> decodePayload(String data) {
        List<String> packets = new ArrayList<>();
        int i = 0;
        while (i < data.length()) {
            int colon = data.indexOf(':', i);
            if (colon < 0) {
                break;
            }
            int n = Integer.parseInt(data.substring(i, colon));
            packets.add(data.substring(colon + 1, colon + 1 + n));
            i = colon + 1 + n;
        }
        return packets;
    }

    private void onEnginePacket(Client client, String packet) {
        if (packet.isEmpty()) {
            return;
        }
        switch (packet.charAt(0)) {
            case '1': // close
                client.closed = true;
                clients.remove(client.sid);
                client.outbox.offer("6");
                break;
            case '2': // ping
                client.outbox.offer("3" + packet.substring(1));
                break;
            case '4': // message
                onSocketPacket(client, packet.substring(1));
                break;
            default:
                break;
        }
    }

    // =============================== socket.io ===============================

    private void onSocketPacket(Client client, String s) {
        int type = s.charAt(0) - '0';
        int i = 1;
        String nsp = "/";
        if (i < s.length() && s.charAt(i) == '/') {
            int comma = s.indexOf(',', i);
            int end = comma < 0 ? s.length() : comma;
            nsp = s.substring(i, end);
            int q = nsp.indexOf('?');
            if (q >= 0) {
                nsp = nsp.substring(0, q);
            }
            i = comma < 0 ? s.length() : comma + 1;
        }
        int id = -1;
        int start = i;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i > start) {
            id = Integer.parseInt(s.substring(start, i));
        }
        String data = s.substring(i);
        try {
            switch (type) {
                case 0: // connect
                    // Any namespace is accepted; a socket.io server answers a connect to a
                    // namespace it does not define with an error packet.
                    client.outbox.offer("40" + prefix(nsp));
                    break;
                case 1: // disconnect
                    // Only logged: nothing is torn down, whereas a socket.io server removes the
                    // socket from the namespace and runs its disconnect handlers.
                    log(new Event("disconnect", null, client.sid));
                    break;
                case 2: { // event
                    JSONArray args = new JSONArray(data);
                    String name = args.getString(0);
                    Object payload = args.length() > 1 ? args.get(1) : null;
                    log(new Event(name, payload, client.sid));
                    onEvent(client, nsp, id, name, payload);
                    break;
                }
                case 3: { // ack of an event we sent
                    JSONArray args = data.isEmpty() ? new JSONArray() : new JSONArray(data);
                    log(new Event("ack", args.length() > 0 ? args.get(0) : null, client.sid));
                    break;
                }
                // Binary event and binary ack packets (types 5 and 6), which a socket.io server
                // rebuilds from their attachments, are dropped here without being logged.
                default:
                    break;
            }
        } catch (JSONException e) {
            log(new Event("malformed", s, client.sid));
        }
    }

    /** Handles one client event, acknowledging it when the client asked for an ack (ackId >= 0). */
    private void onEvent(Client client, String nsp, int ackId, String name, Object payload) throws JSONException {
        JSONObject in = payload instanceof JSONObject ? (JSONObject) payload : new JSONObject();
        switch (name) {
            case "checkClient":
                // Two-party: the caller is in no call that a third party could join.
                ack(client, nsp, ackId, new JSONObject().put("scene", "0"));
                break;
            case "joinClient": {
                String session = "io-" + nextSession.incrementAndGet();
                int free = agentsOnDuty - seated.size();
                JSONObject data = new JSONObject().put("IOSessionId", session).put("freeSeatNum", String.valueOf(Math.max(free, 0)));
                ack(client, nsp, ackId, new JSONObject().put("data", data.toString()));
                if (free > 0) {
                    String agent = "agent" + nextSession.get();
                    seated.put(session, agent);
                    JSONObject reply = new JSONObject()
                            .put("event", "ReplyEvent")
                            .put("type", in.optString("skill").startsWith("video") ? "video" : "intercom")
                            .put("streamId", agent + "-stream-" + session)
                            .put("loginName", agent)
                            .put("roomId", in.optString("roomId"))
                            .put("IOSessionId", session)
                            .put("callNo", in.optString("callNo"));
                    client.outbox.offer("42" + prefix(nsp) + client.nextAckId.getAndIncrement()
                            + new JSONArray().put("trigger").put(reply));
                }
                break;
            }
            case "removeClient":
                seated.remove(in.optString("IOSessionId"));
                ack(client, nsp, ackId, new JSONObject().put("success", "true"));
                break;
            case "heartbeat":
                ack(client, nsp, ackId, new JSONObject().put("status", in.optString("status")));
                break;
            default: // receiveStreamID, command, trigger
                ack(client, nsp, ackId, new JSONObject().put("success", "true"));
                break;
        }
    }

    private static void ack(Client client, String nsp, int ackId, JSONObject arg) {
        if (ackId >= 0) {
            client.outbox.offer("43" + prefix(nsp) + ackId + new JSONArray().put(arg));
        }
    }

    /** The namespace part of a packet: none for the root namespace. */
    private static String prefix(String nsp) {
        return "/".equals(nsp) ? "" : nsp + ",";
    }

    private void log(Event e) {
        synchronized (received) {
            received.add(e);
            received.notifyAll();
        }
    }
}
