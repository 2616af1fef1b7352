package com.car.control.wxapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sign in with WeChat. loginWX sends a SendAuth request; WeChat answers through WXEntryActivity,
 * and a successful answer is reported to the listener of every live helper (the login screen and
 * the cloud page each hold one).
 */
public class WXLoginHepler {
    private static final String TAG = "CarSvc_WXLoginHepler";

    public interface WXLoginListener {
        void onWXLoginSuccess();
    }

    private static final List<WeakReference<WXLoginHepler>> helpers = new ArrayList<WeakReference<WXLoginHepler>>();

    private final WXLoginListener listener;
    private final IWXAPI api;

    public WXLoginHepler(Context context, WXLoginListener listener) {
        this.listener = listener;
        api = WXAPIFactory.createWXAPI(context, WXManager.APP_ID, true);
        api.registerApp(WXManager.APP_ID);
        synchronized (helpers) {
            for (Iterator<WeakReference<WXLoginHepler>> it = helpers.iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            helpers.add(new WeakReference<WXLoginHepler>(this));
        }
    }

    public void loginWX() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "car_control_wx_login";
        if (!api.sendReq(req)) {
            Log.w(TAG, "loginWX: request not sent (WeChat installed: " + api.isWXAppInstalled() + ")");
        }
    }

    /** Called by WXEntryActivity with WeChat's answer to a SendAuth request. */
    static void onAuthResponse(SendAuth.Resp resp) {
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            Log.i(TAG, "WeChat sign-in not completed, errCode=" + resp.errCode + " " + resp.errStr);
            return;
        }
        List<WXLoginListener> listeners = new ArrayList<WXLoginListener>();
        synchronized (helpers) {
            for (WeakReference<WXLoginHepler> ref : helpers) {
                WXLoginHepler helper = ref.get();
                if (helper != null && helper.listener != null) {
                    listeners.add(helper.listener);
                }
            }
        }
        for (WXLoginListener l : listeners) {
            l.onWXLoginSuccess();
        }
    }
}
