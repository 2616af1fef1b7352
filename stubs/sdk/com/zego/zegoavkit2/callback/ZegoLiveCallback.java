// Stand-in for the Zego live video SDK (com.zego.zegoavkit2, native, not served by any registry):
// the channel, publish and play callbacks, delivered on the main looper.
package com.zego.zegoavkit2.callback;

import android.graphics.Bitmap;

import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKitCommon;

import java.util.HashMap;

public interface ZegoLiveCallback {

    /** errorCode 0: logged in. */
    void onLoginChannel(String channel, int errorCode);

    void onPublishSucc(String streamID, String liveChannel, HashMap<String, Object> info);

    /** The publish stream stopped on its own (stateCode != 0): network loss, server kick-out. */
    void onPublishStop(int stateCode, String streamID, String liveChannel);

    void onPlaySucc(String streamID, String liveChannel);

    /** A played stream stopped on its own (stateCode != 0): the remote side ended it, network loss. */
    void onPlayStop(int stateCode, String streamID, String liveChannel);

    void onVideoSizeChanged(String streamID, int width, int height);

    void onPublishQualityUpdate(String streamID, ZegoAVKitCommon.StreamQuality quality);

    void onPlayQualityUpdate(String streamID, ZegoAVKitCommon.StreamQuality quality);

    void onCaptureVideoSize(int width, int height);

    AuxData onAuxCallback(int dataLen);

    void onMixStreamConfigUpdate(int errorCode, String mixStreamID, HashMap<String, Object> info);

    void onTakeLocalViewSnapshot(Bitmap bitmap);

    void onTakeRemoteViewSnapshot(Bitmap bitmap, ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex);
}
