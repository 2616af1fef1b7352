/*
 * Checks that NetClient turns one block written by a peer socket into tip and result callbacks.
 * The test opens a loopback server socket on a free port and points the client's ServerInfo at it.
 * It starts the client, then accepts its connection on the same thread, writes the block and waits
 * on a latch that onResult counts down. The callbacks add to plain lists, which are read only
 * after the latch opens and the client is stopped.
 */
package com.car.control.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.car.common.model.ResultItem;
import com.car.control.util.NetworkListener;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The header protocol client against a peer that writes one block. */
@RunWith(RobolectricTestRunner.class)
public class NetClientTest {

    @Test
    public void resultBlockBecomesItemsUpToTheFirstMissingOne() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NetworkListener.ServerInfo info = new NetworkListener.ServerInfo();
            info.host = "localhost";
            info.port = peer.getLocalPort();
            info.name = "factory";
            List<String> tips = new ArrayList<>();
            List<String> items = new ArrayList<>();
            CountDownLatch result = new CountDownLatch(1);
            NetClient client = new NetClient(info, new NetClient.ClientCallback() {
                @Override public void onConnectFailed() {}
                @Override public void onTips(String text) { tips.add(text); }
                @Override public void onQuit() {}
                @Override public void onStart() {}
                @Override public void onBegin() {}
                @Override public void onEnd() {}
                @Override public void onProgressVisible(boolean visible) {}
                @Override public void onResult(ArrayList<ResultItem> list) {
                    for (ResultItem item : list) items.add(item.toString());
                    result.countDown();
                }
            });
            // The client must start before accept, because accept blocks this thread until the
            // client connects.
            client.start2();
            try (Socket s = peer.accept()) {
                OutputStream out = s.getOutputStream();
                // RESULT:3 announces three items, but only ITEM0 and ITEM1 come before the blank
                // line, so the result holds two. The spaces around " gsensor ok " are expected to
                // be trimmed.
                out.write("TIPS:Insert the SIM card\nRESULT:3\nITEM0: gsensor ok \nITEM1:mic ok\n\n"
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The wait happens while the socket is still open, so the client can read the
                // whole block. After 10 s it returns false and fails the test instead of hanging.
                assertTrue(result.await(10, TimeUnit.SECONDS));
            } finally {
                client.stop();
            }
            assertEquals(List.of("Insert the SIM card"), tips);
            assertEquals(List.of("gsensor ok", "mic ok"), items);
        }
    }
}
