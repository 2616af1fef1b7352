// Stand-in for the Zego live video SDK (com.zego.zegoavkit2, native, not served by any registry):
// the generic live-event callback.
package com.zego.zegoavkit2.callback;

import java.util.HashMap;

public interface ZegoLiveEventCallback {

    void onLiveEvent(int event, HashMap<String, String> info);
}
