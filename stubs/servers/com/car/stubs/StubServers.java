// Stand-in for the servers the app talks to: one program that listens on 127.0.0.1 on the ports the
// code names (the host names point here through stubs/hosts). Now: HTTP on 80 (HttpStub, dispatching
// by Host header and path), the cloud WebSocket on 8000 (CloudServer) and the forum on HTTP 10000
// (ForumServer) beside the upload API, whose form upload is on 80 (UploadServer), and the car camera
// on the LAN (CameraStub: discovery on UDP 20000, command link on 8020). HTTPS on 443 serves every
// host with the self-signed certificate of SelfSignedTls (the data-card usage service of
// DataCardServer is there; its card and order endpoints are on 80). The feedback service
// (FeedbackServer) is on 10000, the Tmall Genie sign-in (TopApiServer), WeChat's sign-in
// (WeChatServer) and the ad service (AdServer) on 443, the upgrade feed (UpgradeServer) and the
// LBS cloud search (CloudSearchServer) on 80. Later services register their handlers on http(); further ports are added with addHttp /
// addHttps.
package com.car.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public final class StubServers {
    public static final int HTTP_PORT = 80;
    public static final int CLOUD_PORT = CloudServer.PORT;
    /** HTTPS for every host, with the self-signed certificate of SelfSignedTls. */
    public static final int HTTPS_PORT = 443;

    private static StubServers running;

    private final Map<Integer, HttpStub> http = new TreeMap<>();
    private final CloudServer cloud;
    private final CameraStub camera = new CameraStub();
    private final ForumServer forum;
    private final UploadServer upload;
    private final RescueServer rescue = new RescueServer();
    private final FeedbackServer feedback = new FeedbackServer();
    private final TopApiServer topApi = new TopApiServer();
    private final WeChatServer weChat = new WeChatServer();
    private final DataCardServer dataCard = new DataCardServer();
    private final CloudSearchServer cloudSearch = new CloudSearchServer();
    private final AdServer ads = new AdServer();
    private final UpgradeServer upgrade = new UpgradeServer();

    private StubServers() throws IOException {
        cloud = new CloudServer(CLOUD_PORT);
        forum = new ForumServer(cloud);
        upload = new UploadServer(forum);
        try {
            addHttp(HTTP_PORT);
            // One HTTPS listener with a single certificate answers for every host, where the real
            // hosts each present their own certificate. Creating its context also changes this
            // JVM's default trust, as SelfSignedTls describes.
            addHttps(HTTPS_PORT, SelfSignedTls.serverContext());
            topApi.register(http(HTTPS_PORT));
            weChat.register(http(HTTPS_PORT));
            dataCard.register(this);
            ads.register(http(HTTPS_PORT));
            upgrade.register(http());
            cloud.registerHttp(http());
            rescue.register(this);
            cloudSearch.register(http());
            forum.register(addHttp(ForumServer.PORT));
            feedback.register(addHttp(FeedbackServer.PORT));
            upload.register(addHttp(UploadServer.API_PORT), http());
            cloud.startAndWait();
            camera.startAndWait();
        } catch (IOException | RuntimeException e) {
            shutdown();
            throw e;
        }
    }

    /** Starts every stand-in server once; later calls return the running instance. */
    public static synchronized StubServers start() {
        if (running == null) {
            try {
                running = new StubServers();
            } catch (IOException e) {
                throw new UncheckedIOException("stand-in servers could not start (ports "
                        + HTTP_PORT + ", " + CLOUD_PORT + " on 127.0.0.1)", e);
            }
        }
        return running;
    }

    /** Stops all servers; the next start() begins with empty state. */
    public static synchronized void stop() {
        if (running != null) {
            running.shutdown();
            running = null;
        }
    }

    public CloudServer cloud() {
        return cloud;
    }

    /** The data-card service and its billing (cards, packages, orders). */
    public DataCardServer dataCard() {
        return dataCard;
    }

    /** The ad service on https://api.vendor.example. */
    public AdServer ads() {
        return ads;
    }

    /** The upgrade feed on http://updates.example. */
    public UpgradeServer upgrade() {
        return upgrade;
    }

    /** The car camera on the LAN (discovery UDP 20000, command link 8020). */
    public CameraStub camera() {
        return camera;
    }

    /** The road-rescue platform: HTTP on rescue.service.example, socket.io call centre on 9092. */
    public RescueServer rescue() {
        return rescue;
    }

    /** The forum on forum-server.example:10000. */
    public ForumServer forum() {
        return forum;
    }

    /** The upload API on upload-api.example:10000 and the form upload on upload-z2.qiniu.com. */
    public UploadServer upload() {
        return upload;
    }

    /** The Tmall Genie sign-in service on https://eco.taobao.com. */
    public TopApiServer topApi() {
        return topApi;
    }

    /** WeChat's sign-in server on https://api.weixin.qq.com. */
    public WeChatServer weChat() {
        return weChat;
    }

    /** The feedback service on ota.example:10000. */
    public FeedbackServer feedback() {
        return feedback;
    }

    /** The HTTP stub on port 80. */
    public HttpStub http() {
        return http(HTTP_PORT);
    }

    /** The HTTP(S) stub on a port added before, or null. */
    public synchronized HttpStub http(int port) {
        return http.get(port);
    }

    /** Starts (once) a plain HTTP stub on 127.0.0.1:port. */
    public synchronized HttpStub addHttp(int port) throws IOException {
        HttpStub h = http.get(port);
        if (h == null) {
            h = HttpStub.plain(port);
            h.start();
            http.put(port, h);
        }
        return h;
    }

    /** Starts (once) an HTTPS stub on 127.0.0.1:port serving with the given (e.g. self-signed) context. */
    public synchronized HttpStub addHttps(int port, SSLContext ssl) throws IOException {
        HttpStub h = http.get(port);
        if (h == null) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            h = new HttpStub(server);
            h.start();
            http.put(port, h);
        }
        return h;
    }

    private synchronized void shutdown() {
        for (HttpStub h : http.values()) {
            h.stop();
        }
        http.clear();
        cloud.shutdown();
        camera.shutdown();
    }

    /** Runs the stand-in servers until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StubServers s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop));
        System.out.println("stand-in servers up on 127.0.0.1: http " + s.http.keySet()
                + ", cloud ws " + CLOUD_PORT);
        Thread.currentThread().join();
    }
}
