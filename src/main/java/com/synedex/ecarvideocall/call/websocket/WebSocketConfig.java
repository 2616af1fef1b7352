/*
 * Builds the socket.io client for the call session from a server URL held in static state. The URL
 * is set from a config bean and saved to preferences, or reloaded from preferences when no bean is
 * given. getSocket then attaches device and app details as a query string and makes a new Socket
 * on every call, keeping the latest one in mSocket.
 */
package com.synedex.ecarvideocall.call.websocket;

import android.text.TextUtils;

import com.synedex.ecarvideocall.call.data.local.bean.ws.WSConfigBean;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.utils.PreferenceUtil;
import com.synedex.ecarvideocall.call.utils.SystemTools;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Description: web socket 配置<br/>
 */
public class WebSocketConfig {
    public static final String TAG = "WebSocketConfig";
    public static Socket mSocket;
    public static String websocketUrl = "";

    public static int SOCKET_CODE_CONNECT = 0x1;
    public static int SOCKET_CODE_CONNECT_ERROR = 0x2;

    public static void setWebSocketConfig(WSConfigBean wsConfigBean) {
        if(wsConfigBean != null){
            websocketUrl = "http://"+ wsConfigBean.getIp()+ ":" + wsConfigBean.getPort() + "/iPhoneSpace";
            PreferenceUtil.getInstance().setStringValue("websocketUrl", websocketUrl);
        } else {
            // A null bean falls back to the last saved URL, or to an empty string if none was ever
            // saved.
            websocketUrl = PreferenceUtil.getInstance().getStringValue("websocketUrl","");
        }
        LogUtil.e(TAG,"---[设置websocket连接地址]  websocketUrl=" + websocketUrl);
    }

    public static Socket getSocket() {
        Socket socket = null;
        try {
            //Socket段创建
            if(TextUtils.isEmpty(websocketUrl)){
                setWebSocketConfig(null);
            }
            IO.Options options = new IO.Options();
            VideoSettingsManager.getInstance();
            // The query is added only when register info exists. Its first key, mobile, is always
            // sent with an empty value.
            if(VideoSettingsManager.getNewRegisterInfoBean() != null){
                options.query = "mobile"
                        + "=&idCode=" + VideoSettingsManager.getIdCode()
                        + "&appName=" + VideoSettingsManager.getAppName()
                        + "&osType=" + VideoSettingsManager.getOsType()
                        + "&version=" + VideoSettingsManager.getVersion()
                        + "&appVersion=" + SystemTools.getVersionName(VideoSettingsManager.getInstance().getContext());
            }
            socket = IO.socket(websocketUrl, options);
            // This overwrites any earlier socket without closing it.
            mSocket = socket;

            LogUtil.e(TAG,"---[实例化WebSocket]：socket" + mSocket.toString()  + "," + "连接服务端地址：" + websocketUrl);
        } catch (Exception e) {
            // On failure the method returns null and mSocket keeps its previous value.
            e.printStackTrace();
        }

        return socket;
    }

}
