/*
 * Keeps the video call client's shared state in static fields, reached through a lazily created
 * singleton that wraps a ZegoAVKit instance. initSDK has to run first. It stores the Context,
 * records whether the formal or test environment is used and builds the SessionWebSocket with this
 * class's handler. For the "即构" provider it then sets up the ZEGO kit, JPush and GPS updates.
 * Static helpers reload the registration bean that PreferenceUtil keeps under
 * "com.synedex.rescue.register.info.bean" to work out membership, request paths and identifiers.
 * releaseSDK tears the kit down and clears the singleton, so the next getInstance builds a new
 * one.
 */
package com.synedex.ecarvideocall.call.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.synedex.ecarvideocall.call.Bean.RegisterInfoBean;
import com.synedex.ecarvideocall.call.data.http.HttpConfig;
import com.synedex.ecarvideocall.call.data.local.bean.register.NewCheckBean;
import com.synedex.ecarvideocall.call.data.local.bean.register.ServiceItem;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.websocket.SessionWebSocket;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAvConfig;

import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

/**
 * Instance setters write to static fields, so each value is shared by the whole process and
 * outlives a released singleton.
 */
public class VideoSettingsManager {
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        VideoSettingsManager.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        VideoSettingsManager.userName = userName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        VideoSettingsManager.channelId = channelId;
    }

    public String getPlayStreamId() {
        return playStreamId;
    }

    public void setPlayStreamId(String playStreamId) {
        VideoSettingsManager.playStreamId = playStreamId;
    }

    /**
     * Builds a new id on every call rather than returning the stored one, and overwrites
     * publishStreamId with it. nextInt(60000) gives 0 to 59999, so a draw of 1234 with terminal
     * "T9" yields "1234T9ecarTerminal". Any exception while reading the terminal, such as a null
     * bean or a null terminal, falls back to "1234ecarTerminal".
     */
    public String getPublishStreamId() {
        String terminalId;
        Random random = new Random();
        try {
            terminalId = newRegisterInfoBean.getTerminal().getTerminalId();
        } catch (Exception e) {
            terminalId = "";
            e.printStackTrace();
        }
        if (StringUtils.isNotEmpty(terminalId)) {
            publishStreamId = String.valueOf(random.nextInt(60000)) + terminalId + "ecarTerminal";
        } else {
            publishStreamId = String.valueOf(random.nextInt(60000)) + "ecarTerminal";
        }
        return publishStreamId;
    }

    public void setPublishStreamId(String publishStreamId) {
        VideoSettingsManager.publishStreamId = publishStreamId;
    }

    /**
     * getMemberState returns IS_MEMBER_ON or IS_NOT_MEMBER.
     */
    public static final int IS_MEMBER_ON = 1;
    public static final int IS_MEMBER_OFF = 2;
    public static final int IS_NOT_MEMBER = 0;

    public static boolean checkClient;
    public static boolean hasUploadRescueInfo;
    public static boolean hasHangOn;
    public static boolean isNotify;
    public static boolean noWaitor;
    public static boolean hasDownloadNavi;
    public static boolean isDial;
    public static boolean isError;
    public static boolean isPlaying;

    /**
     * Call-wide values read and written from anywhere in the process, with no locking.
     */
    public static String three_channelId = "";
    public static String userId = "";
    public static String playStreamId;
    public static String thirdPartyPlayStreamID;
    public static String userName = "";
    public static String channelId = "";
    public static String publishStreamId = "";
    public static String rescueSessionId = "";
    public static String lat;
    public static String lng;
    public static String seatName;
    private static String registrationId;
    private static String osType = "Android";
    private static String appName = "EcarRescue";
    /**
     * 是不是会员的标记
     */
    public static String isMember = "0";
    /**
     * Boxed value returned as-is by getIsCallBack, starting at 0.
     */
    private static Integer isCallBack = 0;
    public static RegisterInfoBean newRegisterInfoBean;
    private static String idCode = "";
    private static String opId = "";
    private static boolean hasInitZEGOSDK;

    private static final String version = "1.0.1";
    private ZegoAVKit mZegoAVKit = null;
    private ZegoAvConfig mZegoAvConfig = null;
    /**
     * Set by getInstance and cleared by releaseZegoSdk.
     */
    private static VideoSettingsManager sInstance;
    /**
     * Chooses the branch taken in initSDK and releaseSDK. A value matching none of the three cases
     * makes both methods do nothing.
     */
    public static String sdkProvider = "即构";

    public static SessionWebSocket sessionWebSocket;

    private NewCheckBean newCheckBean;
    private Context context;
    public Location location;
    /**
     * Kept static so formListenerGetLocation can unregister the listener from an earlier call
     * before it registers a new one.
     */
    static LocationManager locationManager;
    static LocationListener locationListener;
    public static ArrayList<ServiceItem> serviceItems;

    /**
     * The kit is only constructed here. Its init call waits until initZegoSdk.
     */
    private VideoSettingsManager() {

        /* 创建ZEGO SDK对象 */
        mZegoAVKit = new ZegoAVKit();
    }


    /**
     * Double-checked creation that synchronizes on the MediaStore.Video class object, so callers
     * share one instance until releaseZegoSdk clears it.
     */
    public static VideoSettingsManager getInstance() {
        if (sInstance == null) {
            synchronized (MediaStore.Video.class) {
                if (sInstance == null) {
                    sInstance = new VideoSettingsManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The context is stored before anything else because formListenerGetLocation reads
     * this.context to get the LocationManager and to check permission.
     */
    public void initSDK(Context context, boolean isFormalSDK) {
        //进入通话页面前初始化 SDK
        this.context = context;
        LogUtil.e("VideoSettingsManager", "initSDK start============= 1.0.4  isFormalSDK" + isFormalSDK);
        setWebSocketEnvironMent(context, isFormalSDK);
        switch (sdkProvider) {
            case "腾讯":
                initTencentSdk(context);
                break;
            case "网易":
                initNetEaseSdk(context);
                break;
            case "即构":
                initZegoSdk(context, isFormalSDK);
                initJpushSDK(context, isFormalSDK);
                formListenerGetLocation();
                break;
        }
    }

    private void initJpushSDK(Context context, boolean isFormalSDK) {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(context);
        // Keeps the id JPush returns right after init, so getRegistrationId returns whatever was
        // available at this moment.
        registrationId = JPushInterface.getRegistrationID(context);
    }

    /**
     * 设置websocket的正式和测试环境
     */
    private void setWebSocketEnvironMent(Context context, boolean isFormalSDK) {
        // Saves the environment flag in preferences and also sets it on HttpConfig.
        PreferenceUtil.getInstance().setBooleanValue("com.synedex.set.websocket.environment", isFormalSDK);
        HttpConfig.IS_FORMAL_ENVIRONMENT = isFormalSDK;
        // Each call builds a new socket that wraps the handler field, so openWebSocket and
        // closeWebSocket act on the latest one.
        sessionWebSocket = new SessionWebSocket(context, handler);
    }

    private void initNetEaseSdk(Context context) {
    }

    private void initTencentSdk(Context context) {
    }

    /**
     * 即构的 appid，sign 配置，需要在 ZEGO 官网 (console.zego.im) 注册申请获取
     */
    private void initZegoSdk(Context context, boolean isFormalSDK) {
        // Repeated initSDK calls skip this whole block, which leaves the kit and the channel, user
        // and publish ids from the first run untouched until releaseZegoSdk resets the flag.
        if (hasInitZEGOSDK) {
            LogUtil.e("GifHeaderParser", "hasInitZEGOSDK");
            return;
        }
        String terminalId;
        mZegoAVKit.setBusinessType(2);
        mZegoAVKit.setTestEnv(false);
        mZegoAVKit.setBusinessType(2);
        // 签名串为长度32字节的byte[]（占位值）
        byte[] signkey = new byte[32];
        // app id 为占位值
        mZegoAVKit.init(0L, signkey, context);
        LogUtil.i("VideoSettingsManager", "initSDK  inited=============");

        /* 初始化ZEGO SDK配置项 使用低配置 */
        mZegoAvConfig = new ZegoAvConfig(ZegoAvConfig.Level.Low);

        /* ZEGO SDK屏幕方向配置 竖屏 */
        mZegoAVKit.setAppOrientation(Configuration.ORIENTATION_PORTRAIT);

        // The low-level config object is stored in mZegoAvConfig as well, so getZegoAvConfig
        // returns what the kit was given.
        mZegoAVKit.setAVConfig(mZegoAvConfig);
        //随机数
        Random random = new Random();
        hasInitZEGOSDK = true;



        // channelId and userId are each a random number from 0 to 59999 as a string, for example
        // "4821".
        channelId = String.valueOf(random.nextInt(60000));
        userId = String.valueOf(random.nextInt(60000));
        try {
            terminalId = newRegisterInfoBean.getTerminal().getTerminalId();
        } catch (Exception e) {
            terminalId = "";
            e.printStackTrace();
        }
        // Here the terminal id comes before the random number. With terminal "T9" and a draw of
        // 4821 the result is "T94821ecarTerminal". If the terminal lookup fails, it is
        // "4821ecarTerminal".
        publishStreamId = terminalId + String.valueOf(random.nextInt(60000)) + "ecarTerminal";
    }

    /**
     * Only the ZEGO branch releases anything.
     */
    public void releaseSDK() {
        LogUtil.e("GifHeaderParser", "releaseSDK");
        switch (sdkProvider) {
            case "腾讯":
                break;
            case "网易":
                break;
            case "即构":
                releaseZegoSdk();
                break;
        }
    }

    private void releaseZegoSdk() {
        // unInit has to run while the reference is still set. After this, getZegoAVKit on the old
        // instance returns null, and getInstance creates a new instance with a fresh,
        // uninitialised kit.
        mZegoAVKit.unInit();
        mZegoAVKit = null;
        sInstance = null;
        hasInitZEGOSDK = false;
    }

    public ZegoAVKit getZegoAVKit() {
        return mZegoAVKit;
    }

    /**
     * 修改配置
     */
    public void setZegoConfig(ZegoAvConfig zegoAvConfig) {
        mZegoAvConfig = zegoAvConfig;
        mZegoAVKit.setAVConfig(zegoAvConfig);
    }

    public ZegoAvConfig getZegoAvConfig() {
        return mZegoAvConfig;
    }

    /**
     * 根据用户身份跳转接口请求
     *
     * @param requestType FatigueAccompany = "FatigueAccompany";//疲劳陪护
     *                    CarTrouble = "CarTrouble";//车辆故障
     *                    AccidentGuide = "AccidentGuide";//交通事故
     *                    PeccancyService = "PeccancyService";//违章代办
     *                    LifeRescue = "LifeRescue";//语音救援
     * @return
     */
    public static String getRequestType(String requestType) {
        String typeUrl = "videoLifeRescue";
        switch (requestType) {
            case "Navi":
                typeUrl = "intercomNavi";
                break;
            case "LifeRescue":
                return "videoLifeRescue";
            case "FatigueAccompany":
                typeUrl = "intercomFatigueAccompany";
                break;
            case "RoadRescue":
                typeUrl = "intercomRoadRescue";
                break;
            case "AccidentGuide":
                typeUrl = "intercomAccidentGuide";
                break;
            case "PeccancyService":
                typeUrl = "intercomPeccancyService";
                break;
            case "CarTrouble":
                typeUrl = "intercomCarTrouble";
                break;
            default:
                break;

        }
        // This check uses the bean already in memory. getMemberState, called next, reloads it from
        // preferences.
        if (newRegisterInfoBean == null) {
            LogUtil.e("GifHeaderParser", "getReNewBean为空");
            return typeUrl;
        }
        //非会员直接使用默认接口
        if (getMemberState() == IS_NOT_MEMBER) {
            return typeUrl;
        } else {
            ArrayList<ServiceItem> items = newRegisterInfoBean.getServiceItem();
            if (items != null) {
                for (ServiceItem serviceItem : items) {
                    if (requestType.contains(serviceItem.getItemCode())) {
                        //根据服务能力拼接接口类型
                        String videoType = getVideoType(serviceItem.getServiceAbility());
                        if (StringUtils.isEmpty(videoType)) {
                            videoType = "intercom";
                        }
                        typeUrl = videoType + requestType;
                    }
                }
            }
        }
        return typeUrl;
    }

    /**
     * Joins the terminal id and the current time in milliseconds, so terminal "T9" at millis 1000
     * gives "T91000", and without a terminal it gives "1000". The result is also stored in opId.
     */
    public static String getOpId() {
        String terminalId;
        try {
            terminalId = newRegisterInfoBean.getTerminal().getTerminalId();
            LogUtil.i("VideoSettingsManager", "initSDK  registerInfoBean=============");
        } catch (Exception e) {
            terminalId = "";
            e.printStackTrace();
        }
        if (StringUtils.isNotEmpty(terminalId)) {
            opId = terminalId + String.valueOf(System.currentTimeMillis());
        } else {
            opId = String.valueOf(System.currentTimeMillis());
        }
        return opId;
    }

    /**
     * 获取会员状态的方法
     * return 0是非会员 1会员
     *
     * @return
     */
    public static int getMemberState() {
        // Reloads the stored bean on every call and replaces newRegisterInfoBean and serviceItems,
        // which other static helpers then read. It returns IS_MEMBER_ON only when success is
        // "true" and a used item has a code contained in "RoadRescue". A null bean, "false", any
        // other success value or no such item all give IS_NOT_MEMBER.
        newRegisterInfoBean = (RegisterInfoBean) PreferenceUtil.getInstance().getObjectFromString("com.synedex.rescue.register.info.bean");
        if (newRegisterInfoBean == null) {
            return IS_NOT_MEMBER;
        }
        if ("true".equals(newRegisterInfoBean.getSuccess())) {
            serviceItems = newRegisterInfoBean.getServiceItem();
            if (serviceItems != null) {
                for (ServiceItem serviceItem : serviceItems) {
                    if ("RoadRescue".contains(serviceItem.getItemCode())) {
                        if (serviceItem.isUsed()) {
                            return IS_MEMBER_ON;
                        }
                    }
                }
            }
        } else if ("false".equals(newRegisterInfoBean.getSuccess())) {
            return IS_NOT_MEMBER;
        }
        return IS_NOT_MEMBER;
    }

    public static String getIdCode() {

        // If the bean is null, or reading the terminal throws, the IMEI from the previous
        // successful call is returned, or "" if there was none.
        newRegisterInfoBean = (RegisterInfoBean) PreferenceUtil.getInstance().getObjectFromString("com.synedex.rescue.register.info.bean");
        try {
            if (newRegisterInfoBean != null) {
                idCode = newRegisterInfoBean.getTerminal().getImei();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idCode;
    }


    public static String getAppName() {
        return appName;
    }

    public static String getOsType() {
        return osType;
    }

    public static Integer getIsCallBack() {
        return isCallBack;
    }

    public static void setIsCallBack(Integer isCallBack) {
        VideoSettingsManager.isCallBack = isCallBack;
    }

    public static RegisterInfoBean getNewRegisterInfoBean() {
        return newRegisterInfoBean;
    }

    public static void setNewRegisterInfoBean(RegisterInfoBean newRegisterInfoBean) {
        VideoSettingsManager.newRegisterInfoBean = newRegisterInfoBean;
    }

    public String getSdkProvider() {
        return sdkProvider;
    }

    public void setSdkProvider(String sdkProvider) {
        VideoSettingsManager.sdkProvider = sdkProvider;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * 全局监听GPS的变化
     */
    public void formListenerGetLocation() {

        // Removes the earlier listener first so repeated initSDK calls do not stack GPS
        // subscriptions. initSDK must have set context, because it is dereferenced here.
        VideoSettingsManager manager = VideoSettingsManager.getInstance();
        if (manager != null) {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {

                // Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                // Provider被enable时触发此函数，比如GPS被打开
                @Override
                public void onProviderEnabled(String provider) {

                }

                // Provider被disable时触发此函数，比如GPS被关闭
                @Override
                public void onProviderDisabled(String provider) {

                }

                // 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
                @Override
                public void onLocationChanged(Location location) {
                    LogUtil.e("GPS", "GPSChanged" + location.getLatitude() + location + location.getLongitude());
                    // Coordinates are stored as decimal strings in the static lat and lng fields;
                    // only this callback assigns them.
                    lat = location.getLatitude() + "";
                    lng = location.getLongitude() + "";

                }
            };

            //检查权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // 使用gpsProvider获取坐标
                // 参数分别是provider类型、time（ms）、distance（m）和listener
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, locationListener);
            }
        }
    }

    public static String getRegistrationId() {
        return registrationId;
    }

    public static void setRegistrationId(String registrationId) {
        VideoSettingsManager.registrationId = registrationId;
    }

    public void openWebSocket() {
        // Needs initSDK to have created sessionWebSocket, since the field is dereferenced
        // directly.
        sessionWebSocket.connectSocket();
    }

    public void closeWebSocket() {
        sessionWebSocket.closeSocket();
    }

    public static String getVersion() {
        return version;
    }

    /**
     * 根据服务能力,判断属于什么服务
     * ServiceAbility	int(10)	必填	服务能力(1: 单向实时视频 2: 双向实时视频 3: 单向轨迹视频 4: 双向操做视频)
     *
     * @param serviceAbility
     * @return String
     */
    public static String getVideoType(int serviceAbility) {
        String videoType = "video";
        switch (serviceAbility) {
            case 1:
                videoType = "intercom";
                break;
            case 2:
                videoType = "video";
                break;
            default:
                break;


        }
        return videoType;
    }


    /**
     * webSocket消息的处理,暂时未处理任何消息
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                    break;
                case 0:
                    break;
                case 1:

                    break;
                case 2:

                    break;
                case 98989898:

                    break;
            }
        }
    };
}
