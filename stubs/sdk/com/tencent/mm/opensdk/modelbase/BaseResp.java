// Stand-in for the WeChat open SDK (not served by any registry): sign-in answers as WeChat does; share and pay reach no one.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

/**
 * WeChat's answer to a request; getType() is one of ConstantsAPI.COMMAND_*. toBundle/fromBundle
 * carry a response in the extras of the Intent that WeChat starts the app's wxapi activity with,
 * where IWXAPI.handleIntent reads it back.
 */
public abstract class BaseResp {

    public interface ErrCode {
        /**
         * Only ERR_OK is named here; the SDK also names the failure codes, such as ERR_USER_CANCEL
         * (-2).
         */
        int ERR_OK = 0;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putInt("_wxapi_baseresp_errcode", errCode);
        bundle.putString("_wxapi_baseresp_errstr", errStr);
        bundle.putString("_wxapi_baseresp_transaction", transaction);
        bundle.putString("_wxapi_baseresp_openId", openId);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errStr = bundle.getString("_wxapi_baseresp_errstr");
        transaction = bundle.getString("_wxapi_baseresp_transaction");
        openId = bundle.getString("_wxapi_baseresp_openId");
    }
}
