/*
 * Runs a WebSocket client for the car cloud service in one of two roles, device or user, and turns
 * typed requests into text frames of the form cmd:id{json}. Requests are numbered under the
 * pendingReplies lock and queued to a HandlerThread that opens, sends and closes the socket. Their
 * ReplyHandlers are kept by id until a reply carrying a matching cookie or relayid arrives.
 * Incoming text, binary and fragmented frames all end in dispatchMessage, which first routes
 * replies to waiting handlers and otherwise acts on the message's f field, updating the
 * CloudSession and notifying SocketListeners through an EventDispatcher. init must run before
 * getInstance or any request. After beatInterval with no successful send a "k" heartbeat goes out,
 * and no answer within 10 seconds closes the socket, failing every pending request.
 */
package com.car.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.car.cloud.BondRecord;
import com.car.cloud.CloudMessage;
import com.car.cloud.DeviceInfo;
import com.car.cloud.LoginReply;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.DeviceBindingManager;
import com.media.tool.TrackPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be used as one shared instance, created by init and reached through getInstance; the
 * constructor also stores itself in the static field.
 */
public class WebSocketUtil {

    /**
     * The role decides which key (uid or sn) names the peer in outgoing requests, and which branch
     * runs for incoming bond lists, logins, relays and message lists.
     */
    public static final int ROLE_DEVICE_CLIENT = 1;
    public static final int ROLE_USER_CLIENT = 2;

    private static final String TAG = "Car_" + WebSocketUtil.class.getSimpleName();
    /**
     * 20 * 1024 * 1024 = 20971520, handed to GpsDataCache.init only when the role is
     * ROLE_USER_CLIENT.
     */
    private static final int MAX_GPS_CACHE_SIZE = 20 * 1024 * 1024;
    /**
     * What codes MessageHandler acts on, all on the work thread, so that opening, sending and
     * closing the socket happen in queue order.
     */
    private static final int MSG_START = 1000;
    private static final int MSG_SEND_BINARY = 1001;
    private static final int MSG_SEND = 1002;
    private static final int MSG_STOP = 1003;
    /**
     * Sent after beatInterval with no successful send; each successful send or received "k" pushes
     * it back.
     */
    private static final int MSG_HEARTBEAT = 1010;
    /**
     * Armed 10 seconds after a heartbeat goes out and cancelled when the server's "k" reply
     * arrives; if it fires, the socket is closed.
     */
    private static final int MSG_KEEPALIVE_TIMEOUT = 1022;

    /**
     * STATE_CONNECTING is set when the socket opens, STATE_CONNECTED only after a successful user
     * login, STATE_DISCONNECTED when an existing socket is closed.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Assigned by init (and by the constructor itself); getInstance and getConnState read it
     * without checking, so init must come first.
     */
    private static WebSocketUtil instance;

    static {
        // A load failure is only logged, so the class still works without the native code; login
        // then catches UnsatisfiedLinkError from nativeGetHash and sends an empty hash.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("MediaToolJNI");
        } catch (Throwable e) {
            Log.e(TAG, "Can't load MediaToolJNI library:" + e.toString());
        }
    }

    public static WebSocketUtil getInstance() {
        return instance;
    }

    /**
     * Reads the field without synchronization; the value can change on the work thread or the
     * socket thread at any time.
     */
    public static int getConnState() {
        return instance.connState;
    }

    /**
     * Progress values seen by onReply: 0 to 99 while a fragmented binary reply is still arriving,
     * 100 for the final reply, and 100 with a null reply when the socket closes before an answer
     * came.
     */
    public abstract static class ReplyHandler {

        /**
         * call back
         * @param progress
         *            final reply if progress >= 100, otherwise
         *            it's a intermediate reply.
         */
        public abstract void onReply(int progress, JSONObject reply,
                byte[] binary);
    }

    // ////////////////////////////////////////////////////////////////////////

    private Context context;
    /**
     * Owns all socket opening, sending and closing through workHandler; it is started in the
     * constructor and never stopped here.
     */
    private HandlerThread workThread = null;
    private Handler workHandler = null;
    /**
     * Fans connection, login, list and command events out to the registered SocketListeners via
     * callbackHandler.
     */
    private EventDispatcher listener;
    /**
     * The live client; set in openSocket and cleared in closeSocket, and every SocketClient
     * callback compares itself to this field to ignore events from a replaced client.
     */
    private SocketClient socket = null;
    /**
     * Created without a Looper argument, so it binds to the thread that calls init; every
     * ReplyHandler result and listener event is posted there.
     */
    private Handler callbackHandler;

    private int connState = STATE_DISCONNECTED;
    private int role = ROLE_DEVICE_CLIENT;
    /**
     * Milliseconds between heartbeats; starts at 60000 and is replaced by the beatInterval of a
     * successful login reply.
     */
    private long beatInterval = 60000;

    // sequence is increased by 1 for each request
    private long sequence = 0;
    // used to map the reply handler to each request
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, ReplyHandler> pendingReplies = new HashMap<>();

    // ////////////////////////////////////////////////////////////////////////
    //
    // asynchronous call
    // (return immediately and notify result on
    // EventListener interface)
    //
    // ////////////////////////////////////////////////////////////////////////

    /*
     * role: ROLE_DEVICE_CLIENT or ROLE_USER_CLIENT
     */
    private WebSocketUtil(Context ctx, int role) {
        // Sets the static instance before any other work, so getInstance already returns this
        // object during construction.
        WebSocketUtil.this.instance = this;
        this.context = ctx.getApplicationContext();
        this.role = role;
        this.workThread = new HandlerThread("websocket work");
        this.workThread.start();
        this.workHandler = new MessageHandler(this.workThread.getLooper());
        this.socket = null;
        if (this.role == ROLE_USER_CLIENT) {
            // The GPS cache exists only for the user role; getGpsData and deleteGpsData refuse
            // other roles, so the cache is never touched uninitialized through them.
            GpsDataCache.init(this.context, MAX_GPS_CACHE_SIZE);
        }

        // Must be constructed on a thread with a Looper, normally the main thread, because
        // Handler() binds to the calling thread's looper.
        this.callbackHandler = new Handler();
        this.listener = new EventDispatcher(this.callbackHandler);
    }

    /**
     * Each call builds a new instance with its own work thread and replaces the previous one in
     * the static field.
     */
    public static void init(Context context, int role) {
        instance = new WebSocketUtil(context, role);
    }

    public void addListener(SocketListener listener) {
        this.listener.addListener(listener);
    }

    public void removeListener(SocketListener listener) {
        this.listener.removeListener(listener);
    }

    /**
     * Only queues the request; the socket is created on the work thread, and a second connect
     * while a socket exists is ignored by openSocket.
     */
    public void connect(String server) {
        Message msg = this.workHandler.obtainMessage(MSG_START, server);
        this.workHandler.sendMessage(msg);
    }

    public void disconnect() {
        // Queued behind any sends already waiting, so requests issued before disconnect are still
        // attempted before closeSocket runs.
        this.workHandler.sendEmptyMessage(MSG_STOP);
    }

    /**
     * Builds and queues the userlogin request; no ReplyHandler is kept, so the answer comes back
     * through dispatchMessage and handleUserLogin.
     */
    public void login(final String uid, final String nickName, final String img, final String version) {
        String hash;
        // The hash comes from the native library; without it the field is sent as an empty string
        // instead of failing the login.
        try { hash = nativeGetHash(uid); } catch (UnsatisfiedLinkError e) { hash = ""; } // no native library loaded
        boolean nicknameChange = false;
        String nicknameUsed = "";
        String headimgurlUsed = "";

        CloudSession session = CloudConfig.getCloudSession();
        if (session != null) {
            nicknameUsed = session.getMisc("login_nickname");
            headimgurlUsed = session.getMisc("login_headimgurl");

            if (nicknameUsed == null) {
                nicknameUsed = "";
            }

            if (headimgurlUsed == null) {
                headimgurlUsed = "";
            }
        }

        // Nickname and image are sent only when they differ from the values stored in the session;
        // with no session both stored values are "", so any non-empty nickName or img counts as
        // changed.
        nicknameChange = !(nicknameUsed.equals(nickName) && headimgurlUsed.equals(img));

        long msgIndex = 0;

        if (session != null) {
            String mi = session.getMisc("msgindex");

            if (mi != null) {
                // msgindex holds the highest message id saved by handleMsgList, so the server can
                // send only newer messages; with none stored 0 is sent.
                msgIndex = Long.parseLong(mi);
            }
        }

        JSONObject object = new JSONObject();

        try {
            object.put("uid", uid);
            if (nicknameChange) {
                object.put("nickname", nickName);
                object.put("img", img);
            }
            object.put("msgidx", msgIndex);
            object.put("h", hash);
            object.put("p", 100);
            object.put("ver", version);
            // Passing a null handler means no entry in pendingReplies; the reply is still numbered
            // by sequence.
            sendRequest("userlogin", object, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
    }

    public void unbindDevice(final String devId, final ReplyHandler handler) {
        JSONObject object = new JSONObject();

        try {
            // A device names the peer user by uid, a user names the peer device by sn, matching
            // the key convention used by the send methods below.
            if (role == ROLE_DEVICE_CLIENT) {
                object.put("uid", devId);
            } else {
                object.put("sn", devId);
            }
            sendRequest("removebond", object, handler);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void requestBond(String sn, String remark, final ReplyHandler handler) {
        JSONObject object = new JSONObject();

        try {
            // Locale.US keeps the upper-casing independent of the device language, since some
            // locales map letters such as i differently.
            object.put("sn", sn.toUpperCase(Locale.US));
            object.put("uname", remark);
            sendRequest("requestbond", object, handler);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Like sendMessage but without storing the message in the session; returns the request id, or
     * -1 if building the request throws.
     */
    public long sendAppointMessage(final CloudMessage message, final ReplyHandler handler) {
        JSONObject object = new JSONObject();

        try {
            CloudSession session = CloudConfig.getCloudSession();
            if (session != null) {
                // The sender account is copied into the message before sending; without a session
                // uid is left as it was.
                message.uid = session.getAccount();
            }

            if (role == ROLE_DEVICE_CLIENT) {
                object.put("uid", message.to);
            } else if (role == ROLE_USER_CLIENT) {
                object.put("sn", message.to);
            }

            object.put("msgtp", message.type);
            object.put("cont", message.content);
            object.put("persist", message.persist);

            // direction 1 marks the message as outgoing before it is sent.
            message.direction = 1;
            // The wrapper handler is always registered, even when the caller passes null, so every
            // reply is at least logged.
            message.requestId = sendRequest("sendmsg", object, new ReplyHandler() {

                @Override
                public void onReply(int progress, JSONObject reply, byte[] binary) {
                    int ret = -1;
                    if (reply != null) {
                        // A missing reply (socket closed) or a missing ret both count as failure
                        // via the -1 default.
                        ret = reply.optInt("ret", -1);
                    }

                    if (ret == 0) {
                        Log.d(TAG, "SendAppointMsg ok:" + message.content);

                    } else {
                        Log.d(TAG, "SendAppointMsg failed:" + message.content);
                    }

                    if (handler != null) {
                        // deliverReply posts again, so the caller's handler runs in a later
                        // callback-thread message than this wrapper.
                        deliverReply(handler, progress, reply, binary);
                    }


                }
            });

            return message.requestId;

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        return -1;
    }

    /**
     * Stores the outgoing message first and sends only if storing gave an id; the returned value
     * is the request id, or -1 when there is no session, the insert fails or building throws.
     */
    public long sendMessage(final CloudMessage message, final ReplyHandler handler) {
        JSONObject object = new JSONObject();

        try {
            CloudSession session = CloudConfig.getCloudSession();

            if (session != null) {
                message.uid = session.getAccount();
            }

            if (this.role == ROLE_DEVICE_CLIENT) {
                object.put("uid", message.to);
            } else if (this.role == ROLE_USER_CLIENT) {
                object.put("sn", message.to);
            }

            object.put("msgtp", message.type);
            object.put("cont", message.content);
            object.put("persist", message.persist);

            long id = -1;

            message.direction = 1;

            if (session != null) {
                // The session row id is kept separately from the request id so the reply can
                // update the stored row.
                id = session.insertMessage(message);
            }

            // Without a session id stays -1, so nothing is sent and the caller sees -1.
            if (id == -1) {
                return -1;
            }

            final long tempId = id;

            // The anonymous handler closes over tempId, so the stored row is updated even though
            // the request id differs from it.
            message.requestId = sendRequest("sendmsg", object, new ReplyHandler() {

                @Override
                public void onReply(int progress, JSONObject reply, byte[] binary) {
                    int ret = -1;
                    if (reply != null) {
                        ret = reply.optInt("ret", -1);
                    }

                    if (ret == 0) {
                        Log.d(TAG, "SendMsg ok:" + message.content);
                        CloudSession session1 = CloudConfig.getCloudSession();
                        if (session1 != null) {
                            // Status 0 records a confirmed send; failures, including a socket
                            // closing before the reply, record -1.
                            session1.updateSentDone(tempId, 0);
                        }
                    } else {
                        Log.d(TAG, "SendMsg failed:" + message.content);
                        CloudSession session1 = CloudConfig.getCloudSession();
                        if (session1 != null) {
                            session1.updateSentDone(tempId, -1);
                        }
                    }
                    if (handler != null) {
                        deliverReply(handler, progress, reply, binary);
                    }
                }
            });

            return message.requestId;

        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        return -1;
    }

    /**
     * Asks the server to delete one day of GPS data for a device; only the user role may call it,
     * others get a warning and nothing is sent.
     */
    public void deleteGpsData(final String sn, final String day, final ReplyHandler handler) {
        if (this.role != ROLE_USER_CLIENT) {
            Log.w(TAG, "deleteGpsData is used for user only:" + role);
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("sn", sn);
            object.put("day", day);
            object.put("delete", 1);
            object.put("spurl", 1);
            sendRequest("gpslist", object, handler);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Three ways to get GPS data: day null relays to the device for today's data, an empty day
     * asks the server with day "", any other day is looked up in the local cache before asking the
     * server.
     */
    public void getGpsData(final String sn, final String day, final ReplyHandler handler) {
        if (this.role != ROLE_USER_CLIENT) {
            Log.w(TAG, "getGPSData is used for user only:" + role);
            return;
        }

        // Here the request goes through the relay path, so the handler is answered under the
        // relayid assigned in sendRequest.
        if (day == null) {
            JSONObject object = new JSONObject();

            try {
                object.put("peer", sn);
                object.put("cmd", "gpslist");
                object.put("arg1", "today");
                sendRequest("relay", object, handler);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        } else if (day.equals("")) {
            JSONObject object = new JSONObject();
            try {
                object.put("sn", sn);
                object.put("day", "");
                sendRequest("gpslist", object, handler);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

        } else {
            // The cache lookup runs on the work thread, keeping it off the calling thread.
            this.postWork(new Runnable() {

                @Override
                public void run() {
                    // The cache key is sn and day joined with no separator.
                    byte[] gps = GpsDataCache.getInstance().get(sn + day);

                    if (gps != null) {
                        Log.d(TAG, "find local gps data:" + day + ",len="
                                + gps.length);
                        JSONObject object = new JSONObject();
                        try {
                            object.put("f", "gpslist");
                            object.put("sn", sn);
                            object.put("day", day);
                            // A cache hit is answered with a built reply carrying f, sn and day
                            // and progress 100, so callers handle it like a final server reply.
                            deliverReply(handler, 100, object, gps);
                        } catch (JSONException e) {
                            Log.w(TAG, "getGpsData err", e);
                        }

                    } else {
                        Log.d(TAG, "ask remote gps data:" + day);
                        JSONObject object = new JSONObject();
                        try {
                            object.put("sn", sn);
                            object.put("day", day);
                            object.put("spurl", 1);

                            // spurl 1 asks for a download url; the data is then fetched over HTTP
                            // instead of arriving in the socket reply.
                            sendRequest("gpslist", object, new ReplyHandler() {

                                @Override
                                public void onReply(int code, final JSONObject object, byte[] b) {
                                    // Only the final reply starts a download; intermediate
                                    // progress is not forwarded to the caller.
                                    if (code == 100) {
                                        // downloadFile blocks on network I/O, so it runs on a new
                                        // thread rather than the callback or work thread.
                                        new Thread() {

                                            @Override
                                            public void run() {
                                                // A null reply, as delivered when the socket closes,
                                                // returns here without calling the caller's handler.
                                                if (object == null) {
                                                    return;
                                                }

                                                String url = object.optString("url");

                                                byte[] gps = downloadFile(url);

                                                if (gps != null) {
                                                    // Only a complete download is cached, since
                                                    // downloadFile returns null when the byte count does
                                                    // not match Content-Length.
                                                    GpsDataCache.getInstance().put(sn + day, gps);
                                                    deliverReply(handler, code, object, gps);
                                                } else {
                                                    // When the download fails the caller still gets the
                                                    // reply with whatever binary came with it, possibly
                                                    // null.
                                                    deliverReply(handler, code, object, b);
                                                }
                                            }
                                        }.start();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Lets a caller stop waiting for one request; a later reply with that id then finds no handler
     * and falls through to normal dispatch.
     */
    public void removeHandlerById(long id) {
        synchronized (pendingReplies) {
            ReplyHandler handler = pendingReplies.remove(id);

            Log.d(TAG, "rm " + id + " reply handler=" + handler);
        }
    }

    /**
     * Removes every entry mapped to this exact object and returns how many went; one handler may
     * be registered under several ids.
     */
    public int removeHandler(ReplyHandler handler) {
        int count = 0;
        synchronized (pendingReplies) {
            Iterator<HashMap.Entry<Long, ReplyHandler>> iter = pendingReplies.entrySet().iterator();

            while (iter.hasNext()) {
                HashMap.Entry<Long, ReplyHandler> entry = iter.next();
                ReplyHandler h = entry.getValue();
                // Matching is by identity; for relay requests the caller's handler sits unwrapped
                // at the second id, so only that entry is removed and the RelayReplyHandler at the
                // first id stays.
                if (h == handler) {
                    iter.remove();
                    count++;
                }
            }
        }

        Log.d(TAG, "rm " + handler + " count=" + count);
        return count;
    }

    /**
     * Sends a "pickup" command for the given sn through the server's cmd channel.
     */
    public void pickupDevice(String msisdn, final ReplyHandler handler) {
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "pickup");
            object.put("sn", msisdn);
            sendRequest("cmd", object, handler);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Relays a voice message notice to the device; ep, bk and objkey tell the peer where the
     * uploaded audio is stored.
     */
    public void sendVoiceMessage(String dstSn, String segUrl, String bucket, String objKey, ReplyHandler handler) {
        JSONObject object = new JSONObject();

        try {
            object.put("peer", dstSn);
            object.put("cmd", "voicesent");
            object.put("wakeup", 1);
            object.put("ep", segUrl);
            object.put("bk", bucket);
            object.put("objkey", objKey);
            sendRequest("relay", object, handler);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns the first of the two ids sendRequest assigns to a relay, or -1 if building the
     * request throws.
     */
    public long sendLiveKeep(String deviceId, ReplyHandler handler) {
        JSONObject object = new JSONObject();

        try {
            object.put("peer", deviceId);
            object.put("cmd", "livekeep");
            object.put("wakeup", 1);

            return sendRequest("relay", object, handler);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return -1;
    }

    /**
     * Relays a preview request with action, peer url and camera id; the result arrives under the
     * relayid assigned in sendRequest.
     */
    public void sendPreview(String dstSn, int action, String peerUrl, int camId, ReplyHandler handler) {
        JSONObject object = new JSONObject();

        try {
            object.put("peer", dstSn);
            object.put("cmd", "preview");
            object.put("wakeup", 1);
            object.put("action", action);
            object.put("peerurl", peerUrl);
            object.put("camid", camId);
            sendRequest("relay", object, handler);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

    }

    /**
     * Asks the device to record video, returning the request id or -1.
     */
    public long requestRecording(String dstSn, ReplyHandler handler) {
        JSONObject object = new JSONObject();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);

        String strCapTime = pref.getString("key_capture_time", "10");
        long id;
        try {
            object.put("peer", dstSn);
            object.put("cmd", "vr");
            object.put("wakeup", 1);
            // Length is the stored capture time minus 5: the default "10" sends 5; a non-numeric
            // preference throws NumberFormatException, which is caught and returns -1.
            object.put("length", Integer.parseInt(strCapTime) - 5);
            // The camera id comes from preferences, defaulting to 0.
            object.put("camid", pref.getInt("camid", 0));

            id = sendRequest("relay", object, handler);
            return id;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        return -1;
    }

    /**
     * Asks the device to take a photo with the stored camera id, returning the request id or -1.
     */
    public long takePhoto(String dstSn, ReplyHandler handler) {
        JSONObject object = new JSONObject();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);

        long id;
        try {
            object.put("peer", dstSn);
            object.put("cmd", "tp");
            object.put("wakeup", 1);
            object.put("camid", pref.getInt("camid", 0));

            id = sendRequest("relay", object, handler);
            return id;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        return -1;
    }

    /**
     * Turns a device's GPS subscription on or off; no handler is registered, so the answer is
     * handled by dispatchMessage only.
     */
    public void setGpsSubscription(String devSn, int onOff) {
        JSONObject object = new JSONObject();

        try {
            object.put("cmd", "subgps");
            object.put("sn", devSn);
            object.put("on", onOff);
            sendRequest("cmd", object, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Collects the fragments of one WebSocket message until its final fragment arrives.
     */
    private static final class PendingFrame {

        private Framedata frame;
        public Framedata.Opcode opcode;
        /**
         * Parsed once from the first fragments and reused, so progress reports do not re-read the
         * head on every fragment.
         */
        JSONObject head; // for fragment binary

        public PendingFrame(Framedata frame, Framedata.Opcode opcode) {
            this.frame = frame;
            this.opcode = opcode;
        }
    }

    /**
     * Receives events on the WebSocket library's own thread, not the work thread; each callback
     * first drops events from a client that is no longer the current socket.
     */
    class SocketClient extends WebSocketClient {

        /**
         * Fragments of the message currently being assembled; cleared whenever a whole message or
         * a close or error arrives.
         */
        private PendingFrame pending;

        public SocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i(TAG, "onOpen:this = " + this);
            // A client replaced or cleared by closeSocket may still open later; it is closed here
            // so it cannot feed events into the new connection.
            if (this != socket) {
                // already close by earlier close()
                close();
                return;
            }

            this.pending = null;
            // Opening the socket only reaches CONNECTING; CONNECTED waits for a successful user
            // login reply.
            connState = STATE_CONNECTING;
            listener.notifyConnState(connState);

        }

        @Override
        public void onMessage(String message) {
            Log.i(TAG, "onMessage : message = " + message + ", this = " + this);
            if (this != socket) {
                // already close by earlier close()
                close();
                return;
            }
            // A whole text message ends any fragment assembly still in progress.
            this.pending = null;

            JSONObject object;

            try {
                object = new JSONObject(message);
            } catch (JSONException e) {
                Log.w(TAG, "onMessage bad json: message = " + message);
                return;
            }

            // Whole text messages are always final, so they are dispatched with progress 100.
            dispatchMessage(object, null, 100);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            Log.i(TAG, "onMessage : this = " + this);
            if (this != socket) {
                // already close by earlier close()
                close();
                return;
            }

            this.pending = null;

            Log.i(TAG, "onMessage bytes");
            // Binary messages carry a zero-terminated JSON head followed by the payload;
            // handleBinary splits them.
            handleBinary(bytes);
        }

        @Override
        public void onFragment(Framedata f) {
            Log.i(TAG, "onFragment : this = " + this);
            if (this != socket) {
                // already close by earlier close()
                close();
                return;
            }
            Framedata.Opcode type = f.getOpcode();
            Log.i(TAG,
                    "onFragment, fin=" + f.isFin() + ",opcode=" + type);

            // Only data opcodes are assembled; other opcodes reaching here are ignored.
            switch (type) {
                case CONTINUOUS:
                case BINARY:
                case TEXT:
                    // The first fragment's opcode is kept; later CONTINUOUS fragments are only
                    // appended to its frame.
                    if (this.pending == null) {
                        this.pending = new PendingFrame(f, type);
                    } else {
                        try {
                            this.pending.frame.append(f);
                        } catch (Exception e) {
                            Log.e(TAG, "append(frame) error", e);
                        }
                    }

                    // On the last fragment the assembled payload goes down the same path as an
                    // unfragmented message of the first fragment's type.
                    if (f.isFin()) { // received all fragment parts
                        if (this.pending.opcode == Framedata.Opcode.BINARY) {
                            handleBinary(this.pending.frame.getPayloadData());
                        } else if (this.pending.opcode == Framedata.Opcode.TEXT) {
                            // Reuses the whole-message text handler, which also clears pending;
                            // the reset below still runs after it.
                            this.onMessage(new String(this.pending.frame.getPayloadData()
                                    .array()));
                        } else {
                            Log.e(TAG, "mPendingFrame.msgType="
                                    + this.pending.opcode + " Error??????");
                        }

                        this.pending = null;
                    } else { // not received all segment yet

                        // report progress of a binary message using the size in its head
                        if (this.pending.opcode == Framedata.Opcode.BINARY) {
                            if (this.pending.head == null) {
                                // The head can be parsed only once its zero terminator has
                                // arrived; until then this returns null and no progress is
                                // reported.
                                this.pending.head = (parseBinaryHead(this.pending.frame
                                        .getPayloadData()));
                            }

                            if (this.pending.head != null) {
                                int total = this.pending.head.optInt("size");
                                ByteBuffer bp = this.pending.frame.getPayloadData();

                                // Without a size field 500 * 1024 = 512000 is used as the divisor.
                                if (total == 0) {
                                    Log.w(TAG, "miss size field for fragment data");
                                    total = 500 * 1024;
                                }

                                // Progress is the share of bytes received so far: 250000 bytes of
                                // a size 1000000 message gives 25.
                                int progress = (int) (bp.remaining() * 100.0 / total);

                                // Capped at 99 so that 100 stays reserved for the final dispatch;
                                // with the 512000 fallback, 600000 bytes would compute 117 and be
                                // reported as 99.
                                if (progress >= 100) {
                                    progress = 99;
                                }

                                dispatchMessage(this.pending.head, null, progress);
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i(TAG, "onClose code=" + code + ",reason=" + reason
                    + ",remote=" + remote + ", this = " + this);
            // Close events from a replaced client are ignored without further closing, as that
            // client is already closed.
            if (this != socket) {
                return;
            }

            this.pending = null;
            // Closing from the server side runs the same cleanup as a local close: pending replies
            // fail and listeners see STATE_DISCONNECTED.
            closeSocket(null);
        }

        @Override
        public void onError(Exception ex) {
            Log.w(TAG, "onError : this = " + this, ex);
            if (this != socket) {
                // already close by earlier close()
                close();
                return;
            }

            this.pending = null;
            closeSocket(null);
        }

    }

    /**
     * Wraps the caller's handler on the first id of a relay request, while the caller's handler
     * itself waits on the relayid, the next id.
     */
    private final class RelayReplyHandler extends ReplyHandler {

        private long relayId;
        private ReplyHandler handler;

        public RelayReplyHandler(long id, ReplyHandler realHandler) {
            relayId = id;
            handler = realHandler;
        }

        @Override
        public void onReply(int succ, JSONObject reply, byte[] b) {
            // A successful ret means the server accepted the relay, so nothing is delivered and
            // the real result is awaited under the relayid.
            if (reply == null || reply.optInt("ret", -1) != 0) {
                // not sucessful for 'relay' command
                deliverReply(handler, succ, reply, b);
                // On failure the caller is told once here, and its entry at the relayid (id + 1)
                // is dropped so no later reply reaches it; e.g. request id 8 removes 9.
                removeHandlerById(relayId + 1);
            }
        }
    }

    /**
     * Runs on the work thread; all queued socket operations pass through here in order.
     */
    final class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    String url = (String) msg.obj;
                    openSocket(url);
                    break;
                case MSG_SEND_BINARY:
                    sendFrame(null, (byte[]) msg.obj);
                    break;
                case MSG_SEND:
                    sendFrame((String) msg.obj, (byte[]) null);
                    break;
                case MSG_HEARTBEAT:
                    // sendFrame already resets the heartbeat timer on success, so here only the
                    // answer timeout is armed.
                    if (sendFrame("k", (byte[]) null)) {
                        removeMessages(MSG_KEEPALIVE_TIMEOUT);
                        // If no "k" reply arrives within 10000 ms, MSG_KEEPALIVE_TIMEOUT closes
                        // the socket.
                        sendEmptyMessageDelayed(MSG_KEEPALIVE_TIMEOUT, 10000);
                    }
                    break;
                case MSG_KEEPALIVE_TIMEOUT:
                    Log.d(TAG, "Get keepalive response timeout, close ws now!");
                    // A missed heartbeat answer is treated like a dead connection: pending
                    // requests fail and state becomes disconnected.
                    closeSocket(null);
                    break;
                case MSG_STOP:
                    closeSocket(null);
                    break;
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // UI thread
    //
    // ////////////////////////////////////////////////////////////////////////

    private void postWork(Runnable r) {
        // Runs r on the work thread after any socket messages already queued.
        workHandler.post(r);
    }

    /**
     * Posts the call so ReplyHandler.onReply always runs on the callback thread; handler must be
     * non-null.
     */
    private void deliverReply(final ReplyHandler handler, final int code, final JSONObject object, final byte[] bytes) {

        this.callbackHandler.post(new Runnable() {

            @Override
            public void run() {
                handler.onReply(code, object, bytes);
            }
        });
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // work thread
    //
    // ////////////////////////////////////////////////////////////////////////

    private void openSocket(String url) {
        // Runs on the work thread; the client's connect starts the WebSocket connection, and its
        // result arrives later in onOpen or onError.
        try {
            // An existing socket, even one still connecting, makes a new connect a no-op until
            // closeSocket clears the field.
            if (this.socket == null) {
                Log.i(TAG, "doOpenWebSocket:server = " + url);
                this.socket = new SocketClient(new URI(url));
                this.socket.connect();
            } else {
                Log.w(TAG, "OpenWebSocket ignored as exists:" + this.socket);
            }

        } catch (Exception e) {
            // A bad URI or a failed connect call goes through the normal close path, failing any
            // pending requests.
            closeSocket(e);
        }

    }

    /**
     * Can run on the work thread, the socket's thread or, through a failed login, the thread
     * dispatching messages; e is only used for logging.
     */
    private void closeSocket(Exception e) {
        synchronized (pendingReplies) {
            // Drains pending requests in ascending id order, each receiving progress 100 with a
            // null reply.
            while (!pendingReplies.isEmpty()) {
                long minId = Long.MAX_VALUE;
                ReplyHandler h = null;
                Iterator<HashMap.Entry<Long, ReplyHandler>> iter = pendingReplies
                        .entrySet().iterator();

                while (iter.hasNext()) {
                    HashMap.Entry<Long, ReplyHandler> entry = iter.next();
                    // Picks the smallest remaining id each pass, so handlers are notified in the
                    // order their requests were sent.
                    if (entry.getKey() < minId) {
                        h = entry.getValue();
                        minId = entry.getKey();
                    }
                }

                Log.d(TAG, "socket closed, notify reply:" + minId);

                // Removed before notifying, so a RelayReplyHandler calling removeHandlerById
                // during onReply does not touch this entry again.
                pendingReplies.remove(Long.valueOf(minId));

                // The relay wrapper is called directly rather than posted, so it removes its
                // partner at id + 1 before this loop reaches it and the caller is told only once.
                if (h instanceof RelayReplyHandler) {
                    h.onReply(100, null, null); // fake message to stop relay
                } else {
                    deliverReply(h, 100, null, null);
                }
            }
        }

        // The state change and listener event happen only when a socket existed, so repeated close
        // calls do not repeat STATE_DISCONNECTED.
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
            if (e != null) {
                Log.w(TAG, "close websocket, err:" + e.toString());
            } else {
                Log.w(TAG, "close websocket");
            }

            connState = WebSocketUtil.STATE_DISCONNECTED;
            listener.notifyConnState(connState);
        }

        // Heartbeat and timeout are cancelled even with no socket, so no stale timer fires on a
        // later connection.
        this.workHandler.removeMessages(MSG_HEARTBEAT);
        this.workHandler.removeMessages(MSG_KEEPALIVE_TIMEOUT);
    }

    /**
     * Pushes the next heartbeat beatInterval milliseconds into the future, replacing any one
     * already queued.
     */
    private void resetHeartbeatTimer() {
        this.workHandler.removeMessages(MSG_HEARTBEAT);
        this.workHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, beatInterval);
    }

    /**
     * Assigns an id, registers the handler and queues the text frame; the frame is sent later on
     * the work thread, so the returned id is known before sending.
     */
    private long sendRequest(String cmd, JSONObject object, ReplyHandler handler) {
        synchronized (pendingReplies) {
            // Pre-increment from 0 makes the first id 1, so 0 is never a request id.
            long id = ++sequence;

            if (handler != null) {
                // Relay requests need two entries: the wrapper for the server's accept or refuse
                // reply and the caller's handler for the peer's result.
                if (cmd.equals("relay")) {
                    pendingReplies.put(id, new RelayReplyHandler(id, handler));
                    try {
                        // Taken inside the same lock, so the relayid is always id + 1; e.g.
                        // sequence 7 gives id 8 and relayid 9.
                        long relayId = ++sequence;
                        object.put("relayid", relayId);
                        pendingReplies.put(relayId, handler);
                    } catch (JSONException e) {
                    }
                } else {
                    pendingReplies.put(id, handler);
                }
            }

            // The wire format is the command, a colon, the id and the JSON with no separator, e.g.
            // sendmsg:8{"sn":"A1",...}; a null object sends only cmd:id.
            String message = cmd + ":" + id + (object != null ? object.toString() : "");

            Log.d(TAG, "Send " + message);

            // Sending is queued even when the socket is down; sendFrame then closes and fails the
            // pending requests.
            Message msg = workHandler.obtainMessage(MSG_SEND, message);
            workHandler.sendMessage(msg);

            // For relay requests this is the first id; the caller's handler is stored under id +
            // 1.
            return id;
        }
    }

    /**
     * Fetches url into memory and returns the bytes only on HTTP 200 with a body length equal to
     * Content-Length; every other outcome returns null.
     */
    private byte[] downloadFile(String url) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        HttpURLConnection urlconnection = null;
        InputStream is = null;
        try {
            URL downPath = new URL(url);

            urlconnection = (HttpURLConnection) downPath.openConnection();

            int code = urlconnection.getResponseCode();
            Log.i(TAG, "code = " + code);
            // Any status other than 200 skips reading and ends in the null return.
            if (code == 200) {
                is = urlconnection.getInputStream();
                int total = urlconnection.getContentLength();
                int count = 0;
                byte data[] = new byte[1024];
                int len = is.read(data);
                while (len != -1) {
                    os.write(data, 0, len);
                    count += len;
                    len = is.read(data);
                }
                os.flush();
                Log.i(TAG, "total = " + total);
                Log.i(TAG, "count = " + count);
                // When the server sends no Content-Length, total is -1 and never matches count, so
                // the download counts as failed.
                if (total == count) {
                    return os.toByteArray();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlconnection != null) {
                urlconnection.disconnect();
            }
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // callback when msg received
    //
    // ////////////////////////////////////////////////////////////////////////

    private void requestBondList() {
        // Asks for the bond list with an empty body; the answer is handled by handleBondList
        // through dispatchMessage since no handler is kept.
        JSONObject object = new JSONObject();
        try {
            this.sendRequest("bondlist", object, null);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Any successful send pushes the next heartbeat back by beatInterval. If the socket is missing
     * or not open, the socket is closed and every pending request is failed.
     */
    private boolean sendFrame(String msg, byte[] bytes) {
        // err stays null when the socket is absent or not open, so closeSocket then logs without
        // an error text.
        Exception err = null;
        try {
            if (this.socket != null && this.socket.isOpen()) {
                if (bytes != null) {
                    this.socket.send(bytes);
                } else {
                    this.socket.send(msg);
                }
                resetHeartbeatTimer();
                return true;
            }
        } catch (Exception e) {
            err = e;
        }

        // Reached both for a missing socket and for a send exception; the caller sees false and
        // MSG_HEARTBEAT then arms no timeout.
        closeSocket(err);
        return false;
    }

    /**
     * Returns true when the message was consumed as a reply, either by relayid for relay results
     * or by cookie for ordinary replies; false sends it on to the f-based handlers.
     */
    private boolean dispatchReply(JSONObject object, byte[] bytes, int progress) {
        // A null object is reported as consumed so dispatchMessage does nothing further with it.
        if (object == null) {
            return true;
        }

        // Relay results carry the relayid assigned in sendRequest instead of a cookie.
        if (object.optString("f").equals("relay")) {
            long replyId = object.optLong("relayid");

            if (replyId != 0) {
                int cont = object.optInt("cont", 0);
                ReplyHandler handler;
                synchronized (pendingReplies) {

                    // The entry is kept while progress is below 100 or while cont is non-zero, so
                    // one relay may deliver several results before it is removed.
                    if (progress == 100 && cont == 0) {
                        handler = pendingReplies.remove(replyId);
                    } else {
                        handler = pendingReplies.get(replyId);
                    }
                }

                if (handler != null) {
                    deliverReply(handler, progress, object, bytes);
                    return true;
                }
            }
        }

        // propagate the message to proper ReplyHandler object
        String cookie = object.optString("cookie");
        // optString never returns null, so only the empty check matters; an absent cookie gives
        // "".
        if (cookie != null && cookie.length() > 0) {
            long sequence = 0;
            try {
                // An unparsable cookie leaves sequence 0, which no request uses, so no handler is
                // found.
                sequence = Long.parseLong(cookie);
            } catch (NumberFormatException e) {
                Log.w(TAG, "cookie parse error:" + cookie);
            }

            ReplyHandler handler;

            synchronized (pendingReplies) {
                // Intermediate fragment progress keeps the handler registered; only the final
                // reply removes it.
                if (100 == progress) {
                    // dispatch the event and remove it from hash table
                    handler = pendingReplies.remove(sequence);
                } else {
                    // not the final packet, dispatch it but keep it in hash
                    // table
                    handler = pendingReplies.get(sequence);
                }
            }

            if (handler != null) {
                deliverReply(handler, progress, object, bytes);
                return true;
            }
        }

        // Unmatched messages, including replies whose handler was removed, fall through to the
        // type handlers.
        return false;
    }

    /**
     * Saves received cloud messages, acknowledges their ids with a msglist request and records the
     * highest id as msgindex for the next login.
     */
    private void handleMsgList(JSONObject object) throws JSONException {
        int ret = 0;

        long maxId = 0;

        // A missing ret counts as success, so unrequested message lists are processed too.
        if (object.has("ret")) {
            ret = object.getInt("ret");
        }

        if (ret == 0) {
            ArrayList<CloudMessage> msgs = new ArrayList<>();
            List<Long> tids = new ArrayList<>();
            JSONArray array = object.getJSONArray("list");

            String uid = "";

            CloudSession session = CloudConfig.getCloudSession();
            if (session != null) {
                uid = session.getAccount();
            }

            // Every message id is acknowledged, including pickup, appointment and notice messages
            // that are not stored.
            for (int idx = 0; idx < array.length(); idx++) {
                CloudMessage msg = CloudMessage.fromJson(
                        array.getJSONObject(idx), uid);
                tids.add(msg.msgId);

                if (maxId < msg.msgId) {
                    maxId = msg.msgId;
                }

                // Alarm messages take their time from the time field inside their JSON content
                // when present.
                if (msg.type.equals("alarm")) {
                    JSONObject json = new JSONObject(msg.content);
                    if (json.has("time")) {
                        msg.time = json.optLong("time");
                    }
                } else if (msg.type.equals("pickup")
                        || msg.type.equals("appointment")) {
                    // Only a device acts on pickup and appointment messages; for a user they fall
                    // through and are stored like other messages.
                    if (role == ROLE_DEVICE_CLIENT) {
                        JSONObject object1 = new JSONObject(msg.content);
                        double lng = object1.optDouble("lng");
                        double lat = object1.optDouble("lat");
                        String address = object1.optString("addr");
                        if (msg.type.equals("pickup")) {
                            listener.notifyPickup(lng, lat, address);
                        } else {//约车
                            listener.notifyAppointment(lng, lat, address);
                        }
                        int gpsInterval = object1.optInt("gpsi");
                        if (gpsInterval > 0) {
                            listener.notifyGpsInterval(gpsInterval);
                        }

                        // Handled messages are neither saved nor announced, but their ids were
                        // already added for acknowledgement.
                        continue;
                    }
                } else if (msg.type.equals("notice")) {
                    listener.notifyNotice(msg.content);
                    // Notices are passed to listeners directly and never stored.
                    continue;
                }
                Log.d(TAG, msg.toString());
                msgs.add(msg);

                // Only these four types are also added to DeviceBindingManager.
                if (msg.type.equals("alarm")
                        || msg.type.equals("text")
                        || msg.type.equals("forum") || msg.type.equals("system")) {
                    Log.d(TAG, DeviceBindingManager.getInstance().addItem(msg).toString());
                }
            }

            if (session != null) {
                session.saveMessages(msgs);
            }

            // The acknowledgement is a request with no handler; its reply returns through this
            // method and, having a ret, announces nothing.
            if (tids.size() > 0) {
                JSONObject obj = new JSONObject();
                obj.put("list", new JSONArray(tids));

                this.sendRequest("msglist", obj, null);
            }


            // Listeners are told only when the list came without ret, so replies to requests are
            // saved but not announced again.
            if (msgs.size() > 0 && !object.has("ret")) {
                for (CloudMessage msg : msgs) {
                    listener.notifyMessage(msg);
                }
            }
        }

        // maxId stays 0 when ret is non-zero or the list is empty, so msgindex is then left
        // unchanged.
        if (maxId > 0) {
            CloudSession session = CloudConfig.getCloudSession();
            if (session != null) {
                session.putMisc("msgindex", String.valueOf(maxId));
            }
        }
    }

    /**
     * Replaces the stored bond (device) or device (user) list with the server's active entries and
     * records the newest entry time in bondlist_lasttime.
     */
    private void handleBondList(JSONObject object) throws JSONException {
        if (role == ROLE_DEVICE_CLIENT) {//设备
            // A device skips only an explicit failing ret; a missing ret is processed.
            if (object.has("ret") && object.getInt("ret") != 0) {
                return;
            }

            ArrayList<BondRecord> unbonds = new ArrayList<>();
            ArrayList<BondRecord> bonds = new ArrayList<>();

            JSONArray array = object.getJSONArray("list");
            long maxId = 0;

            for (int idx = 0; idx < array.length(); idx++) {
                BondRecord bond = BondRecord.fromJson(array.getJSONObject(idx));

                // State 0 entries are active bonds, state 1 entries are unbinds; other states are
                // dropped but still count toward maxId.
                if (bond.state == 0) {
                    bonds.add(bond);
                } else if (bond.state == 1) {
                    unbonds.add(bond);
                }

                if (maxId < bond.time) {
                    maxId = bond.time;
                }
            }

            // With an empty list or zero times the current time is stored instead, so the next
            // login does not request the list again unless the server's bond time is later than
            // now.
            if (maxId > 0) {
                CloudSession session = CloudConfig.getCloudSession();
                if (session != null) {
                    session.putMisc("bondlist_lasttime", String.valueOf(maxId));
                }
            } else {
                CloudSession session = CloudConfig.getCloudSession();
                if (session != null) {
                    session.putMisc("bondlist_lasttime", String.valueOf(System.currentTimeMillis()));
                }
            }

            // setBondRecords replaces the stored list, so stored bonds missing from the server's
            // active (state 0) list are dropped.
            CloudSession session = CloudConfig.getCloudSession();
            if (session != null) {
                session.setBondRecords(bonds);
            }

            // Listeners get only the active bonds, the same list just stored.
            listener.notifyBondList(bonds);

            // Of several unbinds only the one with the largest time is reported; on equal times
            // the earliest in the list wins.
            if (unbonds.size() > 0) {
                BondRecord latestUnbonded = unbonds.get(0);
                for (BondRecord b : unbonds) {
                    if (b.time > latestUnbonded.time) {
                        latestUnbonded = b;
                    }
                }
                listener.notifyUnbond(latestUnbonded);
            }
        } else if (role == ROLE_USER_CLIENT) {//用户
            // optInt defaults to 0, so a user treats a missing ret as success.
            if (object.optInt("ret") == 0) {
                ArrayList<DeviceInfo> devs = new ArrayList<>();
                JSONArray arrivalLists = object.getJSONArray("list");
                long maxId = 0;

                for (int idx = 0; idx < arrivalLists.length(); idx++) {
                    DeviceInfo dev = DeviceInfo.fromJson(arrivalLists.getJSONObject(idx));

                    if (dev.state == 0) {
                        devs.add(dev);
                    }

                    if (maxId < dev.time) {
                        maxId = dev.time;
                    }
                }

                CloudSession session = CloudConfig.getCloudSession();

                if (maxId > 0) {
                    if (session != null) {
                        session.putMisc("bondlist_lasttime", String.valueOf(maxId));
                    }
                } else {
                    if (session != null) {
                        session.putMisc("bondlist_lasttime", String.valueOf(System.currentTimeMillis()));
                    }
                }

                // Devices stored locally but absent from the new active list are collected so
                // their items can be removed from DeviceBindingManager.
                ArrayList<DeviceInfo> deleteLists = new ArrayList();

                if (session != null) {
                    deleteLists = session.getDevices();
                }

                ArrayList<String> devIds = new ArrayList();

                for (DeviceInfo d : deleteLists) {
                    devIds.add(d.serialNum);
                }

                // What remains in devIds are stored devices that the server no longer lists as
                // active.
                for (DeviceInfo d : devs) {
                    if (devIds.contains(d.serialNum)) {
                        devIds.remove(d.serialNum);
                    }
                }

                // Stale items are removed only when a session exists.
                if (devIds.size() > 0) {
                    for (String devId : devIds) {
                        if (session != null) {
                            DeviceBindingManager.getInstance().removeItemsByService(devId);
                        }
                    }
                }

                if (session != null) {
                    // setDevices replaces the stored list (saveDevices only appends), which also
                    // drops the devices no longer bound.
                    session.setDevices(devs);
                }

                listener.notifyDeviceList(devs);


                // Each active device's status is reported, so listeners learn online state without
                // a separate devicelogin message.
                for (DeviceInfo d : devs) {//设备上线检测
                    listener.notifyDeviceOnline(d.serialNum, d.status);
                }
            }
        }
    }

    /**
     * Handles server commands: pickup on the device side, gps interval settings, and logout;
     * unknown commands are ignored.
     */
    private void handleCmd(JSONObject object) {
        String cmd = object.optString("cmd");

        if (cmd.equals("pickup")) {
            if (role == ROLE_DEVICE_CLIENT) {//设备
                double lng = object.optDouble("lng");
                double lat = object.optDouble("lat");

                // Pickup commands carry the address in name, while pickup messages in message
                // lists use addr.
                String address = object.optString("name");

                listener.notifyPickup(lng, lat, address);

                int gpsInterval = object.optInt("gpsi");
                if (gpsInterval > 0) {
                    listener.notifyGpsInterval(gpsInterval);
                }
            }
        } else if (cmd.equals("set")) {
            // Only a positive interval is passed on; a missing gpsi gives 0 and is ignored.
            int gpsInterval = object.optInt("gpsi");
            if (gpsInterval > 0) {
                listener.notifyGpsInterval(gpsInterval);
            }
        } else if (cmd.equals("logout")) {
            listener.notifyLogout();
        }
    }

    /**
     * Handles relayed commands that are not answers to this client's requests; replies to its own
     * relays were already consumed in dispatchReply.
     */
    private void handleRelay(JSONObject object) throws JSONException {
        long replyId = object.optLong("relayid");
        if (role == ROLE_DEVICE_CLIENT) {//设备
            // A relay without ret is a request from the peer; relays with ret are acknowledgements
            // and are ignored on the device side.
            if (!object.has("ret")) {
                String relayCmd = object.optString("cmd");
                String mobile = object.optString("peer");

                // Each request needs a non-empty peer; the relayid is passed on so the device's
                // answer can reach the requester's handler.
                if (relayCmd.equals("tp") && mobile.length() > 0) {
                    listener.notifyTakePhoto(mobile, replyId);
                } else if (relayCmd.equals("vr") && mobile.length() > 0) {
                    listener.notifyRecordVideo(mobile, replyId);
                } else if (relayCmd.equals("gpslist") && mobile.length() > 0) {
                    Log.d(TAG, "get today gps data");
                    JSONObject json = new JSONObject();
                    json.put("cmd", "gpslist");
                    json.put("peer", mobile);
                    json.put("relayid", replyId);

                    // The listener gets a ready relay text with cmd, peer and relayid, prefixed by
                    // the command name with no id.
                    listener.notifyGpsListRequest("relay" + json.toString());
                }
            }
        } else if (role == ROLE_USER_CLIENT) {//用户
            // A user acts only on camerachange relays; anything else is logged.
            String relayCmd = object.optString("cmd");

            if (relayCmd.equals("camerachange")) {
                listener.notifyCameraChange(object.toString());
            } else {
                Log.w(TAG, "unknown relay command:" + relayCmd);
            }
        }
    }

    /**
     * On a device this is the login answer; on a user it announces a device's online state.
     */
    private void handleDeviceLogin(JSONObject object) {
        if (role == ROLE_DEVICE_CLIENT) { // 设备
            LoginReply reply = LoginReply.fromJson(object);

            listener.notifyLoginReply(reply);

            // A beatInterval of Integer.MAX_VALUE marks a reply logged as suspend; bond list and
            // heartbeat handling are then skipped.
            if (reply.beatInterval != Integer.MAX_VALUE) {
                // socket is now available
                long lastId = 0;

                CloudSession session = CloudConfig.getCloudSession();

                if (session != null) {
                    String tmp = session.getMisc("bondlist_lasttime");

                    if (tmp != null) {
                        lastId = Long.parseLong(tmp);
                    }
                }

                // The bond list is fetched only when the server's bond time is newer than the
                // stored one, e.g. stored 500 and bondTime 700; otherwise the cached list is
                // replayed to listeners.
                if (lastId < reply.bondTime) {
                    requestBondList();
                } else {
                    ArrayList<BondRecord> lists = new ArrayList<>();

                    if (session != null) {
                        lists = session.getBondRecords();
                    }

                    listener.notifyBondList(lists);
                }

                // Only a successful device login applies the server's heartbeat interval; the
                // device role does not set STATE_CONNECTED here.
                if (reply.code == 0) {
                    beatInterval = reply.beatInterval;
                    Log.i(TAG, "mBeatHeartTimeout = " + beatInterval);
                    resetHeartbeatTimer();
                }
            } else {
                Log.i(TAG, "Received suspend reply");
            }
        } else { // 用户
            // Only an event naming a non-empty sn updates the stored state and listeners; online
            // defaults to 0, meaning offline.
            String sn = object.optString("sn");
            int onOff = object.optInt("online", 0);

            if (sn != null && sn.length() > 0) {
                CloudSession session = CloudConfig.getCloudSession();

                if (session != null) {
                    session.updateDeviceState(sn, onOff);
                }

                listener.notifyDeviceOnline(sn, onOff);
            }
        }
    }

    /**
     * Implemented in the native library loaded in the static block; without it calls throw
     * UnsatisfiedLinkError, which login catches.
     */
    public native String nativeGetHash(String uid);

    /**
     * On a user this is the login answer; on a device it announces a user's online state.
     */
    private void handleUserLogin(JSONObject object) {
        if (role == ROLE_USER_CLIENT) { // 用户
            LoginReply reply = LoginReply.fromJson(object);

            listener.notifyLoginReply(reply);

            long lastid = 0;

            CloudSession session = CloudConfig.getCloudSession();

            if (session != null) {
                String tmp = session.getMisc("bondlist_lasttime");

                if (tmp != null) {
                    lastid = Long.parseLong(tmp);
                }
            }

            // Same freshness check as device login: an older stored bondlist_lasttime triggers a
            // bondlist request, otherwise the stored devices are replayed.
            if (lastid < reply.bondTime) {
                requestBondList();
            } else {
                ArrayList<DeviceInfo> devs = new ArrayList<>();

                if (session != null) {
                    devs = session.getDevices();
                }

                listener.notifyDeviceList(devs);
            }

            // Login success is the only point where the state becomes STATE_CONNECTED, and it
            // starts the heartbeat with the server's interval.
            if (reply.code == 0) { // login success
                beatInterval = reply.beatInterval;
                Log.i(TAG, "mBeatHeartTimeout = " + beatInterval);
                resetHeartbeatTimer();
                connState = STATE_CONNECTED;
                listener.notifyConnState(connState);
            } else { // login failed
                // A failed login closes the socket, failing all pending requests and reporting
                // STATE_DISCONNECTED.
                closeSocket(null);
            }

        } else { // 设备
            // Only an online value of exactly 1 counts as online; a missing field gives 0 and
            // reports offline.
            String uid = object.optString("uid");
            int online = object.optInt("online", 0);
            boolean onOff = (online == 1) ? true : false;

            if (uid != null && uid.length() > 0) {
                listener.notifyUserOnline(uid, onOff);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // utility methods
    //
    // ////////////////////////////////////////////////////////////////////////
    private void handleBinary(ByteBuffer aBuffer) {
        // Splits a whole binary message into its JSON head and payload and dispatches them as a
        // final reply.
        Log.i(TAG, "doParseBinary:length = " + aBuffer.array().length);

        // Leaves the buffer positioned just after the head's zero terminator, so what remains is
        // the payload.
        JSONObject head = parseBinaryHead(aBuffer);
        if (head == null) {
            return;
        }

        byte[] body = null;

        // The payload may be empty; it is still passed as a zero-length array.
        if (aBuffer != null) {
            body = new byte[aBuffer.remaining()];
            aBuffer.get(body);
        }

        dispatchMessage(head, body, 100);
    }

    /**
     * The head is the bytes up to the first zero byte, parsed as JSON; it returns null when no
     * terminator is found or the text is not JSON.
     */
    private JSONObject parseBinaryHead(ByteBuffer aBuffer) {
        ((Buffer) aBuffer).position(0);

        // Starts non-zero so an empty buffer is reported as missing its terminator instead of
        // parsing an empty head.
        char c = 1;
        StringBuffer bHeadJson = new StringBuffer();

        while (aBuffer.hasRemaining()) {
            c = (char) aBuffer.get();
            if (c == 0) {//消息定界符
                break;
            }
            bHeadJson.append(c);
        }

        // Without a terminator the head is incomplete, as with a partly received fragmented
        // message.
        if (c != 0) {
            Log.i(TAG, "parseBinaryJson no null-terminted");
            return null;
        }
        JSONObject head = null;

        String json = bHeadJson.toString();

        Log.i(TAG, "doParseBinary:head = " + json);

        try {
            // Each byte was appended as one char, so the head is expected to be single-byte text.
            head = new JSONObject(json);
        } catch (JSONException e) {
            Log.w(TAG, "doParseBinary err:" + e.toString());
            Log.w(TAG, "Not json, unknown head:" + json);
            return null;
        }
        return head;
    }

    /**
     * Central dispatch for every incoming text or binary message: replies go to their handlers
     * first, then final messages are handled by their f field.
     */
    private void dispatchMessage(JSONObject object, byte[] binary, int progress) {
        try {
            // Consumed replies stop here, so a reply never also triggers the type handlers.
            if (dispatchReply(object, binary, progress)) {
                return;
            }

            // Intermediate progress reports serve only registered handlers and are dropped
            // otherwise.
            if (progress != 100) { // not dispatch immediate reply for all
                // handler
                return;
            }

            // getString throws when f is missing, which is caught below and logged.
            String message = object.getString("f");

            if (message.equals("cmd")) {
                handleCmd(object);

            } else if (message.equals("relay")) {//转发
                handleRelay(object);

            } else if (message.equals("devicelogin")) { // device
                // login

                handleDeviceLogin(object);

            } else if (message.equals("userlogin")) { // user login
                handleUserLogin(object);

            } else if (message.equals("k")) {// heartbeat
                // A "k" from the server answers the heartbeat: the next heartbeat is rescheduled
                // and the pending timeout cancelled.
                resetHeartbeatTimer();

                this.workHandler.removeMessages(MSG_KEEPALIVE_TIMEOUT);

            } else if (message.equals("bondlist")) {//绑定列表
                handleBondList(object);

            } else if (message.equals("msglist")) { // 消息队列
                handleMsgList(object);

            } else if (message.equals("ackbond")) {
                // 处理绑定
            } else if (message.equals("removebond")) {
                // 解除绑定
            } else if (message.equals("gpshis")) {//gps轨迹
                // A missing ret throws here and the message is only logged.
                int ret = object.getInt("ret");

                String day = object.optString("day");

                listener.notifyGpsHistory(day, ret);
            } else if (message.equals("curgps")) {
                TrackPoint tp = new TrackPoint();

                String sn = object.getString("sn");

                tp.time = object.getInt("tm");

                int lati = object.getInt("lat");
                int longi = object.getInt("lon");

                // Two sentinel readings are dropped without notifying listeners.
                if (lati == -6000 || longi == -6500) {
                    return;
                }

                // A zero in either coordinate is also dropped.
                if ((lati == 0) || (longi == 0)) {
                    return;
                }

                // Coordinates arrive as integer millionths of a degree, e.g. 31230416 becomes
                // 31.230416.
                tp.latitude = lati / 1000000.0;
                tp.longitude = longi / 1000000.0;

                int aval = object.getInt("ex");

                // When both top bits are set the source is SOURCE_WIFI; exHigh is an arithmetic
                // shift, so it keeps the sign bits, while exMid takes bits 7 to 15 and exLow bits
                // 0 to 6.
                if ((aval & 0xC0000000) == 0xC0000000) {
                    tp.source = TrackPoint.SOURCE_WIFI;
                    tp.exHigh = aval >> 16;
                    tp.exMid = ((aval & 0xFFFF) >>> 7);
                    tp.exLow = (aval & 0x7F);
                } else {
                    // The top two bits give the source, 0 to 2 here; e.g. 0x40010085 gives source
                    // 1, exHigh 1, exMid 1, exLow 5.
                    tp.source = aval >>> 30;
                    // Shifting left 2 drops the source bits, and the arithmetic shift right by 18
                    // then yields bits 16 to 29, sign-extended from bit 29.
                    tp.exHigh = ((aval << 2) & 0xFFFFFFFF) >> 18;
                    tp.exMid = (aval & 0xFFFF) >>> 7;
                    tp.exLow = aval & 0x7F;
                }

                Log.i(TAG, "GPSData = " + tp);

                listener.notifyCurrentGps(sn, tp);
            } else {
                Log.w(TAG, "recv unknown messsage:" + message);
            }

        } catch (JSONException e) {
            Log.w(TAG, "doParseMessage:" + e.toString());

        }
    }

}
