/*
 * Runs a life-rescue or road-rescue call screen: onCreate reads the call type from the launching
 * Intent, builds the views and five handlers, starts a one-second countdown and then calls
 * startCallFlow. startCallFlow sets up the call manager and the waiting prompt, and then
 * onConfigReady checks the network, spaces out redials and starts the rescue with the collected
 * video views. elapsedSeconds is shared state: timeoutRunnable counts it down from 90 while
 * waiting, and once the call connects (listener code "1000" or handler message 5) it is reset to 0
 * and timerRunnable counts it up as the on-screen call time. The close button, the countdown
 * reaching zero, network loss and state code "3006" each finish the activity, and onDestroy
 * records the hang-up time that checkDialTime reads on the next call.
 */
package com.car.control.ecarrescue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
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
import com.synedex.ecarvideocall.call.handlecall.EcarRescueApi;
import com.synedex.ecarvideocall.call.handlecall.MachineCallFactory;
import com.synedex.ecarvideocall.call.handlecall.RescueListener;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.utils.EcarRescueUtils;
import com.synedex.ecarvideocall.call.utils.PreferenceUtil;
import com.synedex.ecarvideocall.call.utils.SystemTools;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;
import com.synedex.ecarvideocall.call.websocket.SessionWebSocket;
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
 * 生命救援、道路救援通话界面
 */

public class RescueLiveActivity extends BaseVideoActivity {

    private Activity activity;

    private String latitude = "22.543471";// 纬度
    private String longitude = "113.941133";// 经度

    private String logTag = "RescueLiveActivity";
    // 记录各个视频显示view，传给 startRescue
    private LinkedList<ViewLive> viewLiveList = new LinkedList<>();

    private List<String> stringList = new ArrayList<>();
    private List<String> otherStringList = new ArrayList<>();
    private LinkedList<String> queueList = new LinkedList<>();

    private Map<String, Boolean> flagMap = new HashMap<>();
    private boolean stateFlag = true;
    private boolean optionFlag = true;
    private boolean modeFlag = true;
    private boolean statusFlag = false;
    private int secondsCounter = 0;
    private int spareSecondsCounter = 0;

    protected boolean loginDone = false;

    private boolean pendingFlag = false;

    private int retryCount = 1;

    private boolean micMuted = false;
    private boolean speakerLoud = false;
    private boolean idleFlag = false;
    private boolean waitClosed = false;

    private boolean pausedFlag = false;

    private LinkedHashMap<ZegoAVKitCommon.ZegoRemoteViewIndex, String> remoteViewStreamIds;

    // ZEGO SDK 音视频主操作类
    protected ZegoAVKit zegoAVKit;
    // 前置摄像头标志
    private boolean frontCam = true;
    // 旋转角度
    private ZegoAVKitCommon.ZegoCameraCaptureRotation zegoCameraCaptureRotation = ZegoAVKitCommon.ZegoCameraCaptureRotation.Rotate_0;

    public static String defaultPhoneNumber = "";

    /**
     * Set when message 2011 reports a network drop; onConfigReady then returns without starting
     * the rescue.
     */
    private boolean callHungUp = false;

    public  String form = "videoLifeRescue";

    private EcarRescueApi rescueApi;

    /**
     * Public and static, so the SOS type read by readIntentParams (0 when the extra is missing)
     * stays set after this screen closes.
     */
    public static int sosType = 2;

    public static   String sosReqType = "0";

    //通话类型，2：生命救援；3：道路救援
    private int requestType = 2;

    private String formName = "LifeRescue";

    MediaPlayer mediaPlayer;

    private TextView timeTextView;
    private ImageButton waitCloseButton;
    private ImageButton toggleCameraButton;
    private ImageButton silentButton;
    private ImageButton handsFreeButton;
    private TextView waitCloseTextView;
    private TextView silentTextView;
    private TextView handsFreeTextView;
    private PercentLinearLayout silentLayout;
    private PercentLinearLayout toggleCameraLayout;
    private PercentLinearLayout handsFreeLayout;
    private ImageView audioPhotoImageView;

    private ViewLive bigViewLive;
    private ViewLive smallViewLive1;
    private PercentRelativeLayout videoBackgroundLayout;

    private EcarAudioPlayer audioPlayer;

    /**
     * True once audioPlayer has been released, so stopPlayingPrompt, which runs on connect and
     * again in onPause, releases it only once; loginAndPlay clears it.
     */
    private boolean playerReleased = false;

    // 播报标志    1  正常播报      2  循环播报     3  停止播放
    private int playState = 1;

    private boolean delayFlag = false;

    private boolean loginPending = false;

    private boolean spareFlag = false;

    /**
     * Set when the 90-second wait runs out or the network drops; for life rescue onPause then
     * broadcasts a call-back request, and onDestroy sets VideoSettingsManager.isError.
     */
    private boolean callTimedOut = false;

    // 通话计时
    private Handler timerHandler;
    // 距上次拨号不足5秒时延迟登录的 handler
    private Handler checkDialHandler;
    private Handler backupHandler;
    // 等待坐席应答超时的 handler
    private Handler timeoutHandler;
    private Handler extraHandler;

    /**
     * Shared by both runnables: it starts at 90 as the wait countdown for timeoutRunnable, and is
     * reset to 0 on connect so timerRunnable counts call time upward from it.
     */
    private int elapsedSeconds = 90;
    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;
    private int tickCount = 0;

    private String hoursText = "";
    private String minutesText = "";
    private String secondsText = "";

    @SuppressLint("HandlerLeak")
    private Handler callStateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int what = msg.what;
        }
    };

    /**
     * Registered with the application in onCreate and unregistered in onDestroy, so it receives
     * call events by message code only while this screen exists.
     */
    @SuppressLint("HandlerLeak")
    Handler callEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // Cancels only the wait countdown; the prompt is not stopped and the call timer is
                // not started here.
                case 2:// 请求接通
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                    }
                    break;
                // Same connect handling as listener code "1000", except that the waiting prompt is
                // not stopped here.
                case 5:// 呼叫接通
                    // Switches elapsedSeconds from the countdown to the call timer, which shows
                    // 00:00:01 after its first tick.
                    elapsedSeconds = 0;
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                    }
                    // Road rescue (3) swaps the mute button for the speaker button; life rescue
                    // (2) makes sure the mute button is shown.
                    if (requestType == 3) {
                        silentLayout.setVisibility(View.GONE);
                        handsFreeLayout.setVisibility(View.VISIBLE);
                    } else if (requestType == 2) {
                        silentLayout.setVisibility(View.VISIBLE);
                    }

                    timerHandler.postDelayed(timerRunnable, 1000);
                    break;
                case 2011:// 网络断开
                    LogUtil.i(logTag, "网络断开，退出视频===========");
                    // callHungUp stops a late onConfigReady from starting the rescue; callTimedOut
                    // makes onPause send the call-back broadcast for life rescue and makes
                    // onDestroy set isError.
                    callHungUp = true;
                    try {
                        callTimedOut = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                    // The toast uses the application context, so it can still appear after finish
                    // has been called.
                    Toast.makeText(getCarControlApplication(), getString(R.string.network_disconnect), Toast.LENGTH_LONG).show();
                    break;
                case 2005:// 手机在线
                    Toast.makeText(getCarControlApplication(), "手机在线，正在连接", Toast.LENGTH_SHORT).show();
                    break;

                case 2008:
                    Bundle bundle = msg.getData();
                    String typeText = bundle.getString("typeText");
                    String content = bundle.getString("content");
                    break;
            }

        }

        ;
    };


    // 通话计时
    Runnable timerRunnable = new Runnable() {
        public void run() {
            // Increments before formatting, so each tick shows the time including this second;
            // e.g. 3725 gives hours 1, minutes 125 / 60 = 2 and seconds 125 % 60 = 5, shown as
            // 01:02:05.
            elapsedSeconds++;
            hours = elapsedSeconds / 3600;
            minutes = (elapsedSeconds % 3600) / 60;
            seconds = (elapsedSeconds % 3600) % 60;
            // Each part is padded with a leading zero below 10; hours of 100 or more print in
            // full.
            if (hours < 10) {
                hoursText = "0" + hours;
            } else {
                hoursText = hours + "";
            }
            if (minutes < 10) {
                minutesText = "0" + minutes;
            } else {
                minutesText = minutes + "";
            }
            if (seconds < 10) {
                secondsText = "0" + seconds;
            } else {
                secondsText = seconds + "";
            }

            timeTextView.setText(hoursText + ":" + minutesText + ":" + secondsText);
            // Reposts itself every second until onDestroy clears timerHandler; nothing else here
            // removes it.
            timerHandler.postDelayed(this, 1000);
        }

    };

    /**
     * Delayed path into loginAndPlay, posted by checkDialTime when the last dial was under 5
     * seconds ago.
     */
    Runnable loginRunnable = new Runnable() {
        public void run() {
            loginAndPlay();
        }
    };

    Runnable retryToastRunnable = new Runnable() {
        public void run() {
            Toast.makeText(getCarControlApplication(), "您的网络差，第" + retryCount + "次重新发布", Toast.LENGTH_SHORT).show();
        }
    };

    // 超时处理
    Runnable timeoutRunnable = new Runnable() {
        public void run() {
            // First posted from onCreate with elapsedSeconds at 90, so it reaches 0 after 90
            // one-second ticks unless a connect or message 2 cancels it first.
            elapsedSeconds--;
            if (elapsedSeconds >= 30) {
                String remaining = "" + (elapsedSeconds - 30);
            }
            // At zero the wait is abandoned: the caller gets result code 90, the call manager is
            // told to finish the rescue and the activity closes, while callTimedOut drives the
            // onPause broadcast.
            if (elapsedSeconds == 0) {
                LogUtil.e(logTag, "90秒没有坐席应答，主动挂断电话");
                callTimedOut = true;
                Toast.makeText(getCarControlApplication(), getString(R.string.service_busy), Toast.LENGTH_LONG).show();
                timeoutHandler.removeCallbacks(timeoutRunnable);
                setResult(90);
                rescueApi.finishRescue();
                finish();
            } else if (elapsedSeconds == 30) {
                timeoutHandler.postDelayed(timeoutRunnable, 1000);
            } else {
                timeoutHandler.postDelayed(timeoutRunnable, 1000);
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.e(logTag, "进入生命救援");
        // isDial marks a dial in progress until onDestroy clears it; isError is reset so a failure
        // from an earlier call does not carry over.
        VideoSettingsManager.isDial = true;
        VideoSettingsManager.isError = false;
        // Registered before the restore check, so the unregister in onDestroy has a matching
        // registration even when the activity exits at once.
        getCarControlApplication().registerHandler(callEventHandler);
        // 界面被系统回收后重建时直接退出
        if (savedInstanceState != null) {
            finish();
            return;
        }
        Random random = new Random();
        setContentView(R.layout.frament_rescue_live_new);
        // Keeps the screen on for the whole call.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        zegoAVKit = VideoSettingsManager.getInstance().getZegoAVKit();
        Intent intent = getIntent();
        if (intent != null) {
            // This is the same extra that readIntentParams later reads into sosType, but here a
            // missing extra gives 2 (life rescue) instead of 0.
            requestType = intent.getIntExtra("ECARCALL_SOS_TYPE", 2);
            sosReqType = intent.getStringExtra("ECARCALL_SOS_REQTYPE");
        }
        LogUtil.e(logTag, "救援  form=" + form + " requestType= " + requestType + " sosReqType= " + sosReqType);

        // initViews creates timeoutHandler and the button layouts, so it must run before the
        // countdown is posted and before the call listener can change those layouts.
        initViews(savedInstanceState);

        applyRescueTypeLayout();

        // Starts the 90-second wait for an agent; a connect or request message 2 cancels it.
        timeoutHandler.postDelayed(timeoutRunnable, 1000);
        // Resource 0 removes the layout's background.
        videoBackgroundLayout.setBackgroundResource(0);
        startCallFlow();
    }

    /**
     * 读取启动Intent携带的呼叫参数
     *
     * @return true 参数有效；false 参数无效，通话不应继续
     */
    private boolean readIntentParams() {

        Intent intent = getIntent();
        if (intent == null) {
            EcarRescueUtils.ttsAndToast(this, "未指定服务类型", true);
            return false;
        }
        // A missing extra makes form null and replaces the "videoLifeRescue" default; these three
        // values then go to MachineCallFactory in initCallManager.
        form           = intent.getStringExtra("ECARCALL_FORM");
        sosType        = intent.getIntExtra("ECARCALL_SOS_TYPE", 0);
        sosReqType     = intent.getStringExtra("ECARCALL_SOS_REQTYPE");

        return true;
    }

    /**
     * 启动呼叫流程
     *
     * <p>读取 Intent 参数 → 初始化通话模块 → 初始化音频播放器
     * → 前台时调用 requestWebSocketConfig()，否则直接调用 onConfigReady()。
     */
    private void startCallFlow() {

        // readIntentParams fails only when there is no launching Intent.
        if (!readIntentParams()) {
            exitOnInitFailure();
            return;
        }

        // The call manager must exist before onConfigReady, which calls requestRescue and
        // rescueApi.startRescue.
        initCallManager();
        initAudioPlayer();

        //启动呼叫时唯一标识Id
        VideoSettingsManager.rescueSessionId = Constants.getCallNo(VideoSettingsManager.getNewRegisterInfoBean());

        // foreground is an inherited field; when it is false the config request is skipped and the
        // rescue starts straight away.
        if (foreground) {
            requestWebSocketConfig();
        } else {
            onConfigReady();
        }
    }

    /**
     * 初始化失败时统一处理：释放通话模块，退出页面。
     */
    private void exitOnInitFailure() {
        LogUtil.i(logTag, "--------------<uninitEcarCallParam");
        // Destroys the call manager before finishing; onDestroy calls destroyCallManager again.
        MachineCallFactory.destroyCallManager();
        finish();
    }


    /**
     * 初始化：播放等待提示音（若非停止状态）
     *
     */
    private void initAudioPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        // EcarAudioPlayer plays the prompts, and its listener chains them through playState.
        audioPlayer = new EcarAudioPlayer(getApplicationContext(), true);
        audioPlayer.setAudioPlayerListner(new AudioPlayerListner() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                // State 1 means the opening prompt just ended, so it switches to 2 and starts the
                // queue music; when that ends the state returns to 1 and nothing more plays.
                if (playState == 1) {
                    playState = 2;
                    playAssetAudio("queuenusic.mp3");
                } else if (playState == 2) {
                    resetPlayerState();
                }
            }

            @Override
            public void onError(MediaPlayer mediaPlayer, int i, int i1) {
            }
        });
        LogUtil.e(logTag, "播拨号音频");
        // Skips the prompt once stopPlayingPrompt has set playState to 3.
        if (3 == playState) {
            LogUtil.e(logTag, "Don't playAudio because has stopped*******************!!!!");
            return;
        }
        playAssetAudio("waitforservice.wav");
    }

    public void stopPlayingPrompt() {

        LogUtil.e(logTag, "停止播放拨号音");
        // Setting 3 first means a completion callback that arrives later matches neither branch in
        // onCompletion and plays nothing.
        playState = 3; //停止
        if (playerReleased) {
            return;
        }

        if (audioPlayer != null) {
            LogUtil.e(logTag, "RescueLie执行关闭音频");
            audioPlayer.release();
            playerReleased = true;
        }
    }

    private void playAssetAudio(String assetFile) {
        try {
            LogUtil.e(logTag, "RescueLiveActivity setPlaySrc");
            // Opens the file from the app's assets; a missing file or a player failure is logged
            // and nothing plays.
            AssetFileDescriptor afd = getAssets().openFd(assetFile);
            audioPlayer.setPlayerSrc(afd);
        } catch (Exception e) {
            LogUtil.e(logTag, "RescueLiveActivity setPlaySrc error" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 初始化通话模块并注册监听器
     *
     * <p>通过 MachineCallFactory 获取通话管理实例，
     * 传入上下文、呼叫来源、SOS 类型、SOS 请求类型及回调 Handler。
     * 注册 RescueListener 用于接收通话状态和错误回调。
     */
    private void initCallManager() {
        rescueApi = MachineCallFactory.getCallManagerInstance( this, form, sosType, sosReqType, callStateHandler);
        rescueApi.setOnCallListener(new RescueListener() {
            @Override
            public void onCallState(String callStateCode) {
                switch (callStateCode) {
                    // "1000" is handled as connected: the button layout switches, the waiting
                    // prompt stops, the countdown is cancelled and the call timer starts from 0.
                    case "1000":
                        // 接通后切换按钮布局
                        if (requestType == 3) {
                            silentLayout.setVisibility(View.GONE);
                            handsFreeLayout.setVisibility(View.VISIBLE);
                        } else if (requestType == 2) {
                            silentLayout.setVisibility(View.VISIBLE);
                        }
                        elapsedSeconds = 0;
                        stopPlayingPrompt();
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                        }
                        timerHandler.postDelayed(timerRunnable, 1000);
                        break;
                    // This state code closes the screen, and onDestroy then tears down the call
                    // manager.
                    case "3006":
                        finish();
                        break;
                }
            }

            @Override
            public void onCallError(int errorCode) {
            }
        });
    }

    protected void initViews(Bundle savedInstanceState) {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.fragment_live);
        // Returning true consumes touches that land on the root layout itself.
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // 视屏视屏背景布局
        videoBackgroundLayout = (PercentRelativeLayout) findViewById(R.id.video_background_rl);
        // 结束页面按钮
        waitCloseButton = (ImageButton) findViewById(R.id.ib_wait_close);
        waitCloseTextView = (TextView) findViewById(R.id.ib_wait_close_tv);
        // 计时器组件
        timeTextView = (TextView) findViewById(R.id.tv_time);
        // 静音
        silentLayout = (PercentLinearLayout) findViewById(R.id.silent_layout);
        silentButton = (ImageButton) findViewById(R.id.ib_silent);
        silentTextView = (TextView) findViewById(R.id.ib_silent_tv);
        // 切换摄像头
        toggleCameraLayout = (PercentLinearLayout) findViewById(R.id.toggle_camera_layout);
        toggleCameraButton = (ImageButton) findViewById(R.id.toggle_camera);
        // 扬声器
        handsFreeLayout = (PercentLinearLayout) findViewById(R.id.hands_free_layout);
        handsFreeButton = (ImageButton) findViewById(R.id.hands_free_ibtn);
        handsFreeTextView = (TextView) findViewById(R.id.hands_free_tv);
        // 语音通话图片
        audioPhotoImageView = (ImageView) findViewById(R.id.audio_photo_iv);
        // All five handlers use the looper of the calling thread, which is the main thread when
        // onCreate calls this, so their runnables can update views.
        timerHandler = new Handler(Looper.myLooper());
        checkDialHandler = new Handler(Looper.myLooper());
        backupHandler = new Handler(Looper.myLooper());
        timeoutHandler = new Handler(Looper.myLooper());
        extraHandler = new Handler(Looper.myLooper());


        // viewLiveList keeps the order big view, first small view, second small view, and skips
        // any view missing from the layout; startRescue receives it in that order.
        bigViewLive = (ViewLive) findViewById(R.id.vl_big_view);
        if (bigViewLive != null) {
            viewLiveList.add(bigViewLive);
        }
        smallViewLive1 = (ViewLive) findViewById(R.id.vl_small_view1);
        if (smallViewLive1 != null) {
            // Clicking a small view calls toFullScreen with the big view and the AV kit; a null
            // kit skips the call, and exceptions are logged.
            smallViewLive1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (smallViewLive1 != null && bigViewLive != null) {
                            if (zegoAVKit != null) {
                                smallViewLive1.toFullScreen(bigViewLive, zegoAVKit);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e("yang", e.toString());
                    }
                }
            });
            viewLiveList.add(smallViewLive1);
        }
        final ViewLive smallViewLive2 = (ViewLive) findViewById(R.id.vl_small_view2);
        if (smallViewLive2 != null) {
            smallViewLive2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    smallViewLive2.toFullScreen(bigViewLive, zegoAVKit);
                }
            });
            viewLiveList.add(smallViewLive2);
        }

        // Type 2 names the call LifeRescue and type 3 RoadRescue; any other value keeps the
        // current formName.
        switch (requestType) {
            case 2:
                formName = "LifeRescue";
                break;
            case 3:
                formName = "RoadRescue";
                break;
        }
        switch (requestType) {
            case 2:
                formName = "LifeRescue";
                break;
            case 3:
                formName = "RoadRescue";
                break;
        }
        // 静音按钮
        silentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips micMuted and swaps the icon, then passes the opposite to
                // enableMic, so the muted state turns the microphone off.
                if (!micMuted) {
                    // 静音
                    silentButton.setBackgroundResource(R.drawable.live_speaker);
                    micMuted = true;
                } else {
                    silentButton.setBackgroundResource(R.drawable.live_unspeaker);
                    micMuted = false;
                }
                rescueApi.enableMic(!micMuted);
            }
        });

        // 扬声器
        handsFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips speakerLoud and its icon.
                if (!speakerLoud) {
                    // 扬声器
                    handsFreeButton.setBackgroundResource(R.drawable.live_unloud);
                    speakerLoud = true;
                } else {
                    speakerLoud = false;
                    handsFreeButton.setBackgroundResource(R.drawable.live_loud);
                }
            }
        });
        toggleCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // frontCam starts true, so the first tap passes false to setFrontCam, and each
                // later tap flips it again.
                if (!frontCam) {
                    frontCam = true;
                } else {
                    frontCam = false;
                }
                rescueApi.setFrontCam(frontCam);
            }
        });

        waitCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(logTag, "ibWaitClose========");
                // finishRescue runs before finish, so the rescue is ended while the call manager
                // still exists; onDestroy destroys the manager afterwards.
                waitClosed = true;
                rescueApi.finishRescue();
                finish();
            }
        });

        // Released in onDestroy.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

    }

    private void applyRescueTypeLayout() {
        // Road rescue hides the mute and camera controls with INVISIBLE, which keeps their space
        // in the layout, and shows the voice-call picture.
        if (requestType == 3) {
            silentLayout.setVisibility(View.INVISIBLE);
            toggleCameraLayout.setVisibility(View.INVISIBLE);
            audioPhotoImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigReady() {
        LogUtil.e(logTag, "RescueLiveActivity  init");
        activity = this;
        // A network loss reported before the config arrived has already set callHungUp, so nothing
        // starts.
        if (callHungUp) {
            LogUtil.e(logTag, "RescueLiveActivity  hasHangon");
            return;
        }
        if (SystemTools.isNetworkAvailable(this.getCarControlApplication())) {
            // 道路救援与生命救援均发起请求
            if (requestType == 3 || (requestType == 2)) {
                requestRescue();
                rescueApi.startRescue(viewLiveList);
            }
        } else {
            LogUtil.e(logTag, "网络不可用");
            Toast.makeText(this.getCarControlApplication(), getString(R.string.network_unuseable), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public void loginAndPlay() {
        LogUtil.e(logTag, "loginAndPlay");
        // Clears playerReleased and ends in prepareLogin, which rebuilds remoteViewStreamIds.
        playerReleased = false;
        loginPending = true;
        if (loginPending) {
            loginPending = false;
            prepareLogin();
        }
    }

    /**
     * 初始化远端视图与流ID的映射，均以占位ID填充
     */
    protected void initRemoteViews() {
        LogUtil.e(logTag, "/r/n");
        LogUtil.e(logTag, "救援initVariables=========================================");
        // Rebuilt on each login; the LinkedHashMap keeps the First, Second, Third order, each
        // holding the placeholder stream id.
        remoteViewStreamIds = new LinkedHashMap<>();
        remoteViewStreamIds.put(ZegoAVKitCommon.ZegoRemoteViewIndex.First, "EMPTY_STREAM_ID");
        remoteViewStreamIds.put(ZegoAVKitCommon.ZegoRemoteViewIndex.Second, "EMPTY_STREAM_ID");
        remoteViewStreamIds.put(ZegoAVKitCommon.ZegoRemoteViewIndex.Third, "EMPTY_STREAM_ID");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen silences the prompt.
        stopPlayingPrompt();

        // Only life rescue (2) sends this broadcast; isError is set here as well as in onDestroy.
        if (callTimedOut && requestType == 2) { // 超时或网络断开后发送回拨请求广播
            VideoSettingsManager.isError = true;
            Intent intent = new Intent();
            intent.setAction("CALL_BACK_REQUEST");
            sendBroadcast(intent);
        }

        if (!pausedFlag) {
            LogUtil.e(logTag, "onPause=======");
            if (callHungUp) {
                return;
            }
        }
        pausedFlag = false;
    }

    public void prepareLogin() {
        initRemoteViews();
    }



    public void requestRescue() {
        LogUtil.i(logTag, "requestRescue==========");
        Context context = this.getCarControlApplication();
        // Same network check as onConfigReady; on failure the activity finishes before
        // checkDialTime runs.
        if (!SystemTools.isNetworkAvailable(context)) { // 网络不可用
            Toast.makeText(this.getCarControlApplication(), getString(R.string.network_unuseable), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 距上次拨号不足5秒时延迟登录
        checkDialTime();
        return;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e(logTag, "RescueLiveActivity onDestroy()");
        getCarControlApplication().unregisterHandler(callEventHandler);
        VideoSettingsManager.isDial = false;
        // The hang-up time saved here is what checkDialTime compares against on the next call.
        PreferenceUtil.getInstance().setStringValue("lastdial", String.valueOf(System.currentTimeMillis()));
        VideoSettingsManager.isPlaying = false;
        SessionWebSocket.ioSessionId = "";
        // Removing all callbacks stops the call timer, the countdown and any extra tasks, so none
        // of them run on a destroyed activity.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        // 停止计时
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        if (extraHandler != null) {
            extraHandler.removeCallbacksAndMessages(null);
        }

        if (callTimedOut) {
            VideoSettingsManager.isError = true;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Tears down the call manager created in initCallManager.
        MachineCallFactory.destroyCallManager();
    }



    public void checkDialTime() {
        //判断是否已经满5秒
        LogUtil.e(logTag, "checkDialTime");
        // With no stored time the default is the current time, so timeDelay comes out at or near
        // 0.
        String dialTiemStr = PreferenceUtil.getInstance().getStringValue("lastdial", String.valueOf(System.currentTimeMillis()));
        if (StringUtils.isNotEmpty(dialTiemStr)) {
            long dialLastTime = Long.valueOf(dialTiemStr);
            long timeDelay = System.currentTimeMillis() - dialLastTime;
            LogUtil.e(logTag, "checkDialTime   timeDelay=" + timeDelay);
            // E.g. a last dial 2000 ms ago gives timeDelay 2000, so loginRunnable runs after 3000
            // ms; a gap of 5000 ms or more, or one of 0 or below, logs in at once.
            if (timeDelay < 5000 && timeDelay > 0) {
                try {
                    checkDialHandler.postDelayed(loginRunnable, 5000 - timeDelay);
                } catch (Exception e) {
                    LogUtil.e(logTag, "checkDialTime " + e.toString());
                    e.printStackTrace();
                }
            } else {
                loginAndPlay();
            }
        }
    }

    private void resetPlayerState() {
        LogUtil.e(logTag, "resetPlayerState");
        playState = 1;// 正常
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // Logs this key code, then passes every key to the superclass unchanged.
        if (paramInt == KeyEvent.KEYCODE_UNKNOWN) {
            LogUtil.i(logTag, "按下home键");
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }
}
