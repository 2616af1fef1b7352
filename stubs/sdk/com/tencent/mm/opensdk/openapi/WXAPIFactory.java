// Stand-in for the WeChat open SDK (not served by any registry): sign-in answers as WeChat does; share and pay reach no one.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.UUID;

/**
 * Makes IWXAPI handles. registerApp succeeds. sendReq answers a SendAuth.Req as the WeChat app does
 * once its user agrees: it starts the app's .wxapi.WXEntryActivity with a SendAuth.Resp (ERR_OK, a
 * new code, the request's state); any other request (share, pay) reaches no one and returns false.
 * handleIntent only finds a response when the Intent carries one (the extras BaseResp.toBundle
 * writes, as WeChat would send them); any other Intent is ignored.
 */
public final class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored here; in the SDK, when it is true, the installed WeChat app's
        // signature is checked.
        return new Api(context.getApplicationContext(), appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true here; the SDK checks whether the WeChat app is installed on the device.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req instanceof SendAuth.Req) {
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = BaseResp.ErrCode.ERR_OK;
                // A random hex string here, unlike WeChat, whose code is issued by its server to
                // be exchanged for an access token.
                resp.code = UUID.randomUUID().toString().replace("-", "");
                resp.state = ((SendAuth.Req) req).state;
                resp.transaction = req.transaction;
                Bundle extras = new Bundle();
                resp.toBundle(extras);
                String pkg = context.getPackageName();
                context.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras));
                return true;
            }
            Log.w(TAG, "only sign-in is answered here; request type "
                    + (req == null ? "null" : String.valueOf(req.getType())) + " for app " + appId + " not sent");
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null || !extras.containsKey("_wxapi_command_type")) {
                return false;
            }
            BaseResp resp;
            switch (extras.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                resp = new SendAuth.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp();
                break;
            default:
                return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
