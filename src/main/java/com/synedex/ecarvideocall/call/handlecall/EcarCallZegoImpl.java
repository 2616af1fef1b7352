/*
 * Runs one SOS rescue video call on the Zego AV kit, coordinating SDK callbacks, a shared session
 * websocket, broadcast intents and an HTTP rescue-info upload. startRescue hands over the render
 * views. startVideo then registers a broadcast receiver, loads shared settings, installs the SDK
 * callbacks, and either logs in to the channel or, for sosType 2, asks the socket to check the
 * client; it then uploads rescue info. A successful login starts publishing, and a successful
 * publish reports status over the socket, starts a 3 s heartbeat, and either plays the remote
 * stream or emits a join and waits for a play broadcast. After that, playback, three-party
 * streams, socket reconnects and hang-ups are driven by broadcasts and SDK callbacks, and failed
 * plays and publishes are retried. Call state lives largely in static VideoSettingsManager fields;
 * the hasHangOn flag, set by closeVideo or hang-up broadcasts, makes later callbacks return early
 * until finishRescue tears everything down.
 */
package com.synedex.ecarvideocall.call.handlecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.synedex.ecarvideocall.call.Bean.RegisterInfoBean;
import com.synedex.ecarvideocall.call.R;
import com.synedex.ecarvideocall.call.data.http.RequestListener;
import com.synedex.ecarvideocall.call.data.http.post.video.RescueDao;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.ui.CallUIClickListener;
import com.synedex.ecarvideocall.call.utils.EcarRescueUtils;
import com.synedex.ecarvideocall.call.utils.JsonParsingUtils;
import com.synedex.ecarvideocall.call.utils.PreferenceUtil;
import com.synedex.ecarvideocall.call.utils.TimeUtil;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;
import com.synedex.ecarvideocall.call.utils.ZegoAVKitUtil;
import com.synedex.ecarvideocall.call.websocket.SessionWebSocket;
import com.synedex.ecarvideocall.call.websocket.bean.RescueReponse;
import com.synedex.ecarvideocall.call.widgets.ViewLive;
import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.ZegoAvConfig;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.callback.ZegoLiveEventCallback;
import com.zego.zegoavkit2.entity.ZegoUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * SOS业务实现
 */
public class EcarCallZegoImpl implements EcarRescueApi {

    private String TAG = "EcarCallZegoImpl";
    // UI 事件回调
    private CallUIClickListener mCallUIClickListener;
    /**
     * Set through setOnCallListener and called directly in onPlaySucc and the hang-up broadcast
     * branches, so it must be set before the call starts; it receives call-state codes such as
     * "1000" on the first successful play and "3006" on hang-up.
     */
    private RescueListener rescueListener;
    /**
     * Taken from VideoSettingsManager in initVariables and set to null in finishRescue; the public
     * control methods check it for null, while the callback, play and publish paths assume it is
     * present.
     */
    protected ZegoAVKit mZegoAVKit;
    /**
     * Assigned "MVideo" in startPublish before every publish, including republishes.
     */
    protected String mPublishTitle;

    /**
     * Created lazily in uploadRescueInfo and reused when the upload is retried.
     */
    private RescueDao mRescueDao;
    /**
     * Read from VideoSettingsManager in startVideo before initVariables uses it; it carries the
     * video status codes, stream ids, join requests, heartbeats and reconnects.
     */
    private SessionWebSocket mSessionWebSocket;

    /**
     * Only stores the arguments; nothing starts until startRescue. sosType selects the flow: 2
     * binds remote views itself and logs in only on a later broadcast, and 3 publishes without a
     * camera. The handler passed in replaces the default videoHandler field, because field
     * initializers run before the constructor body.
     */
    public EcarCallZegoImpl(Context context, String form, int sosType, String sosReqType, Handler videoHandler) {
        this.context = context;
        this.form = form;
        this.sosType = sosType;
        this.sosReqType = sosReqType;
        this.videoHandler = videoHandler;
    }

    /**
     * Used to register and unregister the receiver and to read strings for the TTS and toast
     * messages.
     */
    private Context context;
    /**
     * Passed as the first argument of emitStreamId and emitJoinClient.
     */
    private String form = "";
    private int sosType = 0;
    /**
     * Sent unchanged with the rescue info upload.
     */
    private String sosReqType = "0";
    /**
     * Maps each of the three remote view slots to the stream id playing in it, or to the
     * "EMPTY_STREAM_ID" marker when the slot is free. Because it is insertion-ordered First,
     * Second, Third, getFreeZegoRemoteViewIndex always picks the lowest free slot. It stays null
     * until initVariables runs.
     */
    private LinkedHashMap<ZegoAVKitCommon.ZegoRemoteViewIndex, String> mMapFreeViewIndex;
    /**
     * Guards onLoginChannel so that a repeated successful login callback does not start a second
     * publish; initVariables and finishRescue reset it.
     */
    protected boolean mHaveLoginedChannel = false;
    /**
     * Created once in registerReceiver, then unregistered and cleared in finishRescue.
     */
    private StateReceiver stateReceiver;
    /**
     * Makes the listener hear "1000" only on the first successful play of a call; reset in
     * initVariables.
     */
    private boolean firstPlay = true;
    /**
     * Cleared by the first onVideoSizeChanged and reset in initVariables.
     */
    private boolean firstPlayVideo = true;
    private JSONObject registerInfoObject;
    private int lastQuality = 0;
    private int poorQualityCount = 0;
    /**
     * Starts at 1 and each qualifying onPublishStop increments it, so the greater-than-zero check
     * passes every time and a republish is scheduled 10 s after each such stop.
     */
    private int publishStopCount = 1;
    /**
     * Replaced by the list passed to startRescue. Views are handed out first-free in list order,
     * and releaseTextureViewAndRemoteViewIndex keeps the occupied ones packed at the front.
     */
    private LinkedList<ViewLive> mListViewLive = new LinkedList<ViewLive>();//LIVE 展示列表
    private List<String> mListLiveViewTag = new ArrayList<String>();//LIVE 播放列表
    private List<String> mListLiveViewTagForCallComing = new ArrayList<>();//来电直播列表
    private LinkedList<String> mListLog = new LinkedList<String>();
    private Map<String, Boolean> mMapReplayStreamID = new HashMap<String, Boolean>();
    /**
     * Passed to enableMic in startPublish, so publishing starts muted; the mic is switched on in
     * onPlaySucc and startPlayThiredStream.
     */
    private boolean mEnableMic = false;
    /**
     * Sent as the skill code with the rescue info upload.
     */
    private String skillCode = "LifeRescue";
    /**
     * Set on every successful publish and never cleared here, so onPublishStop reports "1002" only
     * once a publish has succeeded at least once.
     */
    private boolean hasPublishSucc = false;
    private boolean hasUploadRescueInfo = false;
    /**
     * Set by onPlaySucc and cleared by onPlayStop.
     */
    private boolean hasPlaySucc = false;
    private Handler rePublishHandler;
    private Handler timeDelayHandler;
    private Handler connectHandler;
    private Handler heartBeatHandler;
    /**
     * Counts play attempts of the main remote stream and is reset to 1 on each play success;
     * onPlayStop uses it to decide between replaying, falling back to audio, and closing.
     */
    private Integer replayTime = 1;
    /**
     * Limits the wrong-clock warning in onPublishStop to once per instance.
     */
    private boolean hasNoticeWrongTime = false;
    /**
     * Set when the play or third broadcast arrives and reset in initVariables.
     */
    private boolean isVideoSucc = false;//视频是否连接成功
    /**
     * Only the first connect-error broadcast starts the reconnect loop, since this flag is never
     * set back to true; isFirstSocketReConnect marks that loop as pending so the next connect
     * broadcast cancels it.
     */
    private boolean isFirstSocketConnectError = true;//首次socket断开
    private boolean isFirstSocketReConnect = false;//首次socket重连
    /**
     * Grows by 5 on each reconnect tick and is never reset here, so at most seven reconnect
     * attempts run, at counter values 5 through 35.
     */
    public int reConnectAttmptTime = 0;
    public static String thirdPartyPlayStreamID = "";


    /**
     * Entry point: the given list becomes the pool of render views, then startVideo begins the
     * call.
     */
    @Override
    public void startRescue(LinkedList<ViewLive> textureViewList) {
        mListViewLive = textureViewList;
        startVideo();
    }

    @Override
    public void finishRescue() {
        mHaveLoginedChannel = false;
        if (mZegoAVKit != null) {
            LogUtil.e(TAG, "mZegoAVKit.setZegoLiveCallback(null)");
            mZegoAVKit.logoutChannel();
            mZegoAVKit.setZegoLiveCallback(null);
            mZegoAVKit = null;
        }
        if (rePublishHandler != null) {
            rePublishHandler.removeCallbacks(rePublishRunnable);
        }
        if (timeDelayHandler != null) {
            timeDelayHandler.removeCallbacks(timeDelayRunnable);
        }
        if (heartBeatHandler != null) {
            heartBeatHandler.removeCallbacks(videoRunnable);
        }
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        closeVideo();
        clearCallState();
    }

    /**
     * 清除状态
     */
    public void clearCallState() {
        VideoSettingsManager.isPlaying = false;
    }

    public void onCallError() {

    }

    public void onCallQualityUpdate() {

    }

    /**
     * The receiver is registered first so that broadcasts caused by the login and socket traffic
     * started in initVariables are not missed. mSessionWebSocket must be read before
     * initVariables, which calls checkClient on it.
     */
    public void startVideo() {
        registerReceiver();
        VideoSettingsManager.getInstance();
        mSessionWebSocket = VideoSettingsManager.sessionWebSocket;
        initVariables();
        uploadRescueInfo();
    }

    /**
     * Resets the per-call flags, loads shared settings, fills the slot map, installs the SDK
     * callbacks and requests the login before creating the handlers.
     */
    protected void initVariables() {
        LogUtil.e(TAG, "救援initVariables=========================================");
        VideoSettingsManager.hasHangOn = false;
        VideoSettingsManager.checkClient = false;
        mHaveLoginedChannel = false;
        isVideoSucc = false;
        firstPlayVideo = true;
        firstPlay = true;
        // The saved register bean replaces the manager's bean only when one was stored, so a
        // missing entry keeps whatever bean was set earlier.
        RegisterInfoBean registerInfoBean = (RegisterInfoBean) PreferenceUtil.getInstance().getObjectFromString("com.synedex.rescue.register.info.bean");
        if (registerInfoBean != null) {
            VideoSettingsManager.setNewRegisterInfoBean(registerInfoBean);
        }
        mZegoAVKit = VideoSettingsManager.getInstance().getZegoAVKit();
        // This static id is what startPublish publishes under and what onPublishStop compares
        // stopped streams against.
        VideoSettingsManager.publishStreamId = VideoSettingsManager.getInstance().getPublishStreamId();
        //liveView 的 TAG
        mMapFreeViewIndex = new LinkedHashMap<ZegoAVKitCommon.ZegoRemoteViewIndex, String>();
        // All three slots start free; startPlay and startPlayThiredStream fill them, and
        // releaseTextureViewAndRemoteViewIndex frees them.
        mMapFreeViewIndex.put(ZegoAVKitCommon.ZegoRemoteViewIndex.First, "EMPTY_STREAM_ID");
        mMapFreeViewIndex.put(ZegoAVKitCommon.ZegoRemoteViewIndex.Second, "EMPTY_STREAM_ID");
        mMapFreeViewIndex.put(ZegoAVKitCommon.ZegoRemoteViewIndex.Third, "EMPTY_STREAM_ID");

        // Must run after mZegoAVKit is assigned and before loginChannel, so that the login result
        // reaches onLoginChannel here.
        initCallback();

        // sosType 2 does not log in here; loginChannel runs later from the com.synedex.video.third or
        // com.synedex.video.two.party broadcast.
        if (sosType == 2) {
            // 三方
            mSessionWebSocket.checkClient();
        } else {
            // The user name is the user id with an "Android-" prefix; for example, user id "42"
            // logs in as "Android-42".
            loginChannel(VideoSettingsManager.userId,
                    "Android-" + VideoSettingsManager.userId,
                    VideoSettingsManager.channelId);
        }
        // These handlers use the current thread's Looper, so the heartbeat, republish and
        // reconnect runnables run on that thread.
        timeDelayHandler = new Handler(Looper.myLooper());
        rePublishHandler = new Handler(Looper.myLooper());
        connectHandler = new Handler(Looper.myLooper());
        heartBeatHandler = new Handler(Looper.myLooper());
        LogUtil.e(TAG, "loginChannel==================");
    }

    /**
     * Builds one filter covering every action StateReceiver handles: hang-ups, playback,
     * three-party events, rescue steps, socket state and network changes. An existing receiver
     * instance is reused.
     */
    private void registerReceiver() {
        if (stateReceiver == null) {
            stateReceiver = new StateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ecat.video.HangOnEvent");
        intentFilter.addAction("com.ecat.video.ZEGOPLAYSTOP");
        intentFilter.addAction("com.ecat.video.ZEGOPUBLISHSTOP");
        intentFilter.addAction("com.synedex.video.play");
        intentFilter.addAction("com.synedex.socket.connect.error");
        intentFilter.addAction("com.ecat.video.IDOUTOFDATE");
        intentFilter.addAction("com.ecat.intercom.HangOnEvent");
        intentFilter.addAction("com.synedex.video.thirdparty.request");
        intentFilter.addAction("com.ecat.video.thirdpatrty.HangOnEvent");
        intentFilter.addAction("com.ecat.video.timeOut.HangOnEvent");
        intentFilter.addAction("com.synedex.video.rescue.step");
        intentFilter.addAction("com.ecat.video.WAITOROFFLINE");
        intentFilter.addAction("com.synedex.socket.connect.socket");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("come.ecar.phone.app.offline");
        intentFilter.addAction("com.synedex.phone.app.online");
        intentFilter.addAction("com.synedex.video.third");
        intentFilter.addAction("com.synedex.video.two.party");
        intentFilter.addAction("com.synedex.video.three.party");
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // From Android 13 the receiver is registered as not exported, so other apps cannot send it
        // these actions; before 13 a signature permission that only this app holds does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(stateReceiver, intentFilter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Asynchronous: the result arrives in onLoginChannel, which starts publishing on success.
     */
    private void loginChannel(String userId, String userName, String liveChannel) {
        ZegoUser user = new ZegoUser(userId, userName);
        mZegoAVKit.loginChannel(user, liveChannel);
        LogUtil.e(TAG, "loginChannel==================");
    }

    protected void initCallback() {

        // Most of these callbacks return early once hasHangOn is set, so a call that is closing is
        // not restarted by late SDK events.
        mZegoAVKit.setZegoLiveCallback(new ZegoLiveCallback() {
            @Override
            public void onLoginChannel(String errorChannel, int errorCode) {
                LogUtil.e(TAG, "onLoginChannel --- channel：" + errorChannel + ",retCode:" + errorCode);
                if (VideoSettingsManager.hasHangOn) {
                    return;
                }
                if (errorCode == 0) {
                    LogUtil.e(TAG, "onLoginChannel SUCC=======");
                    if (!mHaveLoginedChannel) {
                        mHaveLoginedChannel = true;
                        startPublish();
                    } else {
                        LogUtil.i(TAG, "已登录房间，不需要再次登录=======");
                    }
                } else {
                    LogUtil.e(TAG, "onLoginChannel FAILED=====");
                }
            }

            @Override
            public void onPublishSucc(String streamID, String liveChannel, HashMap<String, Object> var) {
                hasPublishSucc = true;
                LogUtil.e(TAG, "onPublishSucc --- streamID：" + streamID + ",liveChannel:" + liveChannel);
                if (VideoSettingsManager.hasHangOn) {
                    LogUtil.e(TAG, "已点击挂断按钮，终止视频流程");
                    return;
                }
                mSessionWebSocket.sendVideoStatus(VideoSettingsManager.seatName, "1003");
                // With checkClient set (three-party), the own stream id is sent and the remote
                // stream plays at once in slot First. Otherwise the client joins, and playback
                // waits for the com.synedex.video.play broadcast.
                if (VideoSettingsManager.checkClient) {
                    // 三方
                    // 服务端推出自己的流
                    mSessionWebSocket.emitStreamId(form, VideoSettingsManager.publishStreamId, 0, false);
                    startPlay(VideoSettingsManager.playStreamId, ZegoAVKitCommon.ZegoRemoteViewIndex.First);
                } else {
                    mSessionWebSocket.emitJoinClient(form, "100", 0, false, sosType);
                }
                // Starts the 3 s heartbeat loop; videoRunnable reposts itself until finishRescue
                // removes it.
                heartBeatHandler.postDelayed(videoRunnable, 3000);//视频连接和服务端之间采用消息包心跳机制
            }

            @Override
            public void onPublishStop(int stateCode, String streamID, String liveChannel) {
                long currentTime = TimeUtil.getCurMillis();
                LogUtil.e(TAG, "onPublishStop --- retCode：" + stateCode + ",streamID:" + streamID + ",liveChannel:" + liveChannel + " currentTime =" + currentTime);
                if (stateCode == 1) {
                    return;
                } else {
                    // Fixed millisecond threshold compared with the current time in milliseconds.
                    Long limit = Long.valueOf("1514534000000");
                    if (TimeUtil.getCurMillis() < limit && !hasNoticeWrongTime) {
                        hasNoticeWrongTime = true;
                        EcarRescueUtils.ttsAndToast(context, context.getString(R.string.time_incorrect), true);

                        closeVideo();
                        return;
                    }

                }
                if (VideoSettingsManager.hasHangOn) {
                    return;
                }
                if (!VideoSettingsManager.publishStreamId.equals(streamID)) {
                    return;
                }
                if (publishStopCount > 0) {
                    // 推流异常，通知服务端后重推
                    if (hasPublishSucc) {
                        mSessionWebSocket.sendVideoStatus(VideoSettingsManager.seatName, "1002");
                    }
                    LogUtil.e(TAG, "RescueLiveActivity republish");
                    publishStopCount++;
                    rePublishHandler.postDelayed(rePublishRunnable, 10000);

                }
            }

            @Override
            public void onPlaySucc(String streamID, String liveChannel) {
                if (VideoSettingsManager.hasHangOn) {
                    LogUtil.e(TAG, "已点击挂断按钮，终止视频流程");
                    return;
                }
                replayTime = 1;
                hasPlaySucc = true;
                VideoSettingsManager.isPlaying = true;
                mSessionWebSocket.sendVideoStatus(VideoSettingsManager.seatName, "1000");
                LogUtil.e(TAG, "onPlaySucc --- streamID：" + streamID + ",liveChannel:" + liveChannel);

                mZegoAVKit.enableSpeaker(true);//设置扬声器
                mZegoAVKit.enableMic(true);//开启麦克风

                if (firstPlay) {
                    firstPlay = false;
                    rescueListener.onCallState("1000");
                }
            }

            @Override
            public void onPlayStop(int stateCode, String streamID, String liveChannel) {
                if(VideoSettingsManager.hasHangOn) {
                    LogUtil.e(TAG, "已点击挂断按钮，终止视频流程");
                    return;
                }
                hasPlaySucc = false;
                LogUtil.i(TAG, "onPlayStop========retCode=" + stateCode + " streamId=" + streamID + " liveChannel=" + liveChannel);
                mSessionWebSocket.sendVideoStatus(VideoSettingsManager.seatName, "1001");
                if (StringUtils.isNotEmpty(VideoSettingsManager.playStreamId) && streamID.equals(VideoSettingsManager.playStreamId)) {
                    //播放订阅流失败时重播，第6次尝试播放语音，之后关闭通话
                    LogUtil.i(TAG, "重播车机流streamId=" + streamID);
                    releaseTextureViewAndRemoteViewIndex(VideoSettingsManager.playStreamId);
                    replayTime++;
                    if (replayTime < 6) {
                        startPlay(VideoSettingsManager.playStreamId, ZegoAVKitCommon.ZegoRemoteViewIndex.First);
                    } else if (replayTime == 6) {
                        LogUtil.e(TAG, "网络质量变差，正在尝试播放语音");
                        // liveChannel is parsed as an integer, so a non-numeric channel string
                        // throws NumberFormatException here.
                        mZegoAVKit.activateAudioPlayStream(Integer.valueOf(liveChannel), true);
                        startPlay(VideoSettingsManager.playStreamId, ZegoAVKitCommon.ZegoRemoteViewIndex.First);
                    } else {
                        LogUtil.e(TAG, "已点击挂断按钮，终止视频流程");
                        closeVideo();
                    }
                } else if (StringUtils.isNotEmpty(VideoSettingsManager.thirdPartyPlayStreamID)&&streamID.equals(VideoSettingsManager.thirdPartyPlayStreamID)) {//三方重播
                    LogUtil.i(TAG, "重播三方流streamId=" + streamID);
                    releaseTextureViewAndRemoteViewIndex(VideoSettingsManager.thirdPartyPlayStreamID);
                    startPlayThiredStream(VideoSettingsManager.thirdPartyPlayStreamID, getFreeZegoRemoteViewIndex());
                } else {
                    // Any other stream ends the call. isPlaying tells a stop after playback had
                    // begun (service-out message) from one before it (network-unusable message).
                    if (VideoSettingsManager.isPlaying) {
                        EcarRescueUtils.ttsAndToast(context, context.getString(R.string.service_out), true);
                    } else {
                        EcarRescueUtils.ttsAndToast(context, context.getString(R.string.network_unuseable), true);
                    }
                    closeVideo();
                }
            }

            @Override
            public void onVideoSizeChanged(String streamID, int width, int height) {
                if (VideoSettingsManager.hasHangOn) {
                    LogUtil.e(TAG, "已点击挂断按钮，终止视频流程");
                    return;
                }
                VideoSettingsManager.isPlaying = true;
                LogUtil.e(TAG, "onVideoSizeChanged======== streamID:" + streamID + ",width=" + width + ",height=" + height);
                if (firstPlayVideo) {
                    firstPlayVideo = false;
                }
            }

            // 推流端质量通知
            @Override
            public void onPublishQualityUpdate(String streamID, ZegoAVKitCommon.StreamQuality streamQuality) {
                // Quality reports are only logged; poorQualityCount is printed but not changed
                // here.
                LogUtil.e(TAG, "onPublishQualityUpdate======== streamID:" + streamID + ",quality=" + streamQuality.quality + ",videoFPS =" + streamQuality.videoFPS + ",videoBitrate=" + streamQuality.videoBitrate + " poorQualityCount= " + poorQualityCount + " audioBitrate="
                        + streamQuality.audioBitrate + " pktLostRate = " + streamQuality.pktLostRate + " rtt =" + streamQuality.rtt);
            }

            @Override
            public void onPlayQualityUpdate(String streamID, ZegoAVKitCommon.StreamQuality streamQuality) {
                LogUtil.e(TAG, "onPlayQualityUpdate======== streamID:" + streamID + ",quality=" + streamQuality.quality + ",videoFPS =" + streamQuality.videoFPS + ",videoBitrate=" + streamQuality.videoBitrate + " poorQualityCount= " + poorQualityCount + " audioBitrate="
                        + streamQuality.audioBitrate + " pktLostRate = " + streamQuality.pktLostRate + " rtt =" + streamQuality.rtt);
            }

            @Override
            public void onCaptureVideoSize(int i, int i1) {

            }

            @Override
            public AuxData onAuxCallback(int i) {
                return null;
            }

            @Override
            public void onMixStreamConfigUpdate(int i, String s, HashMap<String, Object> hashMap) {

            }

            @Override
            public void onTakeLocalViewSnapshot(Bitmap bitmap) {
            }


            @Override
            public void onTakeRemoteViewSnapshot(Bitmap bitmap, ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex) {

            }
        });
        // SDK live events are only logged.
        mZegoAVKit.setZegoLiveEventCallback(new ZegoLiveEventCallback() {
            @Override
            public void onLiveEvent(int i, HashMap<String, String> hashMap) {
                LogUtil.e(TAG, hashMap.toString());
            }
        });
    }

    /**
     * 获取空闲的View
     *
     * @return ZegoRemoteViewIndex
     */
    protected ZegoAVKitCommon.ZegoRemoteViewIndex getFreeZegoRemoteViewIndex() {
        ZegoAVKitCommon.ZegoRemoteViewIndex tZegoRemoteViewIndex = null;
        Iterator<ZegoAVKitCommon.ZegoRemoteViewIndex> it = mMapFreeViewIndex.keySet().iterator();
        while (it.hasNext()) {
            ZegoAVKitCommon.ZegoRemoteViewIndex key = it.next();
            String value = mMapFreeViewIndex.get(key);
            if ("EMPTY_STREAM_ID".equals(value)) {
                tZegoRemoteViewIndex = key;
                break;
            }
        }
        return tZegoRemoteViewIndex;
    }

    /**
     * 播放视频流
     *
     * @param streamID 流ID
     */
    protected void startPlay(String streamID, ZegoAVKitCommon.ZegoRemoteViewIndex iIndex) {
        LogUtil.e(TAG, "startPlay===========streamID=" + streamID);
        if (isStreamExisted(streamID)) {
            return;
        }
        if (null == iIndex) {
            return;
        }

        // getFreeViewLive also makes the chosen view visible, even on the path that does not bind
        // it to the slot.
        final ViewLive viewLive = getFreeViewLive();
        if (null == viewLive) {
            return;
        }
        if (sosType == 2) {
            mMapFreeViewIndex.put(iIndex, streamID);
            viewLive.setLiveTag(iIndex.code, streamID);
            mZegoAVKit.setFrontCam(true);
            mZegoAVKit.setAppOrientation(Surface.ROTATION_0);
            //注：本例所使用的直播组件和纹理渲染的 view
            mZegoAVKit.setRemoteViewMode(iIndex, ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
            mZegoAVKit.setRemoteView(iIndex, viewLive.getTextureView());
            mZegoAVKit.startPlayStream(streamID, iIndex);

        } else {
            mZegoAVKit.startPlayStream(streamID, iIndex);
        }
    }

    /**
     * 获取空闲的liveView
     *
     * @return 空闲的liveView，没有则为null
     */
    protected ViewLive getFreeViewLive() {
        int viewNum = mListViewLive.size();
        ViewLive viewLive;
        for (int i = 0; i < viewNum; i++) {
            viewLive = mListViewLive.get(i);
            if (viewLive.isFree()) {
                viewLive.setVisibility(View.VISIBLE);
                return viewLive;
            }
        }
        return null;
    }

    /**
     * 根据streamID 判断流是否已在播放列表中
     *
     * @param streamID 流ID
     * @return true:在列表中 false 不在
     */
    protected boolean isStreamExisted(String streamID) {
        try {
            for (String mStreamID : mMapFreeViewIndex.values()) {
                if (mStreamID.equals(streamID)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // 出现错误即默认为流不存在
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * 释放列表中的渲染view
     *
     * @param streamID 流ID
     */
    protected void releaseTextureViewAndRemoteViewIndex(String streamID) {
        final int viewNum = mListViewLive.size();
        ViewLive release = null;//被挤出列表的ViewLive
        ViewLive viewLive = null;
        int tag = -1;
        view:
        for (int i = 0; i < viewNum; i++) {
            release = mListViewLive.get(i);
            //判断 LIVEVIEW 列表中播放的流ID相同
            if (!release.getStreamID().equals(streamID)) {
                continue view;
            }
            // 后面占用中的view依次前移
            int m;
            for (m = i; m < viewNum - 1; m++) {
                viewLive = mListViewLive.get(m + 1);
                if (viewLive.isFree()) {
                    break;
                }
                tag = viewLive.getStreamOrdinal();
                switch (tag) {
                    case 0:
                    case 1:
                    case 2:
                        if (null != mZegoAVKit) {
                            mZegoAVKit.setRemoteView(ZegoAVKitUtil.getZegoRemoteViewIndexByOrdinal(tag), release.getTextureView());
                        }
                        break;
                    case 100:
                        if (null != mZegoAVKit) {
                            mZegoAVKit.setLocalView(release.getTextureView());
                        }
                        break;
                    default:
                        break;
                }
                release.setLiveTag(viewLive.getLiveTag());
                release.setLiveQuality(viewLive.getLiveQuality());
                release = viewLive;
            }
            // m ends at the last occupied position in the run, whose content has already been
            // copied forward, so that view is the one freed.
            mListViewLive.get(m).setFree();//前移后最后一个占用的view置为空闲
            break;
        }
        // The slot holding streamID is reset to the free marker even if no view matched it.
        if (null != mMapFreeViewIndex) {
            Iterator<ZegoAVKitCommon.ZegoRemoteViewIndex> it = mMapFreeViewIndex.keySet().iterator();
            while (it.hasNext()) {
                ZegoAVKitCommon.ZegoRemoteViewIndex key = it.next();
                String value = mMapFreeViewIndex.get(key);
                if (value.equals(streamID)) {
                    mMapFreeViewIndex.put(key, "EMPTY_STREAM_ID");
                    break;
                }
            }
        }
    }

    /**
     * Stops the given stream but always unbinds slot First, whichever slot the stream used;
     * stopAllStreamAndLogout passes the main stream, which startPlay places in First.
     */
    public void stopPlay(final String stream_id) {
        if (mZegoAVKit != null) {
            mZegoAVKit.stopPlayStream(stream_id);
            mZegoAVKit.setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex.First, null);
        }
    }

    /**
     * Finds the slot holding stream_id, then stops and unbinds only that slot; a stream that is
     * not in the map is left untouched.
     */
    protected void stopVideoPlay(final String stream_id) {
        Iterator<ZegoAVKitCommon.ZegoRemoteViewIndex> it = mMapFreeViewIndex.keySet().iterator();
        while (it.hasNext()) {
            ZegoAVKitCommon.ZegoRemoteViewIndex key = it.next();
            String value = mMapFreeViewIndex.get(key);
            if (value.equals(stream_id)) {
                mZegoAVKit.stopPlayStream(stream_id);
                mZegoAVKit.setRemoteView(key, null);
                break;
            }
        }
    }

    /**
     * 播放第三方视频
     * 播放视频流，用于第三方
     *
     * @param streamID 流ID
     */
    protected void startPlayThiredStream(String streamID, ZegoAVKitCommon.ZegoRemoteViewIndex iIndex) {
        LogUtil.e(TAG, "startPlayThird===========streamID" + streamID);
        if (isStreamExisted(streamID)) {
            return;
        }
        if (null == iIndex) {
            return;
        }
        final ViewLive viewLive = getFreeViewLive();
        if (null == viewLive) {
            return;
        }
        mMapFreeViewIndex.put(iIndex, streamID);
        viewLive.setLiveTag(iIndex.code, streamID);
        //注：本例所使用的直播组件和纹理渲染的 view
        mZegoAVKit.setRemoteViewMode(iIndex, ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
        mZegoAVKit.setRemoteView(iIndex, viewLive.getTextureView());
        mZegoAVKit.enableMic(true);
        mZegoAVKit.enableSpeaker(true);
        mZegoAVKit.startPlayStream(streamID, iIndex);
    }

    public void stopPlayThirdStream() {

    }

    /**
     * Runs on the first login success and again from rePublishRunnable after a publish stop.
     * sosType 3 turns the camera off for audio-only publishing. sosType 2 claims a free render
     * view as the local preview and returns without publishing if none is free. Other types
     * publish with the camera settings untouched.
     */
    protected void startPublish() {
        if (sosType == 3) {
            //没有本地画面的流程，不连接摄像头
            mZegoAVKit.setFrontCam(false);
            mZegoAVKit.enableCamera(false);
        } else if (sosType == 2) {
            final ViewLive viewLive = getFreeViewLive();
            if (null == viewLive) {
                return;
            }
            // Ordinal 100 is the tag that releaseTextureViewAndRemoteViewIndex treats as the local
            // preview when it shifts views.
            viewLive.setLiveTag(100, VideoSettingsManager.publishStreamId);
            //注：本例所使用的直播组件和纹理渲染的 view
            mZegoAVKit.setLocalView(viewLive.getTextureView());
            mZegoAVKit.setLocalViewMode(ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill);
            mZegoAVKit.startPreview();
            mZegoAVKit.setFrontCam(true);
            mZegoAVKit.enableCamera(true);//开启本地预览
        }

        LogUtil.i(TAG, "startPublish============");
        mPublishTitle = "MVideo";
        LogUtil.i(TAG, "startPublish============publishStreamId=" + VideoSettingsManager.publishStreamId);
        ZegoAVKit.setAudioDeviceMode(2);
        ZegoAvConfig zegoAvConfig = VideoSettingsManager.getInstance().getZegoAvConfig();
        VideoSettingsManager.getInstance().setZegoConfig(zegoAvConfig);
        mZegoAVKit.setAppOrientation(Surface.ROTATION_0);
        mZegoAVKit.enableTorch(false);
        mZegoAVKit.enableMic(mEnableMic);//禁止麦克风
        // Asynchronous: onPublishSucc or onPublishStop reports the outcome.
        mZegoAVKit.startPublish(mPublishTitle, VideoSettingsManager.publishStreamId);
    }

    /**
     * Null-guarded; stops the preview and the publish, then clears the local view.
     */
    protected void stopPublish() {
        if (mZegoAVKit != null) {
            LogUtil.e(TAG, "mZegoAVKit.");
            mZegoAVKit.stopPreview();
            mZegoAVKit.stopPublish();
            mZegoAVKit.setLocalView(null);
        }
    }

    protected void stopAllStreamAndLogout() {
        // Clearing isDial also makes reconnectRunnable stop at its next tick. The channel itself
        // is left in finishRescue through logoutChannel.
        VideoSettingsManager.isDial = false;
        stopPlay(VideoSettingsManager.playStreamId);
        stopPublish();
    }

    /**
     * Runs its body at most once per call: hasHangOn is set on entry, which also makes the SDK
     * callbacks return early from then on. It removes the client over the socket, stops the main
     * stream and the publish, and frees the main stream's view, printing any exception so teardown
     * continues. Hang-up broadcasts set hasHangOn before calling finishRescue, so on those paths
     * this body is skipped.
     */
    public void closeVideo() {
        LogUtil.e(TAG, "---[closeVideo]: start ");
        if (VideoSettingsManager.hasHangOn) {
            return;
        }
        VideoSettingsManager.hasHangOn = true;
        if (isVideoSucc)
        {
            try {
                mSessionWebSocket.removeClient();
                stopAllStreamAndLogout();
                releaseTextureViewAndRemoteViewIndex(VideoSettingsManager.playStreamId);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            try {
                mSessionWebSocket.removeClient();
                stopAllStreamAndLogout();
                releaseTextureViewAndRemoteViewIndex(VideoSettingsManager.playStreamId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        LogUtil.e(TAG, "---[closeVideo]: end ");
    }

    /**
     * These control methods forward to the kit and do nothing once finishRescue has cleared it.
     */
    @Override
    public void enableMic(boolean enable) {
        if (mZegoAVKit != null) {
            mZegoAVKit.enableMic(enable);
        }
    }

    @Override
    public void setFrontCam(boolean frontCam) {
        if (mZegoAVKit != null) {
            mZegoAVKit.setFrontCam(frontCam);
        }
    }

    @Override
    public void enableCamera(boolean enable) {
        if (mZegoAVKit != null) {
            mZegoAVKit.enableCamera(enable);
        }
    }

    @Override
    public void enableSpeaker(boolean enable) {
        if (mZegoAVKit != null) {
            mZegoAVKit.enableSpeaker(enable);
        }
    }

    @Override
    public void setBuiltInSpeaker(boolean enable) {
        if (mZegoAVKit != null) {
            mZegoAVKit.setBuiltInSpeakerOn(enable);
        }
    }

    @Override
    public void enableTorch(boolean enable) {
        if (mZegoAVKit != null) {
            mZegoAVKit.enableTorch(enable);
        }
    }

    @Override
    public void setOnCallListener(RescueListener listener) {
        rescueListener = listener;
    }

    //=========================HTTP接口=============================
    private boolean isSecondReq = false;//是否二次请求救援信息接口
    private String latitude = "";
    private String longitude = "";
    /**
     * Posts the rescue details and retries once on failure: the first onFailer sets isSecondReq
     * and calls this method again, while a second failure clears the flag without retrying;
     * success also clears it. Terminal ids come from the saved register bean, and nothing is sent
     * if the bean is null. An exception while reading the bean leaves the fields not yet read as
     * empty strings, but the request is still sent.
     */
    private void uploadRescueInfo() {
        String userID = "",
                iccid = "",
                imei = "",
                terminalID = "",
                platformsTerminalId = "";

        if (mRescueDao == null) {
            mRescueDao = new RescueDao();
        }
        mRescueDao.setRequestListener(new RequestListener() {
            @Override
            public void onSuccess(Object result) {
                isSecondReq = false;
                String str = result.toString();
                if(!TextUtils.isEmpty(str)){
                    LogUtil.e(TAG,"上传救援信息："+ str);
                    RescueReponse rescueReponse = JsonParsingUtils.jsonToObjectForFastJson(str, RescueReponse.class);
                }
            }

            @Override
            public void onFailer(String errorCode, String msg) {
                LogUtil.e(TAG,"上传救援信息错误码："+ errorCode + ",错误信息：" + msg);

                if(!isSecondReq){
                    isSecondReq = true;
                    uploadRescueInfo();
                } else {
                    isSecondReq = false;
                }

            }
        },null);
        VideoSettingsManager.getInstance();
        RegisterInfoBean mNewRegisterInfoBean = VideoSettingsManager.getNewRegisterInfoBean();
        try {
            if (mNewRegisterInfoBean == null) {
                LogUtil.e(TAG, "NewRegisterInfoBean为空");
                return;
            }
            userID = mNewRegisterInfoBean.getTerminal().getCid() + "";
            iccid = mNewRegisterInfoBean.getTerminal().getIccid();
            imei = mNewRegisterInfoBean.getTerminal().getImei();
            terminalID = mNewRegisterInfoBean.getTerminal().getTerminalId();
            platformsTerminalId = mNewRegisterInfoBean.getTerminal().getPlatformsTerminalId() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.e(TAG, "location  非空  ！！！！！！");
        // Coordinates are copied from the manager each time the upload is sent.
        latitude = VideoSettingsManager.lat;
        longitude = VideoSettingsManager.lng;

        if (StringUtils.isEmpty(iccid)) {
            LogUtil.i(TAG, "没有取到iccid");
        }
        String rescueSessionId = VideoSettingsManager.rescueSessionId;
        LogUtil.e(TAG, "上传救援信息  sosType=" + sosType + " collisionBean=" + "------------callno == " + rescueSessionId);
         mRescueDao.getRequestInfoByPost("", "20ddd", userID, iccid, imei, terminalID, latitude, longitude, sosType,
                 "", sosReqType, platformsTerminalId, skillCode, rescueSessionId, 20);
    }

    /**
     * Dispatches on the intent action, mostly with contains. The first if-else chain handles call,
     * socket and three-party events. A second, independent chain handles three-party hang-up,
     * timeout, offline and rescue-step events, and separate checks handle network changes, so one
     * intent can match a branch in each part.
     */
    class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("name");
            String action = intent.getAction();
            Message message = new Message();
            // Sets hasHangOn first, so the closeVideo inside finishRescue is skipped and late
            // callbacks stop. It then frees the main view, reports "3006" and tears down;
            // exceptions are printed and ignored.
            if (StringUtils.isNotEmpty(action) && action.contains("com.ecat.video.HangOnEvent")) {
                VideoSettingsManager.hasHangOn = true;
                LogUtil.i(TAG, "接收到挂断广播===========");
                try {
                    releaseTextureViewAndRemoteViewIndex(VideoSettingsManager.playStreamId);
                    //挂断回调
                    rescueListener.onCallState("3006");
                    finishRescue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.synedex.video.play")) {
                LogUtil.i(TAG, "接收到视频播放广播===========" + VideoSettingsManager.playStreamId);
                isVideoSucc = true;//视频连接成功
                startPlay(VideoSettingsManager.playStreamId, ZegoAVKitCommon.ZegoRemoteViewIndex.First); //播放视频;
            } else if (StringUtils.isNotEmpty(action) && action.equals("com.synedex.video.third")) {
                LogUtil.i(TAG, "接收到三方广播===========" + VideoSettingsManager.playStreamId);
                isVideoSucc = true;//视频连接成功
                //开始三方连接
                if (VideoSettingsManager.checkClient){
                    loginChannel(VideoSettingsManager.userId,
                            "Android-" + VideoSettingsManager.userId,
                            VideoSettingsManager.three_channelId);
                }
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.synedex.video.two.party")) {
                LogUtil.i(TAG, "接收到三方广播===========" + VideoSettingsManager.playStreamId);
                // Logs in to the ordinary channel; this is one of the deferred logins for sosType
                // 2.
                loginChannel(VideoSettingsManager.userId,
                        "Android-" + VideoSettingsManager.userId,
                        VideoSettingsManager.channelId);
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.synedex.video.three.party")){
                LogUtil.i(TAG, "接收到三方广播===========" + VideoSettingsManager.playStreamId);
                // Emits a join without logging in or starting playback.
                mSessionWebSocket.emitJoinClient(form, "100", 0, false, sosType);
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.synedex.socket.connect.error")) {
                LogUtil.i(TAG, "接收到SOCKET连接失败广播===========");
                // Only the first error broadcast per instance disconnects and starts the 5 s
                // reconnect loop.
                if (isFirstSocketConnectError) {
                    mSessionWebSocket.disConnectSocket();
                    isFirstSocketConnectError = false;
                    isFirstSocketReConnect = true;
                    connectHandler.postDelayed(reconnectRunnable, 5000);
                }
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.synedex.socket.connect.socket")) {
                LogUtil.i(TAG, "接收到SOCKET连上广播===========");
                // Cancels the reconnect loop if one is pending; later connect broadcasts do
                // nothing.
                if (isFirstSocketReConnect) {
                    isFirstSocketReConnect = false;
                    if (connectHandler != null) {
                        connectHandler.removeCallbacks(reconnectRunnable);
                    }
                }
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.ecat.intercom.HangOnEvent")) {
                // Only logged; no teardown happens for this action.
                LogUtil.i(TAG, "接收到挂断广播===========");
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.ecat.video.ZEGOPLAYSTOP")) {
                // Same teardown as the hang-up broadcast, including setting hasHangOn before
                // finishRescue.
                LogUtil.i(TAG, "接收到挂断广播===========ZEGO_PLAY_STOP");
                VideoSettingsManager.hasHangOn = true;
                LogUtil.i(TAG, "接收到挂断广播===========");
                try {
                    releaseTextureViewAndRemoteViewIndex(VideoSettingsManager.playStreamId);
                    //挂断回调
                    rescueListener.onCallState("3006");
                    finishRescue();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.ecat.video.ZEGOPUBLISHSTOP")) {
                LogUtil.i(TAG, "接收到挂断广播===========ZEGO_PUBLISH_STOP");
                // Same teardown as the hang-up broadcast.
                VideoSettingsManager.hasHangOn = true;
                try {
                    releaseTextureViewAndRemoteViewIndex(VideoSettingsManager.playStreamId);
                    //挂断回调
                    rescueListener.onCallState("3006");
                    finishRescue();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.synedex.video.thirdparty.request")){
                // Plays the third-party stream in the lowest free slot; if all slots are busy the
                // slot is null and the request is dropped.
                startPlayThiredStream(VideoSettingsManager.thirdPartyPlayStreamID,getFreeZegoRemoteViewIndex()); //播放三方视频;
            }

            // Evaluated for every intent, whatever matched in the first chain. A three-party
            // hang-up stops and unbinds that stream's slot, then frees its view and slot.
            if (StringUtils.isNotEmpty(action) && action.contains("com.ecat.video.thirdpatrty.HangOnEvent")) {
                //三方挂断
                LogUtil.i(TAG, "接收到三方挂断广播===========");
                stopVideoPlay(VideoSettingsManager.thirdPartyPlayStreamID);
                releaseTextureViewAndRemoteViewIndex(VideoSettingsManager.thirdPartyPlayStreamID);
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.ecat.video.timeOut.HangOnEvent")) {
                // Timeout and offline actions are only logged.
                LogUtil.i(TAG, "接收到挂断广播===========");
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.ecat.video.WAITOROFFLINE")) {
                LogUtil.i(TAG, "接收到挂断广播===========");
            } else if (StringUtils.isNotEmpty(action) && action.contains("com.synedex.video.rescue.step")) {
                // The rescueStep extra is expected to be JSON with typeText and content strings,
                // which are forwarded as message 2008 to videoHandler. A missing extra or field
                // makes the JSON parsing throw, and the step is dropped.
                String rescueStepState = intent.getStringExtra("rescueStep");
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(rescueStepState);
                    Bundle bundle = new Bundle();
                    bundle.putString("typeText", jsonObject.getString("typeText"));
                    bundle.putString("content", jsonObject.getString("content"));
                    message.what = 2008;
                    message.setData(bundle);
                    videoHandler.sendMessage(message);
                } catch (Exception e){
                    // 解析失败时忽略
                }

            }if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                //WIFI开关
                //1、WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_DISABLING
                //2、WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLING
                int wifiState = intent.getIntExtra("wifi_state", 0);
                Log.e("TAG", "wifiState:" + wifiState);
            }
            if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                // Network-state changes are only logged as connected or not.
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    //获取联网状态的NetworkInfo对象
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    //获取的State对象则代表着连接成功与否等状态
                    NetworkInfo.State state = networkInfo.getState();
                    //判断网络是否已经连接
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    Log.e("TAG", "isConnected:" + isConnected);
                }
            }
            // Logs connections by type for Wi-Fi and mobile only, while a disconnect is logged for
            // any type, with an empty label for types other than those two.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager
                        .EXTRA_NETWORK_INFO);

                if (null != networkInfo) {
                    if (NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()) {
                        if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                            Log.i("TAG", getConnectionType(networkInfo.getType()) + "连上");
                        }
                    } else {
                        LogUtil.i("TAG", getConnectionType(networkInfo.getType()) + "断开");
                    }
                }
            }
        }
    }
    /**
     * Heartbeat: emits "1" over the socket every 3 s and reposts itself; only removeCallbacks in
     * finishRescue stops the loop.
     */
    Runnable videoRunnable = new Runnable() {
        @Override
        public void run() {
            mSessionWebSocket.emitHeartBeat("1");
            heartBeatHandler.postDelayed(videoRunnable,3000);
        }
    };

    /**
     * Maps mobile and Wi-Fi connection types to display labels and returns an empty string for any
     * other type.
     */
    private String getConnectionType(int type) {
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "3G网络数据";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }

    /**
     * Trace: the first run comes 5 s after the first socket error and raises the counter to 5,
     * then each run reconnects and reposts while the counter stays below 40. Runs at 5 through 35
     * reconnect; the run that reaches 40 stops. Any run after isDial was cleared stops without
     * counting.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            //退出视频后不重连
            if (!VideoSettingsManager.isDial){
                LogUtil.e(TAG,"已经退出视频界面，不重连");
                return;
            }
            reConnectAttmptTime = reConnectAttmptTime + 5;
            LogUtil.e(TAG, "reConnectAttempTime=" + reConnectAttmptTime);
            if (reConnectAttmptTime != 40 && reConnectAttmptTime < 40) {
                mSessionWebSocket.reConnectSocket();
                connectHandler.postDelayed(reconnectRunnable, 5000);
            }
        }
    };
    Runnable timeDelayRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Posted by onPublishStop 10 s after a stop, runs startPublish again, and is cancelled in
     * finishRescue.
     */
    Runnable rePublishRunnable = new Runnable() {
        @Override
        public void run() {
            startPublish();
        }
    };
    /**
     * Default handler bound to the Looper of the thread constructing this object, so construction
     * needs a thread with a Looper. The constructor then overwrites it with the caller's handler,
     * which is where the 2008 rescue-step messages go.
     */
    Handler videoHandler = new Handler(){
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 2008:
                    break;
            }
        }
    };

}
