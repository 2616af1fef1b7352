/*
 * Builds and runs the in-call screen of a video call. initLayoutView inflates a layout picked from
 * the video SDK provider setting and the screen size, wires its buttons and service-type label,
 * and starts a 90-second waiting countdown on the calling thread's looper. When an agent answers,
 * updateTalkingUI stops the countdown and reuses the same secondCount field as an elapsed-time
 * clock, while setWaiTorInfo fills in the agent's name and loads the photo in the background.
 * Button clicks go to the CallUIClickListener set through setOnCallListener, and removeCallUI
 * cancels both timers. initLayoutView must run before updateTalkingUI, because the views and
 * handlers it uses are created there.
 */
package com.synedex.ecarvideocall.call.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synedex.ecarvideocall.call.R;
import com.synedex.ecarvideocall.call.data.http.HttpConfig;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.machine.MachineConfig;
import com.synedex.ecarvideocall.call.utils.AudioSettingsUtil;
import com.synedex.ecarvideocall.call.utils.BitMapUtils;
import com.synedex.ecarvideocall.call.utils.JsonParsingUtils;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;
import com.synedex.ecarvideocall.call.websocket.bean.WaitorDataBean;
import com.synedex.ecarvideocall.call.websocket.bean.WaitorInfoBean;
import com.synedex.ecarvideocall.call.widgets.ViewLive;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.core.AsyncTask;

import org.apache.commons.lang3.StringUtils;

public class EcarCallUIImpl implements CallUIManager {

    public static String thirdPartyPlayStreamID = "";
    private ImageView ivAccidentType;
    private ImageButton ibClose;
    private ImageButton ibAddHelp;
    private ImageButton ibWaitClose;
    private ImageButton ibSilent;
    private TextView tvOpenMember;
    private LinearLayout llOpenMember;
    private boolean isUserVisible;
    private LinearLayout llCurrentAddress, llRescueStep, llVideoControl, llWaitRescueStep, llWait;
    private boolean isSilent = false;
    // 当前的位置
    private String lat = "", lon = "", poiName = "";
    private RelativeLayout mRlytControlHeader;
    // 里面包含的所有View实例控制类
    private LinkedList<ViewLive> mListViewLive = new LinkedList<>();
    private List<String> mListLiveViewTag = new ArrayList<>();
    private List<String> mListLiveViewTagForCallComing = new ArrayList<>();
    private LinkedList<String> mListLog = new LinkedList<>();
    private TextView tvCurrentAddress, tvRescueStep, tvWaitRescueStep, tvService, tvTime, tvType;
    /**
     * Shared by both timers. It counts down from 90 while waiting; updateTalkingUI then resets it
     * to 0 and timeRunnable counts up from there as the call duration.
     */
    private int secondCount = 90;
    private int hour = 0;
    private int minute = 0;
    private int sec = 0;
    private String hh = "", mm = "", ss = "";
    /**
     * Created in initVariables on the looper of the thread that builds the layout, so every posted
     * runnable runs on that thread. All three stay null until initLayoutView has run.
     */
    private Handler upTimeHandler, timeDelayHandler, timeCountHandler;

    /**
     * Set by the constructor; initZegoView overwrites it when sosType is 11.
     */
    private String form = "";
    // 当前视频服务的类型 导航一键通-生命-道路-（1,2,3)
    private int sosType = 0;
    /**
     * Set by the constructor and not read by any code shown here.
     */
    private String sosReqType = "0";
    private Activity context;

    // 标题相关
    protected String mPublishTitle;
    /**
     * initVariables resets this to false. The first setWaiTorInfo call after that only sets the
     * flag, so agent details appear from the second call on.
     */
    private boolean hasSetWaitorInfo = false;
    // 图片相关
    private ImageView ivIdPhoto;
    /**
     * Written by the background download and read in onProgressUpdate. It is one field shared by
     * every ImageLoadTask, so a later download replaces the image of an earlier one.
     */
    private Bitmap bitmap;
    private CallUIClickListener mCallUIClickListener;
    private LinkedHashMap<ZegoAVKitCommon.ZegoRemoteViewIndex, String> mMapFreeViewIndex = null;
    protected CoordinatorLayout fragment_live;
    private BottomSheetBehavior mBehavior;

    private String TAG = "SessionWebSocket";
    private FrameLayout flMainContent;
    private ImageView ivVideoQuality;
    private Map<String, Boolean> mMapReplayStreamID = new HashMap<>();

    protected ZegoAVKit mZegoAVKit;


    /**
     * Only stores the call parameters. No views or handlers exist until initLayoutView is called.
     */
    public EcarCallUIImpl(Activity activity, String form, int sosType, String sosReqType) {
        this.context = activity;
        this.form = form;
        this.sosType = sosType;
        this.sosReqType = sosReqType;
    }

    @Override
    public View initLayoutView() {
        return initLayout();
    }

    @Override
    public void updateVideoVisibleUI() {
        // On small screens the service-type icon gives up its space once video shows. Big screens
        // keep it.
        if (!MachineConfig.getInstance().isBigScreen()) {
            ivAccidentType.setVisibility(View.GONE);
        }
        flMainContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateWaitorInfo(WaitorInfoBean bean) {
        setWaiTorInfo(bean);
    }

    @Override
    public void updateCallingUI() {

    }

    /**
     * Sets the agent label. For a parsed name "A" the label reads "A正在为您服务". Any name containing
     * the text "null", such as "nullnull", falls back to the generic label, as do a failed or null
     * bean and unparsable data. A successful bean with empty data leaves the label unchanged.
     */
    public void setWaiTorInfo(WaitorInfoBean mWaitorInfoBean) {
        // 第一次调用只做标记，不更新界面
        if (!hasSetWaitorInfo) {
            hasSetWaitorInfo = true;
            return;
        }
        if (mWaitorInfoBean != null && mWaitorInfoBean.isSuccess()) {
            String data = mWaitorInfoBean.getData();
            if (StringUtils.isNotEmpty(data)) {
                WaitorDataBean mData = JsonParsingUtils.jsonToObjectForFastJson(data, WaitorDataBean.class);
                if (mData != null) {
                    String name = mData.getName();
                    String url = mData.getPhoto();
                    if (StringUtils.isNotEmpty(name)) {
                        if (name.contains("null")) {
                            tvService.setText("正在为您服务");
                        } else {
                            tvService.setText(name + "正在为您服务");
                        }
                    } else {
                        tvService.setText("正在为您服务");
                    }
                    if (StringUtils.isNotEmpty(url)) {
                        // The photo path is appended unchanged as the imageUrl query parameter.
                        // The download then runs off the calling thread in ImageLoadTask.
                        String robotUrl = HttpConfig.GET_WAITOR_PIC_REQUEST + "&imageUrl=" + url;
                        new ImageLoadTask().execute(robotUrl);
                    }
                } else {
                    tvService.setText("正在为您服务");
                }
            }
        } else {

            tvService.setText("正在为您服务");
        }

    }

    /**
     * Downloads the agent photo and shows it as a circle. The background step only fetches; the
     * view is touched only in the progress callback that publishProgress triggers.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // A null result means the fetch failed. In that case no progress is published and the
            // photo view keeps its current image.
            bitmap = BitMapUtils.getHttpBitmap(params[0]);
            if (bitmap != null) {
                publishProgress();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
            // Checked again because the shared bitmap field can change between publishProgress and
            // this callback.
            if (bitmap != null) {
                ivIdPhoto.setImageBitmap(BitMapUtils.createCircleImage(bitmap));
            }
        }
    }

    @Override
    public void updateTalkingUI(WaitorInfoBean mWaitorInfoBean) {
        // 取消倒计时
        secondCount = 0;
        ivVideoQuality.setVisibility(View.VISIBLE);
        LogUtil.e(TAG, "取消倒计时 5");
        // The handler is null if initLayoutView was never called.
        if (timeCountHandler != null) {
            timeCountHandler.removeCallbacks(timeCountRunnable);
        }
        // For service types 2 and 4 on small screens, the wait-screen close button is swapped for
        // the in-call controls.
        if ((sosType == 2 || sosType == 4) && !MachineConfig.getInstance().isBigScreen()) {
            LogUtil.e(TAG, "去掉等待页面");
            ibWaitClose.setVisibility(View.GONE);
            llVideoControl.setVisibility(View.VISIBLE);
        }

        if (AudioSettingsUtil.isLowAudioSetting(context)) {
            Toast.makeText(VideoSettingsManager.getInstance().getContext(), R.string.turn_up_audio,
                    Toast.LENGTH_SHORT).show();
        }
        // A default agent text is set first, because setWaiTorInfo below keeps it when it skips
        // the update or gets empty data.
        tvService.setText(R.string.waitor_service);
        // The first tick runs at once and moves secondCount from 0 to 1, so the clock first shows
        // 00:00:01.
        upTimeHandler.postDelayed(timeRunnable, 0);
        // If no updateWaitorInfo call came before this, this call only sets hasSetWaitorInfo and
        // the bean is ignored.
        setWaiTorInfo(mWaitorInfoBean);
    }

    @Override
    public void updateHangonUI() {

    }

    private void initVariables() {
        // Looper.myLooper() binds each handler to the thread calling initLayoutView, normally the
        // main thread, so the runnables may update views.
        upTimeHandler = new Handler(Looper.myLooper());
        timeDelayHandler = new Handler(Looper.myLooper());
        timeCountHandler = new Handler(Looper.myLooper());
        // The first countdown tick comes one second after the layout is built.
        timeCountHandler.postDelayed(timeCountRunnable, 1000);
        // The agent-info skip is re-armed each time a layout is built.
        hasSetWaitorInfo = false;
    }

    /**
     * Call-duration clock. Each run moves the counter up by one and re-posts itself one second
     * later, until unregister removes it.
     */
    Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {
            secondCount++;
            // Splits elapsed seconds into hours, minutes and seconds. For example, secondCount 3725
            // gives 1, 2 and 5 and shows "01:02:05". Each part is zero-padded to two digits; hours
            // of 100 or more print in full.
            hour = secondCount / (60 * 60);
            minute = (secondCount % 3600) / 60;
            sec = secondCount % 60;

            if (hour < 10) {
                hh = "0" + hour;
            } else {
                hh = hour + "";
            }
            if (minute < 10) {
                mm = "0" + minute;
            } else {
                mm = minute + "";
            }
            if (sec < 10) {
                ss = "0" + sec;
            } else {
                ss = sec + "";
            }
            tvTime.setText(hh + ":" + mm + ":" + ss);
            // Self re-posting keeps the clock running. A post that is pending when updateTalkingUI
            // runs again would start a second chain of ticks.
            upTimeHandler.postDelayed(this, 1000);
        }

    };


    private View.OnClickListener ecarVideoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both close buttons, the in-call one and the waiting one, end the call through the
            // listener and then stop the timers.
            if (v.getId() == R.id.ib_close_video) {
                mCallUIClickListener.onCallUIEndCall();
                removeCallUI();
            } else if (v.getId() == R.id.ib_wait_close) {
                mCallUIClickListener.onCallUIEndCall();
                removeCallUI();
            } else if (v.getId() == R.id.ib_add_help) {
                mCallUIClickListener.onCallPhone();
            } else if (v.getId() == R.id.ib_silent) {
                // Toggles the mute state. Becoming silent shows the unpressed drawable and leaving
                // it shows the pressed one, and the listener always gets the new state.
                if (!isSilent) {
                    ibSilent.setBackgroundResource(R.drawable.silence_unpressed);
                    isSilent = true;
                } else {
                    isSilent = false;
                    ibSilent.setBackgroundResource(R.drawable.silence_pressed);
                }
                mCallUIClickListener.onCallSilent(isSilent);
            }
        }
    };

    Runnable timeCountRunnable = new Runnable() {

        @Override
        public void run() {
            // Waiting countdown, one tick per second. secondCount runs from 89 down to 0, so an
            // unanswered call ends about 90 s after initVariables posts the first tick.
            secondCount--;
            // While at least 30 seconds remain, the label shows the seconds left until priority
            // handling. For example, 89 shows " 59…". At 30 this writes " 0…", which the 30 branch
            // below then replaces with the priority text. Below 30 the label is left as it is.
            if (secondCount >= 30) {
                String num = secondCount - 30 + "";
                tvTime.setText(" ".concat(num) + "秒内无人应答会为您优先处理");
            }
            if (secondCount == 0) {
                LogUtil.e(TAG, "90秒没有坐席应答，主动挂断电话");
                // The ending toast depends on VideoSettingsManager.isPlaying: one message while it
                // is true, a busy message otherwise.
                if (VideoSettingsManager.isPlaying) {
                    Toast.makeText(VideoSettingsManager.getInstance().getContext(),
                            context.getString(R.string.service_out),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(VideoSettingsManager.getInstance().getContext(),
                            context.getString(R.string.service_busy),
                            Toast.LENGTH_LONG).show();

                }
                // This branch does not re-post, so the countdown ends here. Ending the call is
                // handed to the listener; this method does not call removeCallUI itself.
                timeCountHandler.removeCallbacks(timeCountRunnable);
                mCallUIClickListener.onCallUIEndCall();
            } else {
                if (secondCount == 30) {
                    tvTime.setText("正在为您优先处理");
                } else if (secondCount == 75) {

                } else if (secondCount == 60) {

                } else if (secondCount == 40) {
                    if (VideoSettingsManager.noWaitor) {

                    }
                }
                // Every non-zero tick schedules the next one, so the chain runs until it reaches
                // zero or unregister removes it.
                timeCountHandler.postDelayed(timeCountRunnable, 1000);
            }
        }
    };


    @Override
    public void removeCallUI() {

        // Only the two timers are stopped. The inflated views stay with whoever added them.
        unregister();


    }

    @Override
    public void setOnCallListener(CallUIClickListener listener) {
        // Must be set before any button click or countdown expiry, since both call the listener
        // with no null check.
        mCallUIClickListener = listener;
    }

    @SuppressLint("InflateParams")
    private View initLayout() {
        View sView = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 首先确定Tencent|Netease|Zego sdk
        switch (VideoSettingsManager.sdkProvider) {
            case "网易":
                initNetEaseView(sView);
                break;
            case "腾讯":
                initTencentView(sView);
                break;
            case "即构":
                if (MachineConfig.getInstance().isBigScreen()) {
                    sView = inflater.inflate(R.layout.dpj_frament_rescue_live_new, null);
                } else {
                    sView = inflater.inflate(R.layout.frament_rescue_live_new, null);
                }
                initZegoView(sView);
                break;

            default:
                if (MachineConfig.getInstance().isBigScreen()) {
                    sView = inflater.inflate(R.layout.dpj_frament_rescue_live_new, null);
                } else {
                    sView = inflater.inflate(R.layout.frament_rescue_live_new, null);
                }
                initZegoView(sView);
                break;
        }


        // Runs for every provider branch, so the waiting countdown starts as soon as the layout is
        // built.
        initVariables();//初始化申请变量
        return sView;
    }

    private void initNetEaseView(View sView) {

    }

    private void initZegoView(View sView) {
        fragment_live = sView.findViewById(R.id.fragment_live);
        mRlytControlHeader = sView.findViewById(R.id.rlyt_control_header);
        ibClose = (ImageButton) sView.findViewById(R.id.ib_close_video);
        ibAddHelp = (ImageButton) sView.findViewById(R.id.ib_add_help);
        ibWaitClose = (ImageButton) sView.findViewById(R.id.ib_wait_close);
        ibSilent = sView.findViewById(R.id.ib_silent);
        llCurrentAddress = (LinearLayout) sView.findViewById(R.id.ll_current_address);
        tvCurrentAddress = (TextView) sView.findViewById(R.id.tv_current_address);
        tvRescueStep = (TextView) sView.findViewById(R.id.tv_rescue_step);
        tvWaitRescueStep = (TextView) sView.findViewById(R.id.tv_wait_rescue_step);
        llRescueStep = (LinearLayout) sView.findViewById(R.id.ll_rescue_step);
        llVideoControl = (LinearLayout) sView.findViewById(R.id.llyt_control);
        llWaitRescueStep = (LinearLayout) sView.findViewById(R.id.ll_wait_rescue_step);
        tvService = (TextView) sView.findViewById(R.id.tv_service);
        tvTime = (TextView) sView.findViewById(R.id.tv_time);
        ivIdPhoto = sView.findViewById(R.id.iv_id_photo);
        llWait = sView.findViewById(R.id.ll_video_wait);
        flMainContent = sView.findViewById(R.id.main_content);
        tvOpenMember = sView.findViewById(R.id.tv_open_member);
        tvType = sView.findViewById(R.id.tv_type);
        ivAccidentType = sView.findViewById(R.id.iv_accident_type);
        // The address text is hidden but still takes up its layout space.
        tvCurrentAddress.setVisibility(View.INVISIBLE);


        ivVideoQuality = sView.findViewById(R.id.iv_video_quality);

        // 自由模式播放View
        ViewLive vlBigView = (ViewLive) sView.findViewById(R.id.vl_big_view);
        // List order is the big view first, then small views 1 and 2, with any view missing from
        // the layout skipped. getVideoShowView hands callers this same order.
        if (vlBigView != null)
            mListViewLive.add(vlBigView);
        ViewLive vlSmallView1 = sView.findViewById(R.id.vl_small_view1);
        if (vlSmallView1 != null) {
            // Tapping a small view moves its content to the big view. The mZegoAVKit value used is
            // the one held at the moment of the click.
            vlSmallView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vlSmallView1.toFullScreen(vlBigView, mZegoAVKit);
                }
            });
            mListViewLive.add(vlSmallView1);
        }
        ViewLive vlSmallView2 = sView.findViewById(R.id.vl_small_view2);
        if (vlSmallView2 != null) {
            vlSmallView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vlSmallView2.toFullScreen(vlBigView, mZegoAVKit);
                }
            });
            mListViewLive.add(vlSmallView2);
        }


        // All four buttons share one listener that tells them apart by view id.
        ibClose.setOnClickListener(ecarVideoListener);
        ibWaitClose.setOnClickListener(ecarVideoListener);
        ibAddHelp.setOnClickListener(ecarVideoListener);
        ibSilent.setOnClickListener(ecarVideoListener);
        // Maps the service type to its label and to an icon for big or normal screens. Types 2 and
        // 4 share the life-rescue label. Types 1, 5, 6, 7 and 17 share the guidance icon. Any type
        // not listed keeps the label and icon from the layout.
        switch (sosType) {
            case 1:
                tvType.setText("导航一键通");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_guidance);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.guide);
                }
                break;
            case 2:
                tvType.setText("生命救援");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_liferescue);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.liferescue);
                }
                break;
            case 3:
                tvType.setText("道路救援");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_roadrescue);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.road_rescue);
                }
                break;
            case 4:
                tvType.setText("生命救援");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_liferescue);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.liferescue);
                }
                break;
            case 5:
                tvType.setText("设置地址（家)");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_guidance);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.guide);
                }
                break;
            case 6:
                tvType.setText("设置地址（公司)");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_guidance);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.guide);
                }
                break;
            case 7:
                tvType.setText("设置地址（外出)");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_guidance);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.guide);
                }
                break;
            case 11:
                tvType.setText("疲劳驾驶陪聊");
                // Type 11 also replaces the form value given to the constructor.
                form = "intercomFatigueAccompany";
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_tiredchat);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.tiredchat);
                }
                break;
            case 13:
                // Type 13 sets only the label; the icon stays as the layout defines it.
                tvType.setText("事故协助");
                break;
            case 14:
                tvType.setText("违章服务");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_peccanyservice);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.peccanyservice);
                }
                break;
            case 15:
                tvType.setText("爱车故障咨询");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_cartrouble);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.cartrouble);
                }
                break;
            case 16:
                tvType.setText("添加车辆信息");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_peccanyservice);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.peccanyservice);
                }
                break;
            case 17:
                tvType.setText("回拨呼叫");
                if (MachineConfig.getInstance().isBigScreen()) {
                    ivAccidentType.setBackgroundResource(R.drawable.dpj_guidance);
                } else {
                    ivAccidentType.setBackgroundResource(R.drawable.guide);
                }
                break;
        }

    }

    private void initTencentView(View sView) {

    }

    @Override
    public LinkedList<ViewLive> getVideoShowView() {
        // Returns the live list itself, so changes a caller makes to it also change this object's
        // list.
        return mListViewLive;
    }


    private void unregister() {
        // Both handlers are null if initLayoutView never ran, so each removal is guarded.
        if (timeCountHandler != null)
            timeCountHandler.removeCallbacks(timeCountRunnable);
        if (upTimeHandler != null)
            upTimeHandler.removeCallbacks(timeRunnable);


    }

}
