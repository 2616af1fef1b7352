/*
 * Runs the emergency rescue screen. It first resolves the default device's IMEI and ICCID, then
 * drives a chain of HTTP calls through one shared listener: the register-info reply requests push
 * binding, the binding reply requests the WebSocket config, and the config reply reconnects the
 * static socket. Clicks on the life rescue, road rescue and logout tiles read the register info
 * that this chain saved, either from VideoSettingsManager or from preferences under the same key.
 * A push broadcast, a message to the handler registered with the application, or a busy result
 * from a call screen can each open the rescue dialog or start a call.
 */
package com.car.control.ecarrescue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.car.cloud.DeviceInfo;
import com.car.cloud.CloudSession;
import com.car.control.AlwaysFailedHandler;
import com.car.control.BaseActivity;
import com.car.control.CarControlApplication;
import com.car.control.PermissionRationale;
import com.car.control.R;
import com.car.control.cloud.CloudConfig;
import com.car.control.ecarrescue.actions.PushKeys;
import com.car.control.ecarrescue.actions.RescueUtils;
import com.car.control.ecarrescue.widgets.NotVIPDialog;
import com.car.control.ecarrescue.widgets.RescueDialog;
import com.synedex.ecarvideocall.call.Bean.BindPushRelaitonBean;
import com.synedex.ecarvideocall.call.Bean.RegisterInfoBean;
import com.synedex.ecarvideocall.call.base.BaseAcitivity;
import com.synedex.ecarvideocall.call.data.local.bean.ws.WSConfigBean;
import com.synedex.ecarvideocall.call.data.local.bean.ws.WebSocketConfigBean;
import com.synedex.ecarvideocall.call.handlecall.HttpListener;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.utils.HttpUtils;
import com.synedex.ecarvideocall.call.utils.JsonParsingUtils;
import com.synedex.ecarvideocall.call.utils.PreferenceUtil;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;
import com.synedex.ecarvideocall.call.websocket.SessionWebSocket;
import com.synedex.ecarvideocall.call.websocket.WebSocketConfig;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.util.List;

public class EcarrescueActivity extends BaseAcitivity implements View.OnClickListener {

    /**
     * Static, so one socket object outlives each instance of this screen. It is built once with
     * the application context, and later visits only call connectSocket on it again.
     */
    private static SessionWebSocket webSocket;
    private RescueActionReceiver receiver = null;
    private IntentFilter intentFilter;

    private Context context;
    private RescueDialog rescueDialog;
    private NotVIPDialog notVipDialog;
    private PercentRelativeLayout lifeRescueLayout, roadRescueLayout, logoutLayout;

    /**
     * These defaults match the life rescue call. Both are overwritten before each call starts: 2
     * with "videoLifeRescue" for life rescue, and 3 with "intercomRoadRescue" for road rescue.
     */
    private String formType = "videoLifeRescue";
    private int callType = 2, rescueType;
    /**
     * Never reassigned in this class, so every call started here passes "0".
     */
    private String sosRequestType = "0";
    /**
     * Empty until onCreate fills them. They are sent with the register request, shown on screen,
     * stored after a successful push binding, and used again to unbind at logout.
     */
    private String iccid = "";
    private String imei = "";
    public boolean active = false;
    private RegisterInfoBean registerInfo;
    private BindPushRelaitonBean bindPushRelation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_safe_service);

        context = EcarrescueActivity.this;
        // initViews runs before the device checks, so the receiver is already registered when an
        // early finish happens, and the unregister in onDestroy has a matching registration.
        initViews();
        requestPermissions();
        try {
            DeviceInfo di = CloudConfig.getCloudSession().getDefaultDevice();

            if (di == null) {
                Toast.makeText(this, "请先绑定设备", Toast.LENGTH_SHORT).show();
                EcarrescueActivity.this.finish();
                return;
            }

            if (!di.imei.isEmpty() && !di.iccid.isEmpty()) {
                iccid = di.iccid;
                imei = di.imei;
            } else {
                // 设备信息不完整时，读取SP中同一设备的信息
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                String deviceSn = sharedPreferences.getString("currentDeviceSn", "");// 设备编号
                // If the stored serial belongs to a different device, both values stay empty and
                // the check below ends the screen.
                if (di.serialNum.equals(deviceSn)) {
                    iccid = sharedPreferences.getString("currentDeviceIccid", "");
                    imei = sharedPreferences.getString("currentDeviceImei", "");
                }
            }

            // Example: the device has an IMEI but an empty ICCID, and the stored serial is for
            // another device. Both values then stay "", the cloud session is asked to fetch them
            // for this serial, and the screen closes before any socket or HTTP work starts.
            if (imei.isEmpty() || iccid.isEmpty()) {
                Toast.makeText(this, "获取设备信息失败，请稍后再试", Toast.LENGTH_SHORT).show();
                CloudSession.fetchImeiIccid(di.serialNum);
                EcarrescueActivity.this.finish();
                return;
            }
        } catch (Exception e) {
            // An exception here only shows a toast. Setup continues below with whatever values
            // were set before it was thrown.
            Toast.makeText(this, "自动登录异常", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // A logout releases the video SDK; the next visit sets it up again as the app start does.
        if (VideoSettingsManager.getInstance().getContext() == null) {
            VideoSettingsManager.getInstance().initSDK(getApplicationContext(), true);
        }
        if (webSocket == null) {
            webSocket = new SessionWebSocket(getApplicationContext(), getControlApplication().webSocketListener);
        }
        // Connects now, and connects again once the WebSocket config reply arrives in
        // httpListener.
        webSocket.connectSocket();// 连接WebSocket

        //发送注册请求
        HttpUtils.getRegisterInfo(iccid, imei, httpListener);

        BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.ecarrescue));
        ((TextView) findViewById(R.id.imei)).setText("IMEI: " + imei);
        ((TextView) findViewById(R.id.iccid)).setText("ICCID: " + iccid);
        // 清除极光推送的通知
        JPushInterface.clearAllNotifications(EcarrescueActivity.this);

        // 注册消息处理器
        getControlApplication().registerHandler(handler);
    }

    @Override
    public void init() {

    }

    /**
     * Creates both dialogs and hooks up their listeners, makes this activity the click listener of
     * the three tiles, and registers the receiver for the push action.
     */
    private void initViews() {
        rescueDialog = new RescueDialog(this, R.style.translucent);
        notVipDialog = new NotVIPDialog(this, R.style.translucent);

        lifeRescueLayout = (PercentRelativeLayout) findViewById(R.id.rl_liferescue);
        roadRescueLayout = (PercentRelativeLayout) findViewById(R.id.rl_roadrescue);
        logoutLayout = (PercentRelativeLayout) findViewById(R.id.rl_logout);

        lifeRescueLayout.setOnClickListener(this);
        roadRescueLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        rescueDialog.setListener(rescueDialogListener);
        notVipDialog.setListener(notVipDialogListener);

        receiver = new RescueActionReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(PushKeys.jpushTypeAction);
        // From Android 13 a receiver must say whether other apps may send to it; the push prompt comes
        // from inside this app. Before 13 a signature permission only this app holds keeps others out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    protected CarControlApplication getControlApplication() {
        return (CarControlApplication) getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled. Only home leads to onBackPressed, which finishes
        // the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i("EcarrescueActivity", "onBackPressed()");
        BaseActivity.setActionBarMidtitleAndUpIndicator(this, getString(R.string.ecarrescue));
        finish();
    }

    /**
     * Asks for location, camera and microphone together. Granted permissions need no action, and
     * only permissions denied permanently lead to the AlwaysFailedHandler prompt.
     */
    private void requestPermissions() {
        AndPermission.with(this)
                .permission(Permission.Group.LOCATION, Permission.Group.CAMERA, Permission.Group.MICROPHONE)
                .rationale(new PermissionRationale())
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> grantedPermissions) {
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(@NonNull List<String> deniedPermissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(EcarrescueActivity.this, deniedPermissions)) {
                            new AlwaysFailedHandler(EcarrescueActivity.this).showAlwaysFailed(deniedPermissions);
                        }
                    }
                })
                .start();
    }

    @Override
    public void onClick(View view) {
        // Register info comes from VideoSettingsManager first, then from preferences under the key
        // the register reply writes. A value found in preferences is cached back into the manager,
        // so later clicks skip the preferences read.
        RegisterInfoBean registerInfoBean2 = VideoSettingsManager.getInstance().getNewRegisterInfoBean();
        if (registerInfoBean2 == null) {
            registerInfoBean2 = (RegisterInfoBean) PreferenceUtil.getInstance().getObjectFromString("com.synedex.rescue.register.info.bean");
            VideoSettingsManager.getInstance().setNewRegisterInfoBean(registerInfoBean2);
        }

        switch (view.getId()) {
            case R.id.rl_liferescue:
                // Without register info the click ends here. The return is skipped only if showing
                // the toast throws, and then the flow goes on to the checks below.
                if (registerInfoBean2 == null) {
                    try {
                        Toast.makeText(VideoSettingsManager.getInstance().getContext(), "未注册,请退出重新登录", Toast.LENGTH_SHORT).show();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Any exception from the socket check or the network test re-requests
                    // permissions and ends the click with a toast, so no call is started.
                    webSocket.checkClient();
                    if (!RescueUtils.isNetworkConnected(this)) {
                        Toast.makeText(EcarrescueActivity.this, getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    requestPermissions();
                    Toast.makeText(EcarrescueActivity.this, "异常：" + getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
                    return;
                }

                formType = "videoLifeRescue";
                callType = 2;
                RescueUtils.startEcarCallActivity(EcarrescueActivity.this, formType, callType, sosRequestType);
                break;
            case R.id.rl_roadrescue:
                if (registerInfoBean2 == null) {
                    try {
                        Toast.makeText(VideoSettingsManager.getInstance().getContext(), "未注册,请退出重新登录", Toast.LENGTH_SHORT).show();
                        return;
                    } catch (Exception e) {
                        requestPermissions();
                        e.printStackTrace();
                    }
                }
                try {
                    webSocket.checkClient();
                    if (!RescueUtils.isNetworkConnected(this)) {
                        Toast.makeText(EcarrescueActivity.this, getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(EcarrescueActivity.this, "异常：" + getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only a member state of 1 starts the road rescue call. Any other value, such as
                // 0, shows the non-member dialog instead.
                int memberH = VideoSettingsManager.getInstance().getMemberState();

                if (memberH == 1) {
                    formType = "intercomRoadRescue";
                    callType = 3;
                    RescueUtils.startEcarCallActivity(EcarrescueActivity.this, formType, callType, sosRequestType);
                } else {
                    notVipDialog.show();
                }
                break;
            case R.id.rl_logout:
                // Tears down in order: the SDK, then the socket, then push unbinding with this
                // device's IMEI and the push registration id, and finally closes the screen.
                VideoSettingsManager.getInstance().releaseSDK();
                VideoSettingsManager.getInstance().closeWebSocket();
                HttpUtils.unBindPushRelation("YOUR_APP_KEY", imei, VideoSettingsManager.getRegistrationId());

                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request codes 2 and 3 with result 90 react here. rescueType keeps the request code,
        // so the dialog's confirm button redials only when it is 2. For a road rescue result (3),
        // confirming just dismisses the dialog.
        if ((requestCode == 2 || requestCode == 3) && resultCode == 90) {
            rescueType = requestCode;
            rescueDialog.show();
            rescueDialog.setBackgroundImage(R.drawable.notice_customer_busy);
            rescueDialog.setDetermineText("重播");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        getControlApplication().unregisterHandler(handler);
    }

    /**
     * Reacts only to the push action registered in initViews. It marks a life rescue and shows the
     * dialog with the push background and a label showing 10s, so confirming starts a life rescue
     * call through rescueDialogListener.
     */
    private class RescueActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (PushKeys.jpushTypeAction.equals(action)) {
                rescueType = 2;
                rescueDialog.show();
                rescueDialog.setBackgroundImage(R.drawable.push_background);
                rescueDialog.setDetermineText("发起救援求助（10s）");
            }
        }
    }

    /**
     * Chooses the screen by type: 3 opens RoadRescueLiveActivity and any other type opens
     * RescueLiveActivity. It starts the screen for a result, so onActivityResult sees the request
     * code again. For example, the handler's call with type 2 and request code 2 opens
     * RescueLiveActivity, and a result of 90 from it brings back the redial dialog.
     */
    private void startLiveActivity(String form, int type, String sosRequestType, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("ECARCALL_FORM", form);
        intent.putExtra("ECARCALL_SOS_TYPE", type);
        intent.putExtra("ECARCALL_SOS_REQTYPE", sosRequestType);

        if (type == 3) {
            intent.setClass(getControlApplication(), RoadRescueLiveActivity.class);
        } else {
            intent.setClass(getControlApplication(), RescueLiveActivity.class);
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * Shared by the busy-redial and push paths. It checks the network first and leaves the dialog
     * open when offline, so it can be confirmed again later.
     */
    RescueDialog.DetermineListener rescueDialogListener = new RescueDialog.DetermineListener() {
        @Override
        public void onDetermine() {
            if (!RescueUtils.isNetworkConnected(context)) {
                Toast.makeText(context, context.getString(R.string.network_disconnect), Toast.LENGTH_SHORT).show();
                return;
            }

            if (rescueType == 2) {
                formType = "videoLifeRescue";
                callType = 2;
                RescueUtils.startEcarCallActivity(EcarrescueActivity.this, formType, callType, sosRequestType);
            }
            rescueDialog.dismiss();
        }
    };

    NotVIPDialog.RechargeListener notVipDialogListener = new NotVIPDialog.RechargeListener() {
    };

    /**
     * Registered with the application in onCreate, so messages the application routes to it arrive
     * on this screen. 1012 is ignored, 1014 is rebroadcast, and 1017 replaces the dialog with a
     * direct life rescue call.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1012:
                    break;
                // Forwards the message as a broadcast with the login-notice action and
                // connect_type "login", for any receiver of that action.
                case 1014:
                    Intent intent2 = new Intent();
                    intent2.setAction(PushKeys.loginNotAction);
                    intent2.putExtra("connect_type", "login");
                    sendBroadcast(intent2);
                    break;

                case 1017:
                    // 关闭重播对话框
                    if (rescueDialog != null)
                        rescueDialog.dismiss();
                    // 开启SOS救助-呼叫
                    startLiveActivity("videoLifeRescue", 2, "0", 2);
                    break;
            }
        }
    };

    /**
     * One listener serves every request, so replies are told apart by tag. Success replies move
     * the login chain forward. Failure replies for tags 3010, 3012 and 3018 show a toast, while
     * other failed tags are silent.
     */
    HttpListener httpListener = new HttpListener() {
        @Override
        public void onSuccess(String tag, String data) {
            Log.i("EcarrescueActivity", "onSuccess: " + data);
            switch (tag) {
                case "3017":
                    WebSocketConfigBean bean = JsonParsingUtils.jsonToObjectForFastJson(data, WebSocketConfigBean.class);
                    // The config counts only when success is exactly the string "true" and data is
                    // present. Both failure cases log the same message and leave the socket as it
                    // was.
                    if (bean != null && bean.getSuccess() != null && "true".equals(bean.getSuccess())) {
                        WSConfigBean webSocketConfig = bean.getData();
                        if (webSocketConfig != null) {
                            WebSocketConfig.setWebSocketConfig(webSocketConfig);
                            ((TextView) findViewById(R.id.imei)).setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            // 登录成功后 需要再次 打开 socket websocket
                            VideoSettingsManager.getInstance().openWebSocket();
                            // Reconnects the static socket after the new config is stored, because
                            // the first connect in onCreate ran before any config came back.
                            webSocket.connectSocket();
                        } else {
                            LogUtil.e("EcarrescueActivity", "【websocket 配置接口】：获取配置信息为空！");
                        }
                    } else {
                        LogUtil.e("EcarrescueActivity", "【websocket 配置接口】：获取配置信息为空！");
                    }
                    break;

                // Parses the reply twice: first loosely, to read success and errorMessage, then
                // into RegisterInfoBean. The bean is stored both in preferences and in
                // VideoSettingsManager before push binding is requested with the device IMEI.
                case "3009": {
                    JSONObject registerInfoObject = JSON.parseObject(data);
                    if (registerInfoObject != null) {
                        String success = registerInfoObject.getString("success");
                        if (success.equals("true")) {
                            registerInfo = JSONObject.parseObject(data, RegisterInfoBean.class);
                            if (registerInfo != null) {
                                Log.i("EcarrescueActivity", "registerInfoObject: " + JSONObject.toJSONString(registerInfo));

                                // 保存 RegisterInfoBean 到SP
                                PreferenceUtil.getInstance().setObjectToString("com.synedex.rescue.register.info.bean", registerInfo);
                                // 将 RegisterInfoBean 保存到 VideoSettingsManager
                                VideoSettingsManager.getInstance().setNewRegisterInfoBean(registerInfo);
                                // 进行推送信息绑定
                                HttpUtils.bindPushRelation("YOUR_APP_KEY", imei, VideoSettingsManager.getRegistrationId(), httpListener);

                                // 登录成功后 需要再次 打开 socket websocket
                                VideoSettingsManager.getInstance().openWebSocket();
                            } else {
                                Toast.makeText(context, "注册信息数据结构错误", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, registerInfoObject.getString("errorMessage"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                }

                // Whatever the outcome, exactly one WebSocket config request follows. The success
                // path with register info requests it and returns early, and every other path
                // reaches the request at the end of this case.
                case "3011":// 推送信息绑定
                    bindPushRelation = JSONObject.parseObject(data, BindPushRelaitonBean.class);

                    if (bindPushRelation != null) {
                        String success = bindPushRelation.getSuccess();
                        if (success != null && success.equals("true")) {
                            // 绑定成功
                            PreferenceUtil.getInstance().setStringValue("com.synedex.rescue.imei", imei);
                            PreferenceUtil.getInstance().setStringValue("com.synedex.rescue.iccid", iccid);

                            // 获取 RegisterInfoBean
                            RegisterInfoBean registerInfoBean = VideoSettingsManager.getInstance().getNewRegisterInfoBean();

                            // Reads the preferences copy only when the manager has none and
                            // preferences hold one. That copy is then cached back into the
                            // manager.
                            if (registerInfoBean == null
                                    && PreferenceUtil.getInstance().getObjectFromString("com.synedex.rescue.register.info.bean") != null) {
                                registerInfoBean = (RegisterInfoBean) PreferenceUtil.getInstance().getObjectFromString("com.synedex.rescue.register.info.bean");
                                // 将 RegisterInfoBean 保存到 VideoSettingsManager
                                VideoSettingsManager.getInstance().setNewRegisterInfoBean(registerInfoBean);
                            }

                            if (registerInfoBean != null) {
                                // 登录成功 ，获取 WebSocket 配置信息
                                HttpUtils.getWebSocketConfig(context, httpListener);
                                return;
                            } else {
                                Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // 获取 WebSocket 配置信息
                    HttpUtils.getWebSocketConfig(context, httpListener);
                    break;
            }
        }

        @Override
        public void onFailer(String tag, String errorCode, String errorMessage) {
            switch (tag) {
                case "3010":
                    Toast.makeText(context, "错误码：" + errorCode + ",错误信息：" + errorMessage, Toast.LENGTH_SHORT).show();
                    break;

                case "3012":
                    Toast.makeText(context, "错误码：" + errorCode + ",错误信息：" + errorMessage, Toast.LENGTH_SHORT).show();
                    break;

                case "3018":
                    Toast.makeText(context, "获取WebSocket地址失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
