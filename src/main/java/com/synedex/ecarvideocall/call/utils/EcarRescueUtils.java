/*
 * Static helpers that ask Android's connectivity and telephony services about network state and
 * show a short toast. Nested classes group the int and string codes used for call requests, help
 * types, skills, SDK provider labels and call states. The four network checks differ:
 * isNetworkOpen accepts mobile or wifi that is connected or still connecting, isNetworkConnected
 * accepts any network in the CONNECTED state, isWifiConnected accepts only wifi in that state, and
 * isNetworkSignal looks at the SIM and registered operator instead of data connectivity.
 */
package com.synedex.ecarvideocall.call.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.synedex.ecarvideocall.call.log.LogUtil;

public class EcarRescueUtils {
    private static final String TAG = "EcarRescueUtils";

    /**
     * 网络是否打开
     */
    public static boolean isNetworkOpen(Context mContext) {
        boolean isOnline = false;
        Object connectivtyServise = mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivtyServise != null){
            ConnectivityManager connectManager = (ConnectivityManager) connectivtyServise;
            if(connectManager != null){
                // Mobile is checked first, and wifi only when mobile is absent or down; a
                // connecting network already counts, so true does not mean data can flow yet.
                NetworkInfo gprs = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (gprs != null && gprs.isConnectedOrConnecting()){
                    isOnline = true;
                }else{
                    NetworkInfo wifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifi != null && wifi.isConnectedOrConnecting())
                        isOnline = true;
                }
            }
        }
        LogUtil.i(TAG, "isNetworkOpen:" + isOnline);
        return isOnline;
    }
    /**
     * 网络是否连接信号
     */
    public static boolean isNetworkSignal(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        // The SIM must be in the ready state; an absent, locked or otherwise not-ready SIM returns
        // false before the network is looked at.
        int simState = telephonyManager.getSimState();
        if (simState != TelephonyManager.SIM_STATE_READY) {
            return false;
        }
        // A known network type alone is not enough: the operator name must also be non-null and
        // non-empty, so a radio with a type but no operator name still reports false.
        int netState = telephonyManager.getNetworkType();
        if (netState != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            String netOperator = telephonyManager.getNetworkOperatorName();
            if (netOperator != null && !netOperator.isEmpty()) {
                return true;
            }
        }

        return  false;
    }

    public static boolean isNetworkConnected(Context mContext) {
        boolean connected = false;
        ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            // Scans every network the manager reports and stops at the first in the CONNECTED
            // state; CONNECTING does not count here, unlike isNetworkOpen.
            NetworkInfo[] networkInfo = conn.getAllNetworkInfo();
            if (networkInfo != null)
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        connected = true;
                        break;
                    }
                }
        }
        LogUtil.i(TAG, "isNetworkConnected:" + connected);
        return connected;
    }
    public static boolean isWifiConnected(Context mContext) {
        boolean connected = false;
        ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            NetworkInfo[] networkInfo = conn.getAllNetworkInfo();
            if (networkInfo != null)
                for (int i = 0; i < networkInfo.length; i++) {
                    // Type is tested before state, so a connected mobile network is ignored and
                    // only a connected wifi entry yields true.
                    if (networkInfo[i].getType() == ConnectivityManager.TYPE_WIFI) {
                        if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            connected = true;
                            break;
                        }
                    }
                }
        }
        LogUtil.i(TAG, "isWifiConnected:" + connected);
        return connected;
    }
	/**
	 * Shows the message as a short Toast; Toast.makeText needs a thread with a Looper, normally
	 * the main thread.
	 */
	public static void ttsAndToast(Context mContext, String message, boolean isPlay) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keys for values passed with a call request; the nested classes are non-static, but their
     * members are compile-time constants and can be read through the outer class name.
     */
    public class CallParam {
        public static final String ECARCALL_SOS_TYPE = "ECARCALL_SOS_TYPE";
        public static final String ECARCALL_FORM = "ECARCALL_FORM";

        public static final String ECARCALL_SOS_REQTYPE = "ECARCALL_SOS_REQTYPE";

        // 上次碰撞数据
        public static final String ECARCALL_COLLISION_BEAN = "ECARCALL_COLLISION_BEAN";
        // 上次异常数据
        public static final String ECARCALL_ABNORMEVENT_BEAN = "ECARCALL_ABNORMEVENT_BEAN";
    }

    /**
     * Request codes run from 2001 to 2013 with each value used once; 2012 is declared after 2013,
     * so declaration order is not numeric.
     */
    public class EcarCallRequestCode {
        public static final int NONE = 0;
        public static final int REQUEST_CODE_LIFE_RESCUE = 2001;// 生命救援
        public static final int REQUEST_CODE_ROAD_RESCUE = 2002;// 道路救援
        public static final int REQUEST_CODE_CHAT = 2003;// 聊天陪护
        public static final int REQUEST_CODE_GUIDANCE = 2004;// 导航
        public static final int REQUEST_CODE_AFTER_SERVICE = 2005;// 汽车快修
        public static final int REQUEST_CODE_RESCUE_CHECK = 2006;// 救援检测

        public static final int REQUEST_CODE_SET_ADRRESS_HOME = 2007;// 回家
        public static final int REQUEST_CODE_SET_ADRRESS_COMPANY = 2008;// 去公司
        public static final int REQUEST_CODE_SET_ADRRESS_AWAY = 2009;// 去哪儿
        public static final int REQUEST_CODE_ACCIDENT_ASSISTANT = 2010;// 事故助手
        public static final int REQUEST_CODE_LAW_SERVICE = 2011;// 法务服务
        public static final int REQUEST_CODE_BREAKDOWN_CONSULTANT = 2013;// 故障咨询
        public static final int REQUEST_CODE_ADD_CARINFO = 2012;// 添加车辆
    }

    /**
     * Help type codes; values 8 to 10 are not used, and 0 means no type.
     */
    public class EcarCallSosType {
        public static final int NONE = 0;
        // 导航
        public static final int REQUEST_GUIDANCE = 1;
        // 生命救援
        public static final int REQUEST_LIFE_RESCUE = 2;
        // 道路救援
        public static final int REQUEST_ROAD_RESCUE = 3;
        // 救援检测
        public static final int REQUEST_RESCUE_CHECK = 4;

        public static final int REQUEST_SET_ADRRESS_HOME = 5;
        public static final int REQUEST_SET_ADRRESS_COMPANY = 6;
        public static final int REQUEST_SET_ADRRESS_AWAY = 7;

        public static final int REQUEST_CHAT = 11;
        public static final int REQUEST_AFTER_SERVICE = 12;
        public static final int REQUEST_ACCIDENT_ASSISTANT = 13;
        public static final int REQUEST_LAW_SERVICE = 14;// 法务服务
        public static final int REQUEST_BREAKDOWN_CONSULTANT = 15;// 故障咨询
        public static final int REQUEST_ADD_CARINFO = 16;// 添加车辆

        public static final int REQUEST_CALL_BACK = 17;
    }

    /**
     * String identifiers for each kind of help; only a subset of the request kinds has an entry
     * here.
     */
    public class EcarCallSkillAndForm {
        public static final String NONE = "";
        public static final String LIFE_RESCUE                 = "LifeRescue";            // 生命救援
        public static final String ROAD_RESCUE                 = "RoadRescue";            // 道路救援
        public static final String CHAT                        = "FatigueAccompany";      // 聊天陪护
        public static final String GUIDANCE                   = "Navi";                   // 导航

        public static final String ACCIDENT_ASSISTANT         = "AccidentGuide";          // 事故关怀
        public static final String LAW_SERVICE                 = "PeccancyService";       // 法务服务
        public static final String BREAKDOWN_CONSULTANT        = "CarTrouble";            // 故障咨询
    }

    /**
     * Display labels for three video SDK providers, compared as plain strings.
     */
    public class SdkProvider{
        public static final String NETEASE_VIDEO_SDK   = "网易";// 网易
        public static final String ZEGO_VIDEO_SDK      = "即构";// 即构
        public static final String TENCENT_VIDEO_SDK   = "腾讯";// 腾讯
    }

    /**
     * Call state codes 0 to 6; they are plain ints, so nothing here enforces the order in which
     * states follow each other.
     */
    public class CallState {
        public static final int NONE    = 0;
        public static final int UPLOAD  = 1;
        public static final int CALLING = 2;
        public static final int TALKING = 3;
        public static final int OFFHOOK = 4;
        public static final int IDLE    = 5;
        public static final int EXIT    = 6;
    }

}
