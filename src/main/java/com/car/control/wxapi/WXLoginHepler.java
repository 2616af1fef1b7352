/*
 * Runs WeChat sign-in from the request to the saved account. Each helper registers the app with
 * WeChat and adds itself to a static list of weak references. loginWX sends the auth request, and
 * WXEntryActivity later calls the static onAuthResponse with WeChat's answer. That method
 * exchanges the code for a token and the user's profile on a worker thread. Then, on the main
 * thread, signedIn saves the account and notifies the listeners of every helper still alive.
 */
package com.car.control.wxapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.car.control.cloud.CloudConfig;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sign in with WeChat. loginWX sends a SendAuth request; WeChat answers through WXEntryActivity.
 * A successful answer's code is turned into the user (WeChat's access token and user info calls,
 * off the main thread), the account is filled and saved, and the listener of every live helper
 * (the login screen and the cloud page each hold one) is told on the main thread.
 */
public class WXLoginHepler {
    private static final String TAG = "CarSvc_WXLoginHepler";
    private static final String API = "https://api.weixin.qq.com/sns/";
    /**
     * One client is shared by all requests, so its connection pool is reused.
     */
    private static final OkHttpClient http = new OkHttpClient();

    public interface WXLoginListener {
        void onWXLoginSuccess();
    }

    /**
     * Weak references let a screen holding a helper be collected without unregistering; such a
     * helper just stops being notified. The list is guarded by its own monitor.
     */
    private static final List<WeakReference<WXLoginHepler>> helpers = new ArrayList<WeakReference<WXLoginHepler>>();

    private final WXLoginListener listener;
    private final IWXAPI api;

    public WXLoginHepler(Context context, WXLoginListener listener) {
        this.listener = listener;
        api = WXAPIFactory.createWXAPI(context, WXManager.APP_ID, true);
        api.registerApp(WXManager.APP_ID);
        synchronized (helpers) {
            // Drops entries whose helper has been collected before adding this one, so the list
            // does not grow with every screen opened.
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
        // sendReq returns false when the request could not be handed to WeChat; the log records
        // whether WeChat is installed.
        if (!api.sendReq(req)) {
            Log.w(TAG, "loginWX: request not sent (WeChat installed: " + api.isWXAppInstalled() + ")");
        }
    }

    /** Called by WXEntryActivity with WeChat's answer to a SendAuth request. */
    static void onAuthResponse(SendAuth.Resp resp) {
        // A cancelled or denied sign-in ends here with only a log line, and no listener is told.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            Log.i(TAG, "WeChat sign-in not completed, errCode=" + resp.errCode + " " + resp.errStr);
            return;
        }
        final String code = resp.code;
        // The token and user-info calls block, so they run on their own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject token = get(API + "oauth2/access_token?appid=" + enc(WXManager.APP_ID)
                            + "&secret=" + enc(WXManager.APP_SECRET) + "&code=" + enc(code)
                            + "&grant_type=authorization_code");
                    final String openId = token.getString("openid");
                    // getString throws when a key is missing, so a reply without openid, unionid,
                    // access_token or nickname ends sign-in in the catch; headimgurl is optional
                    // and becomes "" when absent.
                    final String unionId = token.getString("unionid");
                    final JSONObject user = get(API + "userinfo?access_token=" + enc(token.getString("access_token"))
                            + "&openid=" + enc(openId));
                    final String nickname = user.getString("nickname");
                    final String imageUrl = user.optString("headimgurl");
                    // The account and the listeners are touched on the main thread only.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            signedIn(openId, unionId, nickname, imageUrl);
                        }
                    });
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "WeChat sign-in failed: " + e);
                }
            }
        }, "wx-login").start();
    }

    /** GETs url and returns its JSON reply; WeChat's error reply ({"errcode":...}) throws. */
    private static JSONObject get(String url) throws IOException, JSONException {
        // try-with-resources closes the response, releasing its connection, whether parsing
        // succeeds or throws.
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            // Success replies carry no errcode, so the default of 0 lets them through.
            if (reply.optInt("errcode", 0) != 0) {
                throw new IOException("errcode " + reply.optInt("errcode") + ": " + reply.optString("errmsg"));
            }
            return reply;
        }
    }

    /**
     * URLEncoder declares UnsupportedEncodingException, a subclass of IOException, which is why
     * this method throws IOException.
     */
    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static void signedIn(String openId, String unionId, String nickname, String imageUrl) {
        CloudConfig.AccountSettings account = CloudConfig.getAccountSettings();
        account.openId = openId;
        account.unionId = unionId;
        account.nickname = nickname;
        account.imageUrl = imageUrl;
        account.save();
        // Listeners are collected under the lock and called after it is released, so a listener
        // can make a new helper while the lock is not held.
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
