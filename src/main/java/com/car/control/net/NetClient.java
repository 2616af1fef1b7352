/*
 * A line-based TCP client for the server described by a ServerInfo. start2 starts an output thread
 * that connects with retries, then starts an input thread and keeps writing queued strings. The
 * input thread parses header blocks with Request.parse and passes the REQ, TIPS and RESULT headers
 * to the ClientCallback. Both threads share the closed flag, the socket streams and outQueue,
 * whose monitor also guards shutdown. Each thread calls forceStop when it exits, so a failure on
 * either side also ends the other.
 */
package com.car.control.net;

import android.util.Log;

import com.car.common.model.ResultItem;
import com.car.control.util.NetworkListener;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;

public class NetClient {
    /**
     * Pending outgoing packets. writeLoop waits on this monitor, and stop and forceStop notify it.
     */
    private final LinkedList<String> outQueue = new LinkedList<String>();
    private final StringBuffer lineBuffer = new StringBuffer(256);
    OutputStream output;
    InputStream input;
    ClientCallback listener;
    NetworkListener.ServerInfo config;
    private Socket socket;
    /**
     * Set under the outQueue lock and read by both threads to decide whether to keep running.
     */
    boolean closed;

    public NetClient(NetworkListener.ServerInfo info, ClientCallback callback) {
        config = info;
        listener = callback;
    }

    /**
     * Static, so all NetClient instances share this count; it resets to 0 after a successful
     * connect or after giving up.
     */
    private static int connectFailures;
    /**
     * Retries once per second. Failures 1 through 9 each sleep 1000 ms and try again; the 10th
     * stops the client, resets the counter and reports onConnectFailed. It also leaves the loop if
     * closed is set between attempts.
     */
    private void connect() {
        for (;;) {
            if (closed) break;
            try {
                this.socket = new Socket(config.host, config.port);
                this.socket.setTcpNoDelay(true);
                this.output = this.socket.getOutputStream();
                this.input = new BufferedInputStream(this.socket.getInputStream());
                connectFailures = 0;

            } catch (Exception e) {
                connectFailures++;
                Log.d("NetClientImpl", "Connect to " + config.host + ":" + config.port + " failed:" + e.toString() + " sConnectTimeOut = " + connectFailures);
                if (connectFailures < 10) {
                    try {
                        Thread.sleep(1000);
                        continue;
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        continue;
                    }
                }
                else {
                    stop();
                    connectFailures = 0;
                    if (listener != null) {
                        listener.onConnectFailed();
                    }
                    return;
                }
            }
            // Reached only after a successful connect.
            break;
        }
        if (!closed)
            Log.d("NetClientImpl", "Connect to server ok:" + config.name);
        else
            Log.d("NetClientImpl", "Connect to server stopped:" + config.name);
    }

    /**
     * Waits on outQueue until a packet arrives or closed is set. It writes outside the lock, so
     * socket I/O never holds the queue monitor. Packets are sent as UTF-8 bytes exactly as queued.
     */
    void writeLoop() throws IOException {
        final byte[] THE_CRLF = new byte[]{(byte) 10};

        String packet = null;
        for (; ; ) {
            synchronized (outQueue) {
                for (; ; ) {
                    if (closed) return;
                    if ((packet = outQueue.poll()) != null) {
                        break;
                    }
                    try {
                        outQueue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Checked again because stop may run between releasing the lock and the write.
            if (closed) return;

            Log.d("NetClientImpl", "-------------Reply-------------\n" + packet);

            this.output.write(packet.getBytes("UTF-8"));

            this.output.flush();
        }
    }

    /**
     * Parses one header block per pass. REQ selects one callback, while TIPS and RESULT are
     * checked separately, so one block can trigger several callbacks. It ends normally only if
     * parse returns null; otherwise it runs until an exception, such as the IOException readLine
     * throws at end of stream.
     */
    void readLoop() throws IOException {
        byte[] buf = new byte[8192];
        Request request = null;

        for (; ; ) {
            request = Request.parse(input, buf);
            if (request == null) break;
            Log.d("NetClientImpl", "----------Request----------\n" + request);

            String action;
            action = request.getHeader("REQ", "");
            if (action.length() > 0) {
                // stop closes the socket, so the next read fails and the thread exits without
                // logging the error, because closed is set.
                if (action.equals("QUIT")) {
                    stop();
                    if (listener != null) {
                        listener.onQuit();
                    }
                }
                else if (action.equals("START")) {
                    if (listener != null) {
                        listener.onStart();
                    }
                }
                else if (action.equals("BEGIN")) {
                    if (listener != null) {
                        listener.onBegin();
                    }
                }
                else if (action.equals("END")) {
                    if (listener != null) {
                        listener.onEnd();
                    }
                }
                else if (action.equals("PROGRESS_SHOW")) {
                    listener.onProgressVisible(true);
                }
                else if (action.equals("PROGRESS_UNSHOW")) {
                    listener.onProgressVisible(false);
                }
            }

            String tips = request.getHeader("TIPS", "");
            if (tips.length() > 0 && listener != null) {
                listener.onTips(tips);
            }

            // RESULT holds the item count, and items come from ITEM0 up to ITEM(count-1), stopping
            // at the first missing or empty one. For example, RESULT:3 with only ITEM0 and ITEM1
            // yields two items. A non-numeric count makes Integer.valueOf throw, which ends the
            // input thread.
            String result = request.getHeader("RESULT", "");
            if (result.length() > 0) {
                ArrayList<ResultItem> items = new ArrayList<ResultItem>();
                int count = Integer.valueOf(result);
                for (int i = 0; i < count; i++) {
                    String itemText = request.getHeader("ITEM" + i, "");
                    if (itemText.length() > 0) {
                        items.add(ResultItem.parse(itemText));
                    }
                    else {
                        break;
                    }
                }
                if (listener != null) {
                    listener.onResult(items);
                }
            }
        }
    }

    /**
     * Returns early once closed is set. It holds the outQueue lock so that setting the flag and
     * notifyAll wake a writer blocked in writeLoop, and closing the socket unblocks the reader.
     */
    public void stop() {
        Log.d("NetClientImpl", "askExit ...");
        if (closed) return;
        synchronized (outQueue) {
            closed = true;
            outQueue.clear();
            outQueue.notifyAll();
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Exception:", e);
            }
        }
    }

    /**
     * Like stop, but it also closes both streams. Each thread calls it from finally; if stop has
     * already run, it returns at once.
     */
    void forceStop() {
        if (closed) return;
        synchronized (outQueue) {
            closed = true;
            outQueue.clear();
            outQueue.notifyAll();
            try {
                input.close();
                output.close();
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Exception:", e);
            }
        }
    }

    /**
     * Returns immediately; connecting and all I/O happen on the threads it starts.
     */
    public void start2() {
        new OutputThread().start();
    }

    final class OutputThread extends Thread {
        @Override
        public void run() {
            try {
                connect();
                // The reader starts only after a successful connect, so it never sees unset
                // streams.
                if (!closed) {
                    new InputThread().start();
                }

                // writeLoop returns only once closed is set, so this loop normally runs a single
                // pass.
                while (!closed) {
                    writeLoop();
                }
            } catch (IOException e) {
                if (!closed) {
                    Log.w("NetClientImpl", "Run error:", e);
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Run error:", e);
            } finally {
                Log.d("NetClientImpl", "OutThread exited.");
                // Makes a writer failure also close the socket under the reader.
                forceStop();
            }
        }
    }

    final class InputThread extends Thread {
        @Override
        public void run() {
            try {
                readLoop();
            } catch (IOException e) {
                if (!closed) {
                    Log.w("NetClientImpl", "Input IO error:", e);
                }
            } catch (Exception e) {
                Log.w("NetClientImpl", "Input error:", e);
            } finally {
                Log.d("NetClientImpl", "InThread exited.");
                // A read error or end of stream also stops the writer, which notifyAll wakes from
                // its wait.
                forceStop();
            }

        }
    }


    /**
     * onConnectFailed is called on the output thread, and the other callbacks on the input thread.
     */
    public interface ClientCallback {
        /**
         * Called when connecting to the server failed 10 times in a row.
         */
        void onConnectFailed();

        /**
         * Called when the server asks to show tips to the client.
         * @param tips the message sent by the server
         */
        void onTips(String tips);

        /**
         * Called when the server has sent QUIT.
         */
        void onQuit();

        /**
         * Called for REQ:START.
         */
        void onStart();

        /**
         * Called for REQ:BEGIN.
         */
        void onBegin();

        /**
         * Called for REQ:END.
         */
        void onEnd();

        /**
         * Called with true for REQ:PROGRESS_SHOW and false for REQ:PROGRESS_UNSHOW.
         */
        void onProgressVisible(boolean visible);

        /**
         * Gets the parsed ITEM headers, which may be fewer than the RESULT count or none at all.
         */
        void onResult(ArrayList<ResultItem> items);
    }

}
