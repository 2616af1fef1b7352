/*
 * Creates the speech event manager matching a type string: "asr", "wp" and "slot" each map to
 * their own implementation bound to the context. A null context, a null or empty type, or any
 * other string yields null.
 */
package com.baidu.speech;

import android.content.Context;

import com.baidu.speech.asr.EventManagerAsr;
import com.baidu.speech.asr.EventManagerSlot;
import com.baidu.speech.asr.EventManagerWp;

public class EventManagerFactory {

    public static final EventManager create(Context context, String type) {
        if (context == null || type == null || type.equals("")) {
            return null;
        }

        if (type.equals("asr")) {
            return new EventManagerAsr(context);
        }
        if (type.equals("wp")) {
            return new EventManagerWp(context);
        }
        if (type.equals("slot")) {
            return new EventManagerSlot(context);
        }
        return null;
    }

}
