/*
 * Receives WeChat's callback Intents and forwards sign-in answers to WXLoginHepler. Both onCreate
 * and onNewIntent pass the Intent to IWXAPI.handleIntent, which calls back onReq or onResp on this
 * activity, and then finish. Only SendAuth responses are acted on; other responses are dropped.
 */
package com.car.control.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The screen WeChat starts with its answer to a sign-in or share request. It has no view: it
 * hands the answer on and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WXManager.APP_ID, false);
        api.handleIntent(getIntent(), this);
        // Finishing at once keeps this viewless screen from staying on top of the app.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored Intent so getIntent returns the latest callback.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Share results also arrive here and are ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            WXLoginHepler.onAuthResponse((SendAuth.Resp) resp);
        }
    }
}
