/*
 * Keeps one SessionWebSocket shared across the process. The first create builds it, later creates
 * return that same instance, and destroy closes its socket and clears it so the next create builds
 * a new one.
 */
package com.synedex.ecarvideocall.call.websocket;

import android.content.Context;
import android.os.Handler;

public class SessionWebSocketFactory {

    private static SessionWebSocket mSessionWebSocket;

    /**
     * 创建通话websocket
     */
    public static SessionWebSocket createSessionWebSocket(Context context, Handler handler) {
        // Once an instance exists, later calls ignore their context and handler arguments until
        // destroy has run.
        if (mSessionWebSocket == null) {
            mSessionWebSocket = new SessionWebSocket(context, handler);
        }
        return mSessionWebSocket;
    }

    /**
     * 释放websocket资源
     */
    public static void destroySessionWebSocket() {
        if (mSessionWebSocket == null) {
            return;
        }
        mSessionWebSocket.closeSocket();
        mSessionWebSocket = null;
    }
}
