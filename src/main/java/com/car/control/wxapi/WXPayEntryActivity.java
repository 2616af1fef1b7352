/*
 * Receives WeChat's pay result and sends it back to PayWithBrandActivity. onCreate and onNewIntent
 * hand the Intent to IWXAPI.handleIntent, which calls onResp. A pay response is copied into a
 * Bundle and delivered by starting PayWithBrandActivity. The activity finishes whether or not a
 * pay response came.
 */
package com.car.control.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.car.control.cloud.PayWithBrandActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The screen WeChat starts with the result of a PayReq. It has no view: it passes the result back
 * to the PayWithBrandActivity that sent the request (its onNewIntent hands the Intent to
 * IWXAPI.handleIntent, which calls its onResp) and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /** The app id PayWithBrandActivity pays with. */
    private static final String PAY_APP_ID = "YOUR_WX_APP_ID";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made with the pay app id, so it reads the results of payments sent under that id.
        api = WXAPIFactory.createWXAPI(this, PAY_APP_ID);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Bundle result = new Bundle();
            // toBundle writes the response into the extras, so the receiving screen can rebuild it
            // from the Intent.
            resp.toBundle(result);
            Intent intent = new Intent(this, PayWithBrandActivity.class);
            intent.putExtras(result);
            // CLEAR_TOP with SINGLE_TOP reuses the PayWithBrandActivity already in the task:
            // screens above it close, and it receives the result through onNewIntent rather than
            // as a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
