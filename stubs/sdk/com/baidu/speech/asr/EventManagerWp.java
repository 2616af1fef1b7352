// Stand-in for the Baidu speech SDK (not served by any registry): the wake-up event manager.
// There is no speech engine here: it takes the context and does nothing more.
package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.speech.EventManager;

public class EventManagerWp implements EventManager {
    public EventManagerWp(Context context) {
    }
}
