/*
 * Wraps a Socket.IO client connection for the call session. connectSocket attaches the listeners
 * and connects. Server pushes on trigger, joinLive and joinVideo become Android broadcasts,
 * handler messages or updates to static fields in VideoSettingsManager. The emit methods send call
 * requests, hang-ups, heartbeats and status commands, with payloads built from that same shared
 * state. The static ioSessionId ties them together: the joinClient and checkClient
 * acknowledgements set it, and the hang-up, heartbeat, removeClient and status sends read it back.
 * connectSocket must run before any emit, because emits go through mSocket and the joinClient
 * retry timer is created there; closeSocket undoes both.
 */
package com.synedex.ecarvideocall.call.websocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.synedex.ecarvideocall.call.constants.Constants;
import com.synedex.ecarvideocall.call.log.ErrorReport;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionWebSocket {

    public static final String TAG = "SessionWebSocket";

    /**
     * Current connection; null before connectSocket, after closeSocket, or when the config
     * supplies none. Most emit methods return early when it is null.
     */
    private Socket mSocket;
    /**
     * Shared timer for the joinClient retry; created in connectSocket and cancelled and dropped in
     * closeSocket, which discards any pending retry.
     */
    private Timer timer;

    /**
     * Attempt counter shared by the joinClient and streamId retry tasks; a retry is scheduled only
     * while it is below 2, and it is reset to 0 when the joinClient ack arrives or attempts run
     * out.
     */
    private int requestNumber = 1;
    /**
     * Set true by the joinClient acknowledgement; a pending retry task reads it and skips
     * resending when it is true.
     */
    private boolean receivedResponse = false;
    private Handler sessionHandler;
    private Context context;
    /**
     * Session id assigned by the server, static so it outlives this instance; written by the
     * joinClient and checkClient acks, read by hang-up, heartbeat, removeClient, status sends and
     * the generic HangOnEvent match.
     */
    public static String ioSessionId = "";
    /**
     * Raw text of the last non-empty trigger payload, kept static so it is readable without this
     * instance.
     */
    public static String lastServerOrder = "";

    public SessionWebSocket(Context context, Handler sessionHandler) {
        this.context = context;
        this.sessionHandler = sessionHandler;
    }

    public void connectSocket() {
        // The new socket is fetched before closeSocket runs, because closeSocket nulls mSocket and
        // the timer; the timer is then recreated below.
        Socket socket = WebSocketConfig.getSocket();
        // The connection taken before is closed first, so one instance never keeps two open.
        closeSocket();
        mSocket = socket;
        if (mSocket == null) {
            LogUtil.e(TAG, "---WebSocket初始化失败！---");
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }

        // Each listener registered here is removed by name in closeSocket, so adding an event here
        // needs a matching off call there.
        mSocket.on("connect", connectListener);
        mSocket.on("disconnect", disconnectListener);
        mSocket.on("error", errorListener);
        mSocket.on("connect_error", connectErrorListener);
        mSocket.on("connect_timeout", connectTimeoutListener);
        mSocket.on("reconnect", reconnectListener);
        mSocket.on("reconnect_attempt", attemptListener);
        mSocket.on("joinLive", joinLiveListener);
        mSocket.on("joinVideo", joinVideoListener);
        mSocket.on("trigger", triggerListener);

        // A socket that is already connected is not asked to connect again.
        if (!mSocket.connected()) {
            mSocket.connect();
        }
    }

    /**
     * Reconnects without registering listeners: when mSocket was null it is taken from the config
     * with none attached here, while a socket kept by disConnectSocket still carries those added
     * in connectSocket.
     */
    public void reConnectSocket() {
        if (mSocket == null) {
            mSocket = WebSocketConfig.getSocket();
        }
        if (mSocket != null && !mSocket.connected()) {
            mSocket.connect();
        }
    }

    /**
     * Forwards the room id from a joinLive push to sessionHandler as a message with what = 1 and
     * the id under the key roomKey. An empty payload sends nothing; a payload without roomId
     * throws inside the try and is only printed.
     */
    Emitter.Listener joinLiveListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtil.i(TAG, "joinLive收到返回============");
            String res = args[0].toString();
            try {
                if (!TextUtils.isEmpty(res)) {
                    JSONObject obj = new JSONObject(res);
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("roomKey", obj.getString("roomId"));
                    msg.setData(data);
                    msg.what = 1;
                    sessionHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "接收到服务器回复对话消息：" + args[0]);
        }
    };

    /**
     * Stores the streamId of a joinVideo push in VideoSettingsManager.playStreamId; a payload that
     * is not JSON or lacks streamId leaves the old value and is only printed.
     */
    Emitter.Listener joinVideoListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String res = args[0].toString();
            LogUtil.i(TAG, "joinVideo返回============" + res);
            ErrorReport.getInstance().videoLog("joinVideo返回============" + res);
            try {
                JSONObject obj = new JSONObject(res);
                if (obj != null) {
                    VideoSettingsManager.playStreamId = obj.getString("streamId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles every server trigger push. It first acknowledges by echoing the payload back as
     * JSON, then classifies the raw text by substring tests in a fixed order where only the first
     * matching branch runs; the tests look at the whole text, values included. Most branches end
     * in a broadcast through the VideoSettingsManager context, and the receivers of that broadcast
     * do the actual work.
     */
    Emitter.Listener triggerListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String response = args[0].toString();
            // When the server asks for an acknowledgement, the callback arrives as the second
            // argument.
            Ack ack = args.length > 1 ? (Ack) args[1] : null;
            if (ack == null) {
                LogUtil.e(TAG, "ack为空");
            } else {
                try {
                    ack.call(new JSONObject(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            LogUtil.e(TAG, "【服务端下发 trigger】:" + response);
            // Empty or null payloads stop here after the ack, so lastServerOrder keeps its
            // previous value.
            if (!StringUtils.isNotEmpty(response)) return;

            LogUtil.i(TAG, "res==" + response);

            lastServerOrder = response;
            Message msg = new Message();
            Bundle data = new Bundle();
            // Order matters: CreateLiveEvent is checked first, so a payload naming it is dropped
            // even if it also contains later keywords. Likewise the specific HangOnEvent tests
            // (video, intercom, the coded and offline cases) run before the generic HangOnEvent
            // branch near the end.
            if (response.contains("CreateLiveEvent")) {
                // CreateLiveEvent is ignored
            } else if (response.contains("streamId") && response.contains("ReplyEvent") && response.contains("video")) {

                // isPlaying separates the first video reply from later ones: the first starts main
                // playback and sets the flag, and any reply arriving while playing is treated as
                // an extra third-party stream.
                if (!VideoSettingsManager.isPlaying) {
                    VideoSettingsManager.isPlaying = true;
                    LogUtil.i(TAG, "joinVideo返回============" + response);
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response);

                        // In three-party mode (checkClient true) the reply also supplies the room
                        // later used by emitStreamId and the session id later sent as callNo.
                        if (VideoSettingsManager.checkClient) {
                            VideoSettingsManager.three_channelId = obj.getString("roomId");
                            VideoSettingsManager.rescueSessionId = obj.getString("IOSessionId");
                        }

                        if (obj != null) {
                            VideoSettingsManager.playStreamId = obj.getString("streamId");
                            VideoSettingsManager.seatName = obj.getString("loginName");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Three-party mode starts playback through a separate broadcast action; both
                    // variants carry the same name extra.
                    Intent intentStart = new Intent();
                    if (VideoSettingsManager.checkClient) {
                        intentStart.setAction("com.synedex.video.third");
                    } else {
                        intentStart.setAction("com.synedex.video.play");
                    }
                    intentStart.putExtra("name", "ecarVideoPlay");
                    VideoSettingsManager.getInstance().getContext().sendBroadcast(intentStart);
                    data.putString("action", "com.synedex.video.play");
                } else {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj != null) {
                            // A second stream that arrives while playing is kept apart from
                            // playStreamId, so a later video HangOnEvent can stop the right one
                            // depending on where it came from.
                            VideoSettingsManager.thirdPartyPlayStreamID = VideoSettingsManager.thirdPartyPlayStreamID = obj.getString("streamId");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Blocks this listener's thread for 1.5 s before the third-party request
                        // broadcast is sent; an interrupt just ends the wait early.
                        Thread.sleep(1500L);
                    } catch (Exception e) {
                    }
                    Intent intentStart = new Intent();
                    intentStart.setAction("com.synedex.video.thirdparty.request");
                    intentStart.putExtra("name", "ecarVideoPlay");
                    VideoSettingsManager.getInstance().getContext().sendBroadcast(intentStart);
                }
            } else if (response.contains("streamId") && response.contains("ReplyEvent") && response.contains("intercom")) {
                boolean flag = StringUtils.isEmpty(ioSessionId);
                // The intercom reply follows the main video path but always uses the ordinary play
                // action and ignores three-party mode; while already playing it is dropped.
                if (!VideoSettingsManager.isPlaying) {
                    VideoSettingsManager.isPlaying = true;
                    LogUtil.i(TAG, "音频返回streamID============" + response);
                    JSONObject obj;
                    try {
                        obj = new JSONObject(response);
                        if (obj != null) {
                            VideoSettingsManager.playStreamId = obj.getString("streamId");
                            VideoSettingsManager.seatName = obj.getString("loginName");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intentStart = new Intent();
                    intentStart.setAction("com.synedex.video.play");
                    intentStart.putExtra("name", "ecarVideoPlay");
                    VideoSettingsManager.getInstance().getContext().sendBroadcast(intentStart);
                }
            } else if (response.contains("HangOnEvent") && response.contains("video")) {
                // Hang-up routing by origin: a from value containing the phone marker tested below
                // targets the third-party stream, anything else targets the main stream. Matching
                // uses contains, so the stored id only has to include the streamId sent by the
                // server.
                LogUtil.e(TAG, "thirdPartyPlayStreamID" + VideoSettingsManager.thirdPartyPlayStreamID);
                JSONObject obj = null;
                try {
                    LogUtil.i(TAG, "HangOnEvent的video");
                    obj = new JSONObject(response);
                    if (obj != null) {
                        String streamID = obj.getString("streamId");
                        String from = obj.getString("from");

                        if (from.contains("iPhoneSpace")) {
                            // With no third-party stream stored there is nothing to stop, so the
                            // push is ignored.
                            if (from.contains("iPhoneSpace") && StringUtils.isEmpty(VideoSettingsManager.thirdPartyPlayStreamID)) {
                                LogUtil.e(TAG, "手机在未接通的情况下，点击挂断，这时候车机并没有播放手机的流，不做挂断处理");
                            } else if (VideoSettingsManager.thirdPartyPlayStreamID.contains(streamID)) {
                                Intent intent = new Intent();
                                intent.setAction("com.ecat.video.thirdpatrty.HangOnEvent");
                                intent.putExtra("name", "ecarVideoHANGON");
                                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
                            }
                        } else if (StringUtils.isNotEmpty(VideoSettingsManager.playStreamId) && VideoSettingsManager.playStreamId.contains(streamID)) {
                            Intent intent = new Intent();
                            intent.setAction("com.ecat.video.HangOnEvent");
                            intent.putExtra("name", "ecarVideoHANGON");
                            VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (response.contains("HangOnEvent") && response.contains("intercom")) {
                Intent intentStart = new Intent();
                intentStart.setAction("com.ecat.intercom.HangOnEvent");
                intentStart.putExtra("name", "ecarIntercomHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intentStart);
            } else if (response.contains("HangOnEvent") && response.contains("NO_1000005")) {
                Intent intent = new Intent();
                intent.setAction("com.ecat.video.timeOut.HangOnEvent");
                intent.putExtra("name", "ecarVideoHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("HangOnEvent") && response.contains("NO_1010001")) {
                Intent intent = new Intent();
                intent.setAction("com.ecat.video.ZEGOPUBLISHSTOP");
                intent.putExtra("name", "ecarVideoHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("HangOnEvent") && response.contains("NO_1010002")) {
                Intent intent = new Intent();
                intent.setAction("com.ecat.video.ZEGOPLAYSTOP");
                intent.putExtra("name", "ecarVideoHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("HangOnEvent") && response.contains("NO_101006")) {
                Intent intent = new Intent();
                intent.setAction("com.ecat.video.IDOUTOFDATE");
                intent.putExtra("name", "ecarVideoHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("HangOnEvent") && response.contains("NO_1020003")) {
                Intent intent = new Intent();
                intent.setAction("com.ecat.video.WAITOROFFLINE");
                intent.putExtra("name", "ecarVideoHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("HangOnEvent") && response.contains("系统检测到用户已经掉线")) {
                Intent intent = new Intent();
                intent.setAction("com.ecat.video.WAITOROFFLINE");
                intent.putExtra("name", "ecarVideoHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("RescuePromptEvent")) {
                LogUtil.e(TAG, "RescuePromptEvent");
                Intent intent = new Intent();
                intent.setAction("com.synedex.video.pop_up_dialog");
                intent.putExtra("name", "ecarVideoHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("typeCode") && response.contains("typeText")) {
                Intent intent = new Intent();
                intent.setAction("com.synedex.video.rescue.step");
                intent.putExtra("name", "ecarVideoHANGON");
                intent.putExtra("rescueStep", response);
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("Rescue120")) {
                Intent intent = new Intent();
                intent.setAction("com.synedex.video.rescue.step");
                intent.putExtra("name", "ecarVideoHANGON");
                intent.putExtra("type", "Rescue120");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("Rescue110")) {
                Intent intent = new Intent();
                intent.setAction("com.synedex.video.rescue.step");
                intent.putExtra("name", "ecarVideoHANGON");
                intent.putExtra("type", "Rescue110");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("HangOnEvent")) {
                if (response.contains("null")) {
                    Intent intent = new Intent();
                    intent.setAction("com.ecat.video.HangOnEvent");
                    intent.putExtra("name", "ecarVideoHANGON");
                    VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
                } else if (response.contains(ioSessionId)) {
                    Intent intent = new Intent();
                    intent.setAction("com.ecat.video.HangOnEvent");
                    intent.putExtra("name", "ecarVideoHANGON");
                    VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
                }
            } else if (response.contains("RescueDistort")) {
                Intent intent = new Intent();
                intent.setAction("com.ecat.video.cancle.upload");
                intent.putExtra("name", "ecarVideoHANGON");
                VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
            } else if (response.contains("RollOverReset")) {
                // RollOverReset needs no handling
            }
        }
    };

    /**
     * Tells receivers the socket connected. The name extra is the same string the connect error
     * broadcast uses, so receivers have to tell the two apart by action.
     */
    Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtil.e(TAG, "---Socket EVENT_CONNECT");

            Intent intentStart = new Intent();
            intentStart.setAction("com.synedex.socket.connect.socket");
            intentStart.putExtra("name", "com.synedex.socket.connect.error.name");
            VideoSettingsManager.getInstance().getContext().sendBroadcast(intentStart);

        }
    };

    /**
     * Disconnect, error, timeout and reconnect events are only logged, and reconnect attempts are
     * not even logged; none of them produces a broadcast.
     */
    Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtil.e(TAG, "Socket EVENT_DISCONNECT");

        }
    };


    Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtil.e(TAG, "Socket EVENT_CONNECT_ERROR");

            Intent intentStart = new Intent();
            intentStart.setAction("com.synedex.socket.connect.error");
            intentStart.putExtra("name", "com.synedex.socket.connect.error.name");
            VideoSettingsManager.getInstance().getContext().sendBroadcast(intentStart);

        }
    };

    Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtil.e(TAG, "Socket EVENT_ERROR");

        }
    };

    Emitter.Listener connectTimeoutListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtil.e(TAG, "Socket EVENT_CONNECT_TIMEOUT");

        }
    };

    Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtil.e(TAG, "Socket EVENT_RECONNECT_CONNECT");

        }
    };

    Emitter.Listener attemptListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    /**
     * Sends the event name the caller passes (for example a hang-up) to the server over the
     * trigger channel, together with the current ioSessionId and the client identity fields.
     * Without registration info it shows a toast and sends nothing. The acknowledgement is only
     * logged.
     */
    public void emitHangOn(String event) {

        LogUtil.i(TAG, "HangOn===========  ioSessionId=" + ioSessionId);

        JSONObject content = new JSONObject();
        try {
            if (VideoSettingsManager.getInstance().getNewRegisterInfoBean() == null) {
                Toast.makeText(VideoSettingsManager.getInstance().getContext(), "没有注册信息", Toast.LENGTH_SHORT).show();
                return;
            }
            content.put("event", event);
            content.put("iphone", "");
            content.put("IOSessionId", ioSessionId);
            content.put("opId", VideoSettingsManager.getOpId());
            content.put("idCode", VideoSettingsManager.getIdCode());
            content.put("version", VideoSettingsManager.getVersion());
            content.put("appName", VideoSettingsManager.getAppName());
            content.put("osType", VideoSettingsManager.getOsType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSocket.emit("trigger", content, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {
                Object obj = args[0];
                LogUtil.e(TAG, "发送挂断命令的结果");
            }
        });
    }

    /**
     * Asks the server for a call. The requestNumber and receivedResponse arguments reset the
     * shared retry state, so a fresh request normally passes 1 and false; the timer task calls
     * this method again with the next attempt number.
     */
    public void emitJoinClient(final String skill, final String channel, int requestNumber, boolean receivedResponse, final int sosType) {
        this.requestNumber = requestNumber;
        this.receivedResponse = receivedResponse;
        LogUtil.e(TAG, "JoinClient==========向后台发送视频请求");
        ErrorReport.getInstance().videoLog("JoinClient==========");

        JSONObject content = new JSONObject();
        try {
            if (VideoSettingsManager.getInstance().getNewRegisterInfoBean() == null) {
                Toast.makeText(VideoSettingsManager.getInstance().getContext(), "没有注册信息", Toast.LENGTH_SHORT).show();
                return;
            }
            // One call number per rescue session: it is generated from the current time in
            // milliseconds only when empty, then reused here and by emitStreamId and
            // sendVideoStatus as callNo.
            if (StringUtils.isEmpty(VideoSettingsManager.rescueSessionId)) {
                VideoSettingsManager.rescueSessionId = String.valueOf(System.currentTimeMillis());
                LogUtil.e(TAG, "emitJoinClient  生成  VideoSettingsManager.rescueSessionId" + VideoSettingsManager.rescueSessionId);
            }
            content.put("callNo", VideoSettingsManager.rescueSessionId);
            content.put("opId", VideoSettingsManager.getOpId());
            content.put("idCode", VideoSettingsManager.getIdCode());
            content.put("version", VideoSettingsManager.getVersion());
            content.put("appName", VideoSettingsManager.getAppName());
            content.put("osType", VideoSettingsManager.getOsType());

            content.put("skill", skill);
            content.put("userId", "");
            content.put("userName", "Android-");
            content.put("roomId", VideoSettingsManager.channelId);
            content.put("streamId", VideoSettingsManager.publishStreamId);
            content.put("iphone", "");
            content.put("sosType", sosType);
            content.put("isCallBack", VideoSettingsManager.getIsCallBack());
            // The seat's loginName is sent only when this is not a callback.
            if (VideoSettingsManager.getIsCallBack() == Constants.NOT_CALL_BACK) {
                content.put("loginName", VideoSettingsManager.seatName);
            }
            LogUtil.e(TAG, "JoinClient==========向后台发送视频请求 callNO=" + VideoSettingsManager.rescueSessionId);
        } catch (Exception e) {
            LogUtil.e(TAG, "JoinClient==========异常");
            e.printStackTrace();
        }

        // Cleared before the retry is scheduled, so only an ack arriving after this point cancels
        // the retry.
        this.receivedResponse = false;
        // Retries run only while dialing and need the timer from connectSocket. Starting at 1: the
        // task fires after 5 s with no ack, raises the count to 2 and calls again; 2 is not below
        // 2, so nothing more is scheduled and the count returns to 0, which gives one retry.
        // Starting at 0 gives two.
        if (this.requestNumber < 2 && VideoSettingsManager.isDial) {
            if (null != timer) {
                // retry once if no answer arrives within 5 seconds
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (SessionWebSocket.this.requestNumber < 2 && !SessionWebSocket.this.receivedResponse) {
                            SessionWebSocket.this.requestNumber++;
                            emitJoinClient(skill, "", SessionWebSocket.this.requestNumber, false, sosType);
                        }
                    }
                }, 5 * 1000);
            }
        } else {
            this.requestNumber = 0;
        }
        // The retry is already scheduled by now, so it still fires and calls again even when there
        // is no socket and this attempt is not sent.
        if (null == mSocket) {
            LogUtil.e(TAG, " ");
            return;
        }

        mSocket.emit("joinClient", content, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {

                // Any ack stops the pending retry by setting receivedResponse and resetting the
                // count.
                SessionWebSocket.this.receivedResponse = true;
                SessionWebSocket.this.requestNumber = 0;
                Object obj = args[0];
                LogUtil.e(TAG, "joinClient 返回===视频请求收到后台返回");
                if (null == obj) {
                    LogUtil.e(TAG, "服务器返回数据为null");
                    return;
                }
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(obj.toString());
                    LogUtil.e(TAG, "joinClient 返回===视频请求收到后台返回" + jsonObject.toString());

                    if (null == jsonObject) return;
                    // The ack body carries a data field holding a JSON string with IOSessionId and
                    // freeSeatNum; a missing field throws and is only logged.
                    String data = jsonObject.getString("data");
                    if (StringUtils.isNotEmpty(data)) {
                        JSONObject oj = new JSONObject(data.toString());

                        ioSessionId = oj.getString("IOSessionId");
                        final String freeSeatNum = oj.getString("freeSeatNum");
                        LogUtil.e(TAG, "joinClient 返回===  " + ioSessionId + "  freeSeatNum=" + freeSeatNum);
                        // If dialing has already stopped when the ack arrives, the new session is
                        // released right away with removeClient.
                        if (!VideoSettingsManager.isDial) {
                            removeClient();
                        }
                        // No free seat: noWaitor is set and the cancel-upload broadcast is sent,
                        // the same action a RescueDistort trigger produces.
                        if (StringUtils.isNotEmpty(freeSeatNum) && freeSeatNum.equals("0")) {
                            VideoSettingsManager.noWaitor = true;
                            Intent intent = new Intent();
                            intent.setAction("com.ecat.video.cancle.upload");
                            intent.putExtra("name", "ecarVideoHANGON");
                            VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports a status to the server for the current session. Nothing is sent without an
     * ioSessionId (set by the joinClient or checkClient ack), without registration info, or
     * without a socket. The ack is only logged.
     */
    public void emitHeartBeat(String status) {

        LogUtil.e(TAG, "heartBeat========== ioSessionId=" + ioSessionId + " status=" + status + " idCode=" + VideoSettingsManager.getIdCode());
        ErrorReport.getInstance().videoLog("heartBeat==========");
        JSONObject content = new JSONObject();
        if (StringUtils.isEmpty(ioSessionId)) {
            LogUtil.e(TAG, "heartBeat========== ioSessionId为空 不发送心跳");
            return;
        }
        try {
            if (VideoSettingsManager.getInstance().getNewRegisterInfoBean() == null) {
                Toast.makeText(VideoSettingsManager.getInstance().getContext(), "没有注册信息", Toast.LENGTH_SHORT).show();
                return;
            }
            content.put("IOSessionId", ioSessionId);
            content.put("status", status);
            content.put("iphone", "");
            content.put("idCode", VideoSettingsManager.getIdCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == mSocket) {
            return;
        }
        mSocket.emit("heartbeat", content, new Ack() {
            @SuppressLint("NewApi")

            @Override
            public void call(Object... args) {

                try {

                    Object obj = args[0];
                    Log.e(TAG, "heartbeat 返回===");
                    if (null == obj) {
                        LogUtil.e(TAG, "服务器返回数据为null");
                        return;
                    }

                    LogUtil.e(TAG, "heartbeat 返回===" + obj.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends this client's publish stream id for the current room and session to the server. It
     * shares requestNumber and receivedResponse with emitJoinClient, so a retry of either method
     * sees counts set by the other.
     */
    public void emitStreamId(final String skill, final String channel, int requestNumber, boolean receivedResponse) {
        this.requestNumber = requestNumber;
        this.receivedResponse = receivedResponse;
        LogUtil.i(TAG, "receiveStreamID==========");

        JSONObject content = new JSONObject();
        try {

            content.put("iphone", "");
            // In three-party mode the room comes from the trigger reply stored in three_channelId;
            // otherwise the client's own channel is used.
            if (VideoSettingsManager.checkClient) {
                content.put("roomId", VideoSettingsManager.three_channelId);
            } else {
                content.put("roomId", VideoSettingsManager.channelId);
            }
            content.put("streamId", VideoSettingsManager.publishStreamId);
            content.put("IOSessionId", ioSessionId);
            content.put("opId", VideoSettingsManager.getOpId());
            content.put("idCode", VideoSettingsManager.getIdCode());
            content.put("version", VideoSettingsManager.getVersion());
            content.put("appName", VideoSettingsManager.getAppName());
            content.put("osType", VideoSettingsManager.getOsType());
            content.put("callNo", VideoSettingsManager.rescueSessionId);

            // Same retry scheme as emitJoinClient, but it fires after 3 s, skips the dialing check
            // and uses a fresh Timer on every call, which closeSocket does not cancel. Retries end
            // when requestNumber reaches 2 or receivedResponse is true, and this method's own ack
            // changes neither; starting at 1 gives one resend.
            if (this.requestNumber < 2) {
                Timer timer = new Timer();
                // retry once if no answer arrives within 3 seconds
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (SessionWebSocket.this.requestNumber < 2 && (!SessionWebSocket.this.receivedResponse)) {
                            SessionWebSocket.this.requestNumber++;
                            emitStreamId(skill, "", SessionWebSocket.this.requestNumber, false);
                        }
                    }
                }, 3 * 1000);
            } else {
                this.requestNumber = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == mSocket) {

            LogUtil.e(TAG, "receiveStreamID mSocket为空 不发送");
            return;
        }
        mSocket.emit("receiveStreamID", content, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {
                Object obj = args[0];
                LogUtil.e(TAG, "救援预警推送streamId 返回===");
                if (null == obj) {
                    LogUtil.e(TAG, "服务器返回数据为null");
                    return;
                }
            }
        });
    }

    /**
     * Cancels the rescue for the current session by sending a RescueCancelEvent on the trigger
     * channel; it needs registration info and a socket, and only logs the ack.
     */
    public void cancelCheck() {
        LogUtil.i(TAG, "cancelCheck==========" + ioSessionId);
        JSONObject content = new JSONObject();
        try {
            if (VideoSettingsManager.getInstance().getNewRegisterInfoBean() == null) {
                Toast.makeText(VideoSettingsManager.getInstance().getContext(), "没有注册信息", Toast.LENGTH_SHORT).show();
                return;
            }
            content.put("iphone", "");
            content.put("idCode", VideoSettingsManager.getIdCode());
            content.put("event", "RescueCancelEvent");
            content.put("IOSessionId", ioSessionId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null == mSocket) {

            LogUtil.e(TAG, "cancelChecksoecket为空 ，不执行");
            return;
        }
        mSocket.emit("trigger", content, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {

                LogUtil.e(TAG, "cancelCheck 返回===");
            }
        });
    }

    /**
     * Cancels a callback to the given seat over the trigger channel. The payload is the same as
     * cancelCallBack's and only the event name differs; neither method checks registration info.
     */
    public void cancelCallBackTrigger(String seatNum) {
        LogUtil.i(TAG, "cancelCallBack==========" + ioSessionId);
        JSONObject content = new JSONObject();
        try {
            content.put("opId", VideoSettingsManager.getOpId());
            content.put("idCode", VideoSettingsManager.getIdCode());
            content.put("cmdType", "callbackCancel");
            content.put("loginName", seatNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == mSocket) {

            LogUtil.e(TAG, "cancelChecksoecket为空 ，不执行");
            return;
        }
        mSocket.emit("trigger", content, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {

                LogUtil.e(TAG, "cancelCheck 返回===");
            }
        });
    }

    /**
     * Same callbackCancel payload as cancelCallBackTrigger, sent on the command channel instead.
     */
    public void cancelCallBack(String seatNum) {
        LogUtil.i(TAG, "cancelCallBack==========" + ioSessionId);
        JSONObject content = new JSONObject();
        try {
            content.put("opId", VideoSettingsManager.getOpId());
            content.put("idCode", VideoSettingsManager.getIdCode());
            content.put("cmdType", "callbackCancel");
            content.put("loginName", seatNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == mSocket) {

            LogUtil.e(TAG, "cancelChecksoecket为空 ，不执行");
            return;
        }
        mSocket.emit("command", content, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {

                LogUtil.e(TAG, "cancelCheck 返回===");
            }
        });
    }

    /**
     * Sends a statusPrompt command with the given tips code to the named seat, tagged with the
     * current session and the call number from emitJoinClient; it is skipped only when there is no
     * socket.
     */
    public void sendVideoStatus(String loginName, String tipsCode) {
        LogUtil.e(TAG, "sendVideoStatus==========" + ioSessionId + "tipsCode = " + tipsCode);
        JSONObject content = new JSONObject();
        try {
            content.put("IOSessionId", ioSessionId);
            content.put("idCode", VideoSettingsManager.getIdCode());
            content.put("callNo", VideoSettingsManager.rescueSessionId);
            content.put("loginName", loginName);
            content.put("cmdType", "statusPrompt");
            content.put("tipsCode", tipsCode);
            content.put("opId", VideoSettingsManager.getOpId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == mSocket) {

            LogUtil.e(TAG, "sendVideoStatus为空 ，不执行");
            return;
        }
        mSocket.emit("command", content, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {

                LogUtil.e(TAG, "sendVideoStatus 返回===");
            }
        });
    }

    /**
     * Releases the current session on the server. Registration info is checked first, then an
     * empty ioSessionId ends the call before anything is sent; ioSessionId itself is left
     * unchanged. The joinClient ack calls this when dialing has already stopped.
     */
    public void removeClient() {
        LogUtil.e(TAG, "removeClient==========ioSessionId=" + ioSessionId);

        JSONObject content = new JSONObject();
        try {
            if (VideoSettingsManager.getInstance().getNewRegisterInfoBean() == null) {
                Toast.makeText(VideoSettingsManager.getInstance().getContext(), "没有注册信息", Toast.LENGTH_SHORT).show();
                return;
            }
            content.put("iphone", "");
            content.put("IOSessionId", ioSessionId);
            content.put("opId", VideoSettingsManager.getOpId());
            content.put("idCode", VideoSettingsManager.getIdCode());
            content.put("version", VideoSettingsManager.getVersion());
            content.put("appName", VideoSettingsManager.getAppName());
            content.put("osType", VideoSettingsManager.getOsType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (StringUtils.isEmpty(ioSessionId)) {

            LogUtil.e(TAG, "ioSessionId为空，不发送removeClient");
            return;
        }

        mSocket.emit("removeClient", content, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {

                LogUtil.e(TAG, "removeClient 返回===");
            }
        });
    }

    /**
     * Asks the server which call scene applies to this client's idCode and broadcasts the result.
     * A scene containing 0 is tested first and selects two-party mode with checkClient false; one
     * containing 1 selects three-party mode, sets checkClient true and takes ioSessionId from the
     * reply. The trigger listener and emitStreamId read checkClient to choose actions and rooms.
     */
    public void checkClient() {
        LogUtil.i(TAG, "checkClient==========");
        String idCode = VideoSettingsManager.getIdCode();
        mSocket.emit("checkClient", idCode, new Ack() {
            @SuppressLint("NewApi")
            @Override
            public void call(Object... args) {

                Object obj = args[0];
                try {
                    // wrap returns a JSONObject unchanged; an ack value that wrap does not turn
                    // into a JSONObject fails the cast and lands in the catch, so no broadcast is
                    // sent.
                    JSONObject object = (JSONObject) JSONObject.wrap(obj);
                    String scene = object.getString("scene");
                    Intent intent = new Intent();
                    if (StringUtils.isNotEmpty(scene) && scene.contains("0")) {
                        VideoSettingsManager.checkClient = false;
                        intent.setAction("com.synedex.video.two.party");
                    } else if (StringUtils.isNotEmpty(scene) && scene.contains("1")) {
                        VideoSettingsManager.checkClient = true;
                        ioSessionId = object.getString("IOSessionId");
                        intent.setAction("com.synedex.video.three.party");
                    }
                    intent.putExtra("name", "ecarVideoPlay");
                    VideoSettingsManager.getInstance().getContext().sendBroadcast(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.e(TAG, "checkClient  返回===");
            }
        });
    }

    /**
     * Disconnects but keeps mSocket, its listeners and the timer, so reConnectSocket can reuse the
     * same connection.
     */
    public void disConnectSocket() {
        if (mSocket != null) {
            mSocket.disconnect();
        }
    }

    /**
     * Fully tears down the connection: it disconnects, removes every listener connectSocket added,
     * drops the socket and cancels the shared timer, discarding pending joinClient retries. With
     * no socket it does nothing, and the timer is left as it is. connectSocket must be called
     * again afterwards.
     */
    public void closeSocket() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.off("connect", connectListener);
            mSocket.off("disconnect", disconnectListener);
            mSocket.off("error", errorListener);
            mSocket.off("connect_error", connectErrorListener);
            mSocket.off("connect_timeout", connectTimeoutListener);
            mSocket.off("reconnect", reconnectListener);
            mSocket.off("reconnect_attempt", attemptListener);
            mSocket.off("joinLive", joinLiveListener);
            mSocket.off("joinVideo", joinVideoListener);
            mSocket.off("trigger", triggerListener);
            mSocket = null;
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            LogUtil.e(TAG, "---[关闭WebSocket]: closeSocket ");
        }
    }
}
