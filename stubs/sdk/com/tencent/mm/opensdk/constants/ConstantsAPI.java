// Stand-in for the WeChat open SDK (not served by any registry): sign-in answers as WeChat does; share and pay reach no one.
package com.tencent.mm.opensdk.constants;

/** Command types of requests and responses (compile-time constants: callers switch on them). */
public final class ConstantsAPI {

    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
