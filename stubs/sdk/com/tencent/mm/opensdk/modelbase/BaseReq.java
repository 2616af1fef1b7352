// Stand-in for the WeChat open SDK (not served by any registry): sign-in answers as WeChat does; share and pay reach no one.
package com.tencent.mm.opensdk.modelbase;

/** A request sent to WeChat; getType() is one of ConstantsAPI.COMMAND_*. */
public abstract class BaseReq {

    public String transaction;
    public String openId;

    public abstract int getType();
}
