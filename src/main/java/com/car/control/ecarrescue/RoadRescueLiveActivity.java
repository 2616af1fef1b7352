/*
 * Runs a rescue call screen. It reads the SOS type and request type from the intent, binds the
 * call controls, gets a call manager from MachineCallFactory and starts the call once
 * configuration is ready, while a wait prompt and then queue music play. A countdown hangs up with
 * a busy notice when nobody answers in time. When the call manager reports an answer, or
 * mainHandler gets message 5, the countdown stops and the same countdownSeconds field counts talk
 * time, shown as HH:MM:SS. mainHandler is registered with the application for the activity's
 * lifetime and also ends the call on a network-loss message. onDestroy clears posted tasks,
 * records the hang-up time used to space out the next dial, and destroys the call manager.
 */
package com.car.control.ecarrescue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.car.control.R;
import com.synedex.ecarvideocall.call.audio.AudioPlayerListner;
import com.synedex.ecarvideocall.call.audio.EcarAudioPlayer;
import com.synedex.ecarvideocall.call.constants.Constants;
import com.synedex.ecarvideocall.call.data.http.RequestListener;
import com.synedex.ecarvideocall.call.data.http.post.video.RescueDao;
import com.synedex.ecarvideocall.call.handlecall.EcarRescueApi;
import com.synedex.ecarvideocall.call.handlecall.MachineCallFactory;
import com.synedex.ecarvideocall.call.handlecall.RescueListener;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.utils.EcarRescueUtils;
import com.synedex.ecarvideocall.call.utils.JsonParsingUtils;
import com.synedex.ecarvideocall.call.utils.PreferenceUtil;
import com.synedex.ecarvideocall.call.utils.SystemTools;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;
import com.synedex.ecarvideocall.call.websocket.SessionWebSocket;
import com.synedex.ecarvideocall.call.websocket.bean.RescueReponse;
import com.synedex.ecarvideocall.call.widgets.ViewLive;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

/**
 * 道路救援
 *
 * 拨打电话，等待超时后挂断，并提示服务繁忙。
 */

public class RoadRescueLiveActivity extends BaseVideoActivity {

    // RoadRescue
    public static int callSosType = 2;
    /**
     * Static request type, read from the intent in both onCreate and readIntentParams. The static
     * callSosType above is set only by readIntentParams, with default 0 there, and is what goes to
     * the call manager, while the instance field sosType (default 2) drives the layout.
     */
    public static String callSosReqType = "0";

    private TextView timeLabel;
    MediaPlayer mediaPlayer;

    /**
     * 车辆的坐标
     */
    private String latitude = "22.543471";
    private String longitude = "113.941133";

    private String logTag = "RoadRescueLiveActivity";

    // 视频控件
    private ViewLive bigView;
    private ViewLive smallView1;
    /**
     * Holds the video views in the order they are bound: the big view first, then each small view
     * present in the layout. The whole list is handed to startRescue.
     */
    private LinkedList<ViewLive> liveViews = new LinkedList<>();
    /**
     * Rebuilt by initStreamMap, with each of the three remote view slots mapped to a placeholder
     * id.
     */
    private LinkedHashMap<ZegoAVKitCommon.ZegoRemoteViewIndex, String> streamStatusMap;

    private List<String> streamIdList = new ArrayList<>();
    private List<String> streamNameList = new ArrayList<>();

    protected ZegoAVKit zegoAVKit;

    private LinkedList<String> queuedStreamIds = new LinkedList<>();
    private Map<String, Boolean> remoteStreamIds = new HashMap<>();
    /**
     * 断网
     */
    private boolean hasHangon = false;
    private boolean isInitial = true;
    private boolean mCameraPermission = true;
    private boolean mMicrophonePermission = true;
    private boolean videoHaveStarted = false;
    private int loginCount = 0;
    private int reloginCount = 0;
    protected boolean mOrderError = false;
    private boolean mIsPublishStream = false;
    private int retryTimes = 1;

    //关闭按钮
    private ImageButton waitCloseButton;

    private TextView waitCloseLabel;
    //静音
    private ImageButton silentButton;
    private TextView silentLabel;
    //切换前后摄像头
    private ImageButton toggleCameraButton;
    private PercentLinearLayout toggleCameraLayout;
    //免提
    private ImageButton handsFreeButton;
    private TextView handsFreeLabel;
    private PercentLinearLayout handsFreeLayout;
    private PercentLinearLayout silentLayout;
    private PercentRelativeLayout videoBackgroundLayout;
    private ImageView audioPhotoView;
    //计时器
    private int countdownSeconds = 90;
    private Handler cleanupHandler;
    private Handler countdownHandler;

    private int hourValue = 0;
    private int minuteValue = 0;
    private int secondValue = 0;
    private String hourText = "";
    private String minuteText = "";
    private String secondText = "";
    private Activity activity;
    /**
     * Created on first use in sendRescueRequest and reused by its retry.
     */
    private RescueDao rescueDao;
    private ZegoAVKitCommon.ZegoCameraCaptureRotation captureRotation = ZegoAVKitCommon.ZegoCameraCaptureRotation.Rotate_0;
    private int sosType = 2;
    private String sosTypeName = "LifeRescue";

    /**
     * Set when the wait times out or the network drops; onPause and onDestroy read it to set
     * VideoSettingsManager.isError.
     */
    private boolean isCarSleep = false;
    private boolean isUserClickWaitClose = false;
    private boolean isFirstOnResume = false;

    private boolean isStopDial = false;
    private boolean isStopPlay = false;

    /**
     * Dial-audio phase: 1 while the wait prompt plays, 2 while the queue music plays, 3 once
     * stopped. setupAudioPlayer starts nothing in phase 3.
     */
    private int state = 1;
    /**
     * Set after the first release in stopPlayAudio so that audioplayer is not released twice.
     */
    private boolean isReleasePlayer = false;
    private boolean pendingPlay = false;
    public String callForm = "videoLifeRescue";

    private boolean micMuted = false;
    private boolean speakerOn = false;
    private boolean frontCamera = true;
    private EcarAudioPlayer audioplayer;

    /**
     * Set in initCallManager. The button listeners and countdownTask call it, so they depend on
     * startRescueFlow having got past readIntentParams.
     */
    private EcarRescueApi rescueApi;

    /**
     * Order matters: bindViews creates countdownHandler and the widgets, so it must run before
     * applyLayoutForSosType and before the countdown is posted. startRescueFlow runs last because
     * the call listener touches those widgets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.e(logTag, "进入道路救援");
        VideoSettingsManager.isDial = true; //正在拨打电话
        VideoSettingsManager.isError = false;

        // Registered before the recreation check, so onDestroy, which unregisters it, always has a
        // matching registration even when the activity finishes at once.
        getCarControlApplication().registerHandler(mainHandler);

        // 被系统重建时直接退出
        if (savedInstanceState != null) {
            // A non-null bundle means the system recreated the activity; it finishes here instead
            // of dialing a second time.
            finish();
            return;
        }

        Random db = new Random();

        setContentView(R.layout.frament_rescue_live_new);

        //防止休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        zegoAVKit = VideoSettingsManager.getInstance().getZegoAVKit();
        //读取参数
        Intent intent = getIntent();
        if (intent != null) {
            // sosType defaults to 2 when the extra is absent. Type 3 selects the layout that hides
            // the mute and camera-toggle groups.
            sosType = intent.getIntExtra("ECARCALL_SOS_TYPE", 2);
            callSosReqType = intent.getStringExtra("ECARCALL_SOS_REQTYPE");
        }
        LogUtil.e(logTag, "救援  form=" + callForm + " requestType= " + sosType + " sosReqType= " + callSosReqType);
        //关联界面
        bindViews(savedInstanceState);
        applyLayoutForSosType();
        //开始计时
        countdownHandler.postDelayed(countdownTask, 1000);
        // Passing 0 removes any background drawable from the video area.
        videoBackgroundLayout.setBackgroundResource(0);

        //初始化并拨打电话
        startRescueFlow();

    }

    //读取入参
    private boolean readIntentParams() {
        // Returns false only when there is no intent. A missing extra still overwrites its field:
        // callForm and callSosReqType become null and callSosType becomes 0.
        Intent intent = getIntent();
        if (intent == null) {
            EcarRescueUtils.ttsAndToast(this, "未指定服务类型", true);
            return false;
        }
        callForm = intent.getStringExtra("ECARCALL_FORM");
        callSosType = intent.getIntExtra("ECARCALL_SOS_TYPE", 0);
        callSosReqType = intent.getStringExtra("ECARCALL_SOS_REQTYPE");
        return true;
    }

    //救援流程
    private void startRescueFlow() {
        //read param
        if (!readIntentParams()) {
            // No call manager was set up yet, so this path only destroys any existing manager and
            // finishes.
            exitWithoutInit();
            return;
        }

        //init & setListener
        initCallManager();
        // 播放拨号音频
        setupAudioPlayer();

        // Stored as a static value in VideoSettingsManager before either the config request or the
        // call start.
        VideoSettingsManager.rescueSessionId = Constants.getCallNo(VideoSettingsManager.getNewRegisterInfoBean());
        // configRequired and requestWebSocketConfig come from BaseVideoActivity; when no config is
        // needed, onConfigReady is called directly.
        if (configRequired) {
            requestWebSocketConfig();
        } else {
            onConfigReady();
        }

    }

    /**
     * 初始化失败的退出逻辑
     */
    private void exitWithoutInit() {
        LogUtil.i(logTag,"--------------<uninitEcarCallParam");
        MachineCallFactory.destroyCallManager();
        finish();
    }


    private void setupAudioPlayer() {
        MediaPlayer mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        audioplayer = new EcarAudioPlayer(getApplicationContext(), true);
        // The completion callback chains playback. When the wait prompt ends, state moves from 1
        // to 2 and the queue music starts; when the queue music ends, state goes back to 1 and no
        // further clip starts. In state 3 a completion does nothing.
        audioplayer.setAudioPlayerListner(new AudioPlayerListner() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (state == 1) {
                    state = 2;
                    playAudio("queuenusic.mp3");
                } else if (state == 2) {
                    resetPlayerState();
                }
            }

            @Override
            public void onError(MediaPlayer player, int what, int extra) {
            }
        });

        LogUtil.e(logTag, "播拨号音频");
        // 已停播则不再播放
        if (3 == state) {
            LogUtil.e(logTag, "Don't playAudio because has stopped*******************!!!!");
            return;
        }

        // Starts the chain with the wait prompt from the app's assets; its completion triggers the
        // queue music.
        playAudio("waitforservice.wav");

    }

    /**
     * 停止拨号音
     */
    public void stopPlayAudio() {
        LogUtil.e(logTag, "停止播放拨号音");
        // State is set to 3 before the release check, so a later completion callback or
        // setupAudioPlayer call finds playback stopped.
        state = 3;
        // Repeat calls, from the answer callback and from onPause, return here after the first
        // release.
        if (isReleasePlayer) {
            return;
        }
        if (null != audioplayer) {    //判断是否存在，存在则释放
            LogUtil.e(logTag, "RescueLie执行关闭音频");
            audioplayer.release();
            isReleasePlayer = true;
        }
    }


    private void playAudio(String name) {
        try {
            LogUtil.e(logTag, "RescueLiveActivity setPlaySrc");
            // openFd throws when the asset is missing or stored compressed. Any failure to open or
            // set the source is logged, and that clip is not played.
            AssetFileDescriptor mFileDescriptor = getAssets().openFd(name);
            audioplayer.setPlayerSrc(mFileDescriptor);
        } catch (Exception mE) {
            LogUtil.e(logTag, "RescueLiveActivity setPlaySrc error" + mE.toString());
            mE.printStackTrace();
        }
    }

    /**
     * 初始化通话管理类并监听通话状态
     */
    private void initCallManager() {
        // emptyHandler is given to the manager as its handler. It ignores every message, so
        // anything the manager posts there has no effect.
        rescueApi = MachineCallFactory.getCallManagerInstance(this, callForm, callSosType, callSosReqType, emptyHandler);
        rescueApi.setOnCallListener(new RescueListener() {
            @Override
            public void onCallState(String callState) {
                switch (callState) {
                    // "1000" marks the call as answered: the controls for the SOS type appear, the
                    // dial audio stops, the wait countdown is cancelled and countdownSeconds
                    // restarts from 0 as the talk-time counter.
                    case "1000":
                        if (sosType == 3) {
                            silentLayout.setVisibility(View.VISIBLE);
                            handsFreeLayout.setVisibility(View.VISIBLE);
                        } else if (sosType == 2) {
                            silentLayout.setVisibility(View.VISIBLE);
                        }

                        countdownSeconds = 0;
                        //停止播放拨号音
                        stopPlayAudio();
                        if (countdownHandler != null) {
                            countdownHandler.removeCallbacks(countdownTask);
                        }
                        // timerTask then repeats every second until onDestroy clears timerHandler.
                        timerHandler.postDelayed(timerTask, 1000);      //用于通话计时

                        break;
                    // "3006" closes the screen when the call ends.
                    case "3006":
                        //结束通话
                        finish();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCallError(int rescueCode) {

            }
        });
    }

    /**
     * 绑定界面控件并设置点击事件
     */
    protected void bindViews(final Bundle savedInstanceState) {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.fragment_live);
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes each touch event the root layout receives.
                return true;
            }
        });
        //绑定控件
        videoBackgroundLayout = (PercentRelativeLayout) findViewById(R.id.video_background_rl);
        //挂断
        waitCloseButton = (ImageButton) findViewById(R.id.ib_wait_close);
        waitCloseLabel = (TextView) findViewById(R.id.ib_wait_close_tv);

        timeLabel = (TextView) findViewById(R.id.tv_time);
        //静音
        silentLayout = (PercentLinearLayout) findViewById(R.id.silent_layout);
        silentButton = (ImageButton) findViewById(R.id.ib_silent);
        silentLabel = (TextView) findViewById(R.id.ib_silent_tv);
        //摄像头
        toggleCameraLayout = (PercentLinearLayout) findViewById(R.id.toggle_camera_layout);
        toggleCameraButton = (ImageButton) findViewById(R.id.toggle_camera);
        //免提
        handsFreeLayout = (PercentLinearLayout) findViewById(R.id.hands_free_layout);
        handsFreeButton = (ImageButton) findViewById(R.id.hands_free_ibtn);
        handsFreeLabel = (TextView) findViewById(R.id.hands_free_tv);
        //道路救援图标
        audioPhotoView = (ImageView) findViewById(R.id.audio_photo_iv);
        // Each handler is bound to the looper of the calling thread, the main thread when called
        // from onCreate, so their tasks can update views.
        timerHandler = new Handler(Looper.myLooper());
        dialCheckHandler = new Handler(Looper.myLooper());
        spareHandler = new Handler(Looper.myLooper());
        countdownHandler = new Handler(Looper.myLooper());
        cleanupHandler = new Handler(Looper.myLooper());

        bigView = (ViewLive) findViewById(R.id.vl_big_view);
        // Each video view is added to liveViews only if it exists, which keeps the big view first.
        if (bigView != null) {
            liveViews.add(bigView);
        }

        smallView1 = (ViewLive) findViewById(R.id.vl_small_view1);
        if (smallView1 != null) {
            smallView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exceptions from toFullScreen are caught and logged, so a tap on the small
                    // view cannot crash the activity.
                    try {
                        if (smallView1 != null && bigView != null && zegoAVKit != null) {
                            smallView1.toFullScreen(bigView, zegoAVKit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e("yang", e.toString());
                    }
                }
            });
            liveViews.add(smallView1);
        }

        final ViewLive smallView2 = (ViewLive) findViewById(R.id.vl_small_view2);

        if (smallView2 != null) {
            smallView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    smallView2.toFullScreen(bigView, zegoAVKit);
                }
            });

            liveViews.add(smallView2);
        }

        // Both small views start hidden.
        smallView1.setVisibility(View.INVISIBLE);
        smallView2.setVisibility(View.INVISIBLE);

        // sosTypeName keeps its initial "LifeRescue" for any type other than 2 or 3.
        switch (sosType) {
            case 2:
                sosTypeName = "LifeRescue";
                break;
            case 3:
                sosTypeName = "RoadRescue";
                break;
            default:
                break;
        }
        switch (sosType) {
            case 2:
                sosTypeName = "LifeRescue";
                break;
            case 3:
                sosTypeName = "RoadRescue";
                break;
            default:
                break;
        }

        silentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips micMuted and its icon, then tells the call manager to enable the
                // microphone only when not muted.
                if (!micMuted) {
                    silentButton.setBackgroundResource(R.drawable.live_speaker);
                    micMuted = true;
                } else {
                    silentButton.setBackgroundResource(R.drawable.live_unspeaker);
                    micMuted = false;
                }
                rescueApi.enableMic(!micMuted);
            }
        });

        handsFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips speakerOn and its icon, then passes the new value to
                // setBuiltInSpeaker.
                if (speakerOn) {
                    handsFreeButton.setBackgroundResource(R.drawable.live_unloud);
                    speakerOn = false;
                } else {
                    speakerOn = true;
                    handsFreeButton.setBackgroundResource(R.drawable.live_loud);
                }
                rescueApi.setBuiltInSpeaker(speakerOn);
            }
        });

        toggleCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // frontCamera starts as true, so the first tap asks for the back camera (false).
                if (!frontCamera) {
                    frontCamera = true;
                } else {
                    frontCamera = false;
                }
                rescueApi.setFrontCam(frontCamera);
            }
        });

        waitCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishRescue ends the call on the manager side before the activity closes.
                // isUserClickWaitClose records that the user hung up.
                LogUtil.i(logTag, "ibWaitClose========");
                isUserClickWaitClose = true;
                rescueApi.finishRescue();
                finish();
            }
        });

        // Released in onDestroy.
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    }

    // 道路救援时隐藏静音和切换摄像头，显示道路救援图标
    private void applyLayoutForSosType() {
        // Type 3 hides the mute and camera-toggle groups and shows the audio photo. INVISIBLE
        // keeps their layout space.
        if (sosType == 3) {
            silentLayout.setVisibility(View.INVISIBLE);
            toggleCameraLayout.setVisibility(View.INVISIBLE);
            audioPhotoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 配置就绪后发起救援
     */
    @Override
    public void onConfigReady() {
        LogUtil.e(logTag, "RescueLiveActivity  init");
        activity = this;
        //已挂断则不再发起
        if (hasHangon) {
            LogUtil.e(logTag, "RescueLiveActivity  hasHangon");
            return;
        }

        // With a network, only types 2 and 3 start a call. Any other type starts nothing, and the
        // wait countdown keeps running.
        if (SystemTools.isNetworkAvailable(getCarControlApplication())) {
            if (sosType == 3
                    || sosType == 2) {
                // The rescue request goes out before startRescue hands the video views to the call
                // manager.
                requestRescue();

                rescueApi.startRescue(liveViews);
            }
        } else {
            LogUtil.e(logTag, "网络不可用");
            Toast.makeText(getCarControlApplication(), getString(R.string.network_unuseable), Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * 重置播放状态并重新初始化流
     */
    public void resumePlayback() {
        LogUtil.e(logTag, "loginAndPlay");
        isReleasePlayer = false;
        // pendingPlay is set and consumed at once, so every call clears isReleasePlayer and
        // rebuilds the stream map through resetStreams.
        pendingPlay = true;
        if (pendingPlay) {
            pendingPlay = false;
            resetStreams();
        }
    }

    /**
     * 初始化各个变量
     */

    protected void initStreamMap() {
        LogUtil.e(logTag, "/r/n");
        LogUtil.e(logTag, "救援initVariables=========================================");
        // A new map replaces any previous one. LinkedHashMap keeps the slots in First, Second,
        // Third order, each starting with the same placeholder id.
        streamStatusMap = new LinkedHashMap<>();
        streamStatusMap.put(ZegoAVKitCommon.ZegoRemoteViewIndex.First, "EMPTY_STREAM_ID");
        streamStatusMap.put(ZegoAVKitCommon.ZegoRemoteViewIndex.Second, "EMPTY_STREAM_ID");
        streamStatusMap.put(ZegoAVKitCommon.ZegoRemoteViewIndex.Third, "EMPTY_STREAM_ID");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground, including by finishing, always stops the dial audio.
        stopPlayAudio();

        // The wait timeout and the network-loss message set isCarSleep just before finish(). The
        // onPause that follows then sets isError and, for type 2, broadcasts CALL_BACK_REQUEST.
        if (isCarSleep && sosType == 2) {
            VideoSettingsManager.isError = true;
            //通知重新呼叫
            Intent reCall = new Intent();
            reCall.setAction("CALL_BACK_REQUEST");
            sendBroadcast(reCall);
        }
        // isFirstOnResume is only ever cleared here; when hasHangon is set, the early return just
        // skips clearing it.
        if (!isFirstOnResume) {
            LogUtil.e(logTag, "onPause=======");
            if (hasHangon) {
                return;
            }
        }
        isFirstOnResume = false;
    }

    /**
     * reset the stream map
     */
    public void resetStreams() {
        initStreamMap();
    }

    public void requestRescue() {
        LogUtil.i(logTag, "requestRescue==========");
        // The network is checked again. On success the request is sent, and checkDialTime decides
        // when the stream map is reset.
        if (SystemTools.isNetworkAvailable(getCarControlApplication())) {
            sendRescueRequest();
            checkDialTime();
        } else {
            Toast.makeText(getCarControlApplication(), getString(R.string.network_unuseable), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void sendRescueRequest() {
        if (rescueDao == null) {
            rescueDao = new RescueDao();
        }
        rescueDao.setRequestListener(new RequestListener() {
            @Override
            public void onSuccess(Object data) {
                // Success clears the retry flag, so a later failure gets its own retry.
                requestRetrying = false;
                String result = data.toString();
                LogUtil.e("RescueLiveActivity上传", "RescueLiveActivity--【上传当前的位置】服务器返回的结果：" + result);
                if (!TextUtils.isEmpty(result)) {
                    LogUtil.e("RescueLiveActivity上传", "一键通救援返回的结果：" + result);
                    RescueReponse rescuServerReponse = JsonParsingUtils.jsonToObjectForFastJson(result, RescueReponse.class);
                }
            }

            @Override
            public void onFailer(String userErrorClue, String message) {
                LogUtil.e("RescueLiveActivity上传", "错误码：" + userErrorClue + ",错误信息：" + message);
                // 失败后只重试一次
                if (!requestRetrying) {
                    requestRetrying = true;
                    sendRescueRequest();
                } else {
                    requestRetrying = false;
                }
            }
        }, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e(logTag, "RescueLiveActivity onDestroy()");
        // Matches the registration in onCreate.
        getCarControlApplication().unregisterHandler(mainHandler);
        VideoSettingsManager.isDial = false;
        // Stores the hang-up time in milliseconds as text; checkDialTime reads it to keep the next
        // dial five seconds away.
        PreferenceUtil.getInstance().setStringValue("lastdial", String.valueOf(System.currentTimeMillis()));
        VideoSettingsManager.isPlaying = false;
        // Resets static call state held in VideoSettingsManager and SessionWebSocket.
        SessionWebSocket.ioSessionId = "";
        // Removing every pending message stops the talk timer, the wait countdown and any cleanup
        // task once the activity is gone.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
        }

        // Same flag that triggered the call-back broadcast in onPause; here it sets isError for
        // any SOS type.
        if (isCarSleep) {
            VideoSettingsManager.isError = true;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Destroys the manager obtained in initCallManager.
        MachineCallFactory.destroyCallManager();
    }

    /**
     * 距上次拨打不足5秒则延迟到满5秒再开始，否则直接开始
     */
    public void checkDialTime() {
        LogUtil.e(logTag, "checkDialTime");
        // With no stored value, the default is the current time, so the difference is 0 or a few
        // milliseconds. A difference of 0 resets at once, while a few milliseconds falls inside
        // the window and delays by almost 5 seconds.
        String lastDialTime = PreferenceUtil.getInstance().getStringValue("lastdial", String.valueOf(System.currentTimeMillis()));
        if (StringUtils.isNotEmpty(lastDialTime)) {
            long timeDelay = System.currentTimeMillis() - Long.valueOf(lastDialTime);
            LogUtil.e(logTag, "checkDialTime   timeDelay=" + timeDelay);
            // Example: a last dial 3200 ms ago gives a delay of 1800 ms. A difference of 5000 ms
            // or more, or a negative one after a clock change, resets the streams immediately.
            if (timeDelay < 5000 && timeDelay > 0) {
                try {
                    dialCheckHandler.postDelayed(dialCheckTask, 5000 - timeDelay);
                } catch (Exception e) {
                    LogUtil.e(logTag, "checkDialTime " + e.toString());
                    e.printStackTrace();
                }

            } else {
                resumePlayback();
            }
        }
    }

    private void resetPlayerState() {
        LogUtil.e(logTag, "resetPlayerState");
        // Sets state back to 1, the wait-prompt phase, after the queue music ends.
        state = 1;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 接受键盘响应事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key code 0 is KeyEvent.KEYCODE_UNKNOWN. It is only logged, and every key is still passed
        // to the superclass.
        if (keyCode == 0) {
            LogUtil.i(logTag, "按下home键");
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the activity. It reads what and does nothing else.
     */
    @SuppressLint("HandlerLeak")
    private Handler emptyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

        }
    };

    /**
     * 通话计时
     */
    private Handler timerHandler;

    /**
     * Runs dialCheckTask after the remaining part of the five-second gap when the previous dial
     * was less than five seconds ago.
     */
    private Handler dialCheckHandler;

    Runnable dialCheckTask = new Runnable() {
        @Override
        public void run() {
            resumePlayback();
        }
    };

    Runnable networkRetryTask = new Runnable() {
        @Override
        public void run() {
            // The toast text includes retryTimes, which starts at 1.
            Toast.makeText(getCarControlApplication(), "您的网络差，第" + retryTimes + "次重新发布", Toast.LENGTH_SHORT).show();
        }
    };
    private Handler spareHandler;

    // 等待坐席应答的倒计时，归零时主动挂断
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The first run comes one second after onCreate posts it. Starting from 90, the value
            // reaches 0 on the ninetieth run, about 90 seconds later.
            --countdownSeconds;

            if (countdownSeconds >= 30) {
                String hintText = "" + (countdownSeconds - 30);
            }
            // At 0, isCarSleep makes onPause and onDestroy set the error flag, result code 90 is
            // returned to the caller, the manager ends the call and the screen closes.
            if (countdownSeconds == 0) {
                LogUtil.e(logTag, "90秒没有坐席应答，主动挂断电话");
                isCarSleep = true;
                //提示服务繁忙
                Toast.makeText(getCarControlApplication(), getString(R.string.service_busy), Toast.LENGTH_LONG).show();
                countdownHandler.removeCallbacks(countdownTask);
                setResult(90);
                //结束通话
                rescueApi.finishRescue();
                finish();
            } else if (countdownSeconds == 30) {
                // Both remaining branches repost the task one second later. The countdown
                // continues until it reaches 0, or until an answer or message 2 removes it.
                countdownHandler.postDelayed(countdownTask, 1 * 1000);
            } else {
                countdownHandler.postDelayed(countdownTask, 1 * 1000);
            }
        }
    };

    private int retryCounter = 0;

    /**
     * 请求重试的标记位
     */
    private boolean requestRetrying = false;

    private boolean hangupPending = false;

    public static String lastSessionId = "";

    /**
     * 处理通话过程中的消息
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages arrive through the application-registered handler. Message 2 only stops the
            // wait countdown. Message 5 does the connection setup like "1000" but without stopping
            // the audio, and for type 3 it removes the mute group with GONE.
            switch (msg.what) {
                case 2:
                    if (countdownHandler != null) {
                        countdownHandler.removeCallbacks(countdownTask);
                    }
                    break;
                case 5:
                    countdownSeconds = 0;
                    if (countdownHandler != null) {
                        countdownHandler.removeCallbacks(countdownTask);
                    }
                    if (sosType == 3) {
                        silentLayout.setVisibility(View.GONE);
                        handsFreeLayout.setVisibility(View.VISIBLE);
                    } else if (sosType == 2) {
                        silentLayout.setVisibility(View.VISIBLE);
                    }
                    timerHandler.postDelayed(timerTask, 1000);
                    break;
                case 2005:
                    Toast.makeText(getCarControlApplication(), "手机在线，正在连接", Toast.LENGTH_SHORT).show();
                    break;
                case 2008:
                    // getData returns an empty bundle when none was attached, so missing keys read
                    // as null.
                    Bundle b = msg.getData();
                    String typeText = b.getString("typeText");
                    String content = b.getString("content");
                    break;
                case 2011:
                    LogUtil.i(logTag,"网络断开，退出视频===========");
                    // hasHangon stops onConfigReady from starting a call, and isCarSleep makes
                    // onPause and onDestroy set the error flag. The toast uses the application
                    // context, so it still shows after finish().
                    hasHangon = true;
                    try {
                        isCarSleep = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    finish();

                    Toast.makeText(getCarControlApplication(), getString(R.string.network_disconnect),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    //用于通话计时
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Counts up from the 0 set at connection. For example, 3725 gives 1 hour, 2 minutes
            // and 5 seconds, shown as "01:02:05". Each part below 10 gets a leading zero, and
            // hours above 99 print all their digits.
            ++countdownSeconds;
            hourValue = (countdownSeconds / 3600);
            minuteValue = (countdownSeconds % 3600) / 60;
            secondValue = (countdownSeconds % 60);
            if (hourValue < 10) {
                hourText = "0" + hourValue;
            } else {
                hourText = hourValue + "";
            }
            if (minuteValue < 10) {
                minuteText = "0" + minuteValue;
            } else {
                minuteText = minuteValue + "";
            }
            if (secondValue < 10) {
                secondText = "0" + secondValue;
            } else {
                secondText = secondValue + "";
            }
            timeLabel.setText(hourText + ":" + minuteText + ":" + secondText);
            // Reposts itself every second until onDestroy removes timerHandler's callbacks.
            timerHandler.postDelayed(timerTask, 1000);
        }
    };
}
