// Stand-in for the WeChat open SDK (not served by any registry): sign-in answers as WeChat does; share and pay reach no one.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Receives what IWXAPI.handleIntent finds in an Intent from WeChat. */
public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
