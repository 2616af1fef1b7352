/*
 * Gives call screens a foreground flag and a way to obtain the call centre's socket configuration
 * before a call goes on. onCreate checks whether WebSocketConfig already holds a URL. A subclass
 * that sees configRequired calls requestWebSocketConfig. Its HTTP result stores the configuration
 * and opens the socket through VideoSettingsManager, then hands control to the subclass's
 * onConfigReady.
 */
package com.car.control.ecarrescue;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.TextUtils;

import com.car.control.CarControlApplication;
import com.synedex.ecarvideocall.call.data.local.bean.ws.WebSocketConfigBean;
import com.synedex.ecarvideocall.call.handlecall.HttpListener;
import com.synedex.ecarvideocall.call.log.LogUtil;
import com.synedex.ecarvideocall.call.utils.HttpUtils;
import com.synedex.ecarvideocall.call.utils.JsonParsingUtils;
import com.synedex.ecarvideocall.call.utils.VideoSettingsManager;
import com.synedex.ecarvideocall.call.websocket.WebSocketConfig;

/**
 * Base of the call screens. A call needs the call centre's socket address: configRequired is set
 * when none is known yet, and requestWebSocketConfig then fetches it (3017), opens the call socket
 * and calls onConfigReady. foreground tells whether the screen is resumed.
 */
public abstract class BaseVideoActivity extends Activity {

    private static final String TAG = "BaseVideoActivity";

    protected CoordinatorLayout coordinatorLayout;
    protected boolean foreground;
    protected boolean configRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read only once, at creation; a URL that arrives later does not clear it.
        configRequired = TextUtils.isEmpty(WebSocketConfig.websocketUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
    }

    public CarControlApplication getCarControlApplication() {
        return (CarControlApplication) getApplication();
    }

    /** Fetches the socket address; the call goes on (onConfigReady) whether or not it came. */
    protected void requestWebSocketConfig() {
        HttpUtils.getWebSocketConfig(this, new HttpListener() {
            @Override
            public void onSuccess(String tag, String body) {
                WebSocketConfigBean bean = JsonParsingUtils.jsonToObjectForFastJson(body, WebSocketConfigBean.class);
                // The body's success field must be the string "true" and must carry data; a null
                // bean, any other success value or missing data only logs the body.
                if (bean != null && "true".equals(bean.getSuccess()) && bean.getData() != null) {
                    WebSocketConfig.setWebSocketConfig(bean.getData());
                    VideoSettingsManager.getInstance().openWebSocket();
                } else {
                    LogUtil.e(TAG, "websocket config missing: " + body);
                }
                // Skipped once the screen is finishing, so a late reply does not go on for a
                // closed screen; otherwise the subclass runs whether or not a configuration was
                // stored.
                if (!isFinishing()) {
                    onConfigReady();
                }
            }

            @Override
            public void onFailer(String tag, String errorCode, String errorMessage) {
                LogUtil.e(TAG, "websocket config failed: " + errorCode + " " + errorMessage);
                if (!isFinishing()) {
                    onConfigReady();
                }
            }
        });
    }

    /**
     * Runs after either success or failure of the request, but never while the screen is
     * finishing.
     */
    public abstract void onConfigReady();
}
