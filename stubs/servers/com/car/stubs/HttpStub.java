// Stand-in for the web hosts the app calls over HTTP(S) (carcloud.example, forum-server.example, ...):
// one JDK HttpServer per port that hands each request to the handler registered for its Host header
// and the longest matching path prefix. The services themselves register their handlers here.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpStub {
    /** Host value of a route that answers for every host without a route of its own. */
    public static final String ANY_HOST = "*";

    private static final class Route {
        final String host;
        final String prefix;
        final HttpHandler handler;

        Route(String host, String prefix, HttpHandler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-http");
        t.setDaemon(true);
        return t;
    });
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** A plain HTTP stub on 127.0.0.1:port. */
    public static HttpStub plain(int port) throws IOException {
        return new HttpStub(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /**
     * Wraps a server that is created but not started, e.g. an HttpsServer already given its
     * HttpsConfigurator (see StubServers.addHttps).
     */
    public HttpStub(HttpServer server) {
        this.server = server;
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Registers a handler for requests to host (without port; ANY_HOST for all) whose path starts
     * with pathPrefix ("/" for all). A later registration of the same host and prefix replaces the
     * earlier one.
     */
    public void handle(String host, String pathPrefix, HttpHandler handler) {
        String h = host.toLowerCase(Locale.US);
        routes.removeIf(r -> r.host.equals(h) && r.prefix.equals(pathPrefix));
        routes.add(new Route(h, pathPrefix, handler));
    }

    /** "METHOD host path?query" of every request received, oldest first. */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void clearRequests() {
        log.clear();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.US);
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) {
            host = host.substring(0, colon);
        }
        String path = ex.getRequestURI().getPath();
        log.add(ex.getRequestMethod() + " " + host + ex.getRequestURI());

        Route best = find(host, path);
        if (best == null) {
            best = find(ANY_HOST, path);
        }
        try {
            if (best == null) {
                send(ex, 404, "text/plain", ("no stand-in for " + host + path).getBytes(StandardCharsets.UTF_8));
            } else {
                best.handler.handle(ex);
            }
        } catch (RuntimeException | IOException e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // the response was already under way
            }
        } finally {
            ex.close();
        }
    }

    private Route find(String host, String path) {
        Route best = null;
        for (Route r : routes) {
            if (r.host.equals(host) && path.startsWith(r.prefix)
                    && (best == null || r.prefix.length() > best.prefix.length())) {
                best = r;
            }
        }
        return best;
    }

    // ---- helpers for handlers ----

    /** Sends a complete response with a Content-Length. */
    public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    public static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
