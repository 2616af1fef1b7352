/*
 * Keeps the single current call manager in a static field, and every access goes through
 * class-level synchronized methods.
 */
package com.synedex.ecarvideocall.call.handlecall;

import android.content.Context;
import android.os.Handler;

/**
 * Hands the call screen its call manager. There is one call at a time: a new request replaces the
 * previous manager, and destroyCallManager ends the current call (if it is still running) and drops
 * it.
 */
public class MachineCallFactory {

    private static EcarRescueApi callManager;

    public static synchronized EcarRescueApi getCallManagerInstance(Context context, String form, int sosType,
                                                                   String sosReqType, Handler handler) {
        // The previous manager is overwritten without finishRescue, so destroyCallManager has to
        // be called first if an older call may still be running.
        callManager = new EcarCallZegoImpl(context, form, sosType, sosReqType, handler);
        return callManager;
    }

    public static synchronized void destroyCallManager() {
        if (callManager != null) {
            callManager.finishRescue();
            // Cleared after finishRescue, so a second destroy call does nothing.
            callManager = null;
        }
    }
}
