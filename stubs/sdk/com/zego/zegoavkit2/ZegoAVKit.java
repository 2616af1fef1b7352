// Stand-in for the Zego live video SDK (com.zego.zegoavkit2, native, not served by any registry):
// the engine. No media is captured, sent or rendered; the calls keep the SDK's state (initialised,
// logged-in channel, publish stream, played streams) and report through the registered
// ZegoLiveCallback on the main looper, as the SDK does: loginChannel reports the login result,
// startPublish reports publish success, startPlayStream reports play success and a quality update.
// Stops asked for by the app (stopPublish, stopPlayStream, logoutChannel) are not reported, as in the
// SDK, whose onPublishStop/onPlayStop tell of stops the app did not ask for.
package com.zego.zegoavkit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.callback.ZegoLiveEventCallback;
import com.zego.zegoavkit2.entity.ZegoUser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZegoAVKit {

    /** Error code of a login tried before init() (or after unInit()). */
    private static final int ERROR_NOT_INITIALISED = 1;

    /** Engines currently logged in to a channel (the remote side can reach only these). */
    private static final List<ZegoAVKit> LOGGED_IN = new CopyOnWriteArrayList<ZegoAVKit>();

    private volatile ZegoLiveCallback liveCallback;
    private volatile ZegoLiveEventCallback liveEventCallback;
    private boolean initialised;
    private volatile String channel;
    private String publishStreamID;
    private final Map<String, ZegoAVKitCommon.ZegoRemoteViewIndex> playing =
            new LinkedHashMap<String, ZegoAVKitCommon.ZegoRemoteViewIndex>();

    public ZegoAVKit() {
    }

    // ---- set-up ----

    public void setBusinessType(int type) {
    }

    public void setTestEnv(boolean testEnv) {
    }

    /** Succeeds with any app id and 32-byte sign key: there is no server to check them. */
    public boolean init(long appID, byte[] signKey, Context context) {
        initialised = true;
        return true;
    }

    public boolean unInit() {
        logoutChannel();
        initialised = false;
        return true;
    }

    public boolean setAVConfig(ZegoAvConfig config) {
        return config != null;
    }

    public void setAppOrientation(int rotation) {
    }

    public static void setAudioDeviceMode(int mode) {
    }

    public void setZegoLiveCallback(ZegoLiveCallback callback) {
        liveCallback = callback;
    }

    public void setZegoLiveEventCallback(ZegoLiveEventCallback callback) {
        liveEventCallback = callback;
    }

    // ---- channel ----

    /** Reports onLoginChannel(channel, 0), or a non-zero code when the engine is not initialised. */
    public synchronized boolean loginChannel(ZegoUser user, final String liveChannel) {
        if (!initialised) {
            report(new Call() {
                public void to(ZegoLiveCallback cb) {
                    cb.onLoginChannel(liveChannel, ERROR_NOT_INITIALISED);
                }
            });
            return false;
        }
        channel = liveChannel;
        if (!LOGGED_IN.contains(this)) {
            LOGGED_IN.add(this);
        }
        report(new Call() {
            public void to(ZegoLiveCallback cb) {
                cb.onLoginChannel(liveChannel, 0);
            }
        });
        return true;
    }

    /** Leaves the channel, which ends the publish and every played stream; nothing is reported. */
    public synchronized boolean logoutChannel() {
        LOGGED_IN.remove(this);
        publishStreamID = null;
        playing.clear();
        channel = null;
        return true;
    }

    // ---- publishing ----

    public void setLocalView(View view) {
    }

    public void setLocalViewMode(ZegoAVKitCommon.ZegoVideoViewMode mode) {
    }

    /**
     * Nothing is drawn into the view passed to setLocalView and no camera is opened; the SDK
     * starts the camera and renders its preview into that view.
     */
    public boolean startPreview() {
        return true;
    }

    public boolean stopPreview() {
        return true;
    }

    /** Needs a logged-in channel; reports onPublishSucc and a publish quality update. */
    public synchronized boolean startPublish(String title, final String streamID) {
        if (channel == null || streamID == null) {
            return false;
        }
        publishStreamID = streamID;
        final String ch = channel;
        report(new Call() {
            public void to(ZegoLiveCallback cb) {
                cb.onPublishSucc(streamID, ch, new HashMap<String, Object>());
                cb.onPublishQualityUpdate(streamID, idleQuality());
            }
        });
        return true;
    }

    public synchronized boolean stopPublish() {
        boolean wasPublishing = publishStreamID != null;
        publishStreamID = null;
        return wasPublishing;
    }

    // ---- playing ----

    public void setRemoteViewMode(ZegoAVKitCommon.ZegoRemoteViewIndex index, ZegoAVKitCommon.ZegoVideoViewMode mode) {
    }

    /**
     * The view is dropped here, while the SDK renders the stream played in that slot into it.
     */
    public void setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex index, View view) {
    }

    /** Needs a logged-in channel; reports onPlaySucc and a play quality update. */
    public synchronized boolean startPlayStream(final String streamID, ZegoAVKitCommon.ZegoRemoteViewIndex index) {
        if (channel == null || streamID == null || index == null) {
            return false;
        }
        playing.put(streamID, index);
        final String ch = channel;
        report(new Call() {
            public void to(ZegoLiveCallback cb) {
                cb.onPlaySucc(streamID, ch);
                cb.onPlayQualityUpdate(streamID, idleQuality());
            }
        });
        return true;
    }

    public synchronized boolean stopPlayStream(String streamID) {
        return playing.remove(streamID) != null;
    }

    public boolean activateAudioPlayStream(int channelIndex, boolean active) {
        return true;
    }

    // ---- devices ----

    public boolean enableMic(boolean enable) {
        return true;
    }

    public boolean enableCamera(boolean enable) {
        return true;
    }

    public boolean enableSpeaker(boolean enable) {
        return true;
    }

    public void setBuiltInSpeakerOn(boolean on) {
    }

    public boolean setFrontCam(boolean front) {
        return true;
    }

    /** There is no camera here, so there is no torch. */
    public boolean enableTorch(boolean enable) {
        return !enable;
    }

    // ---- tests only ----

    /**
     * Tests only: the remote side answers with stream streamID. Every engine logged in to a channel
     * hears, on the main looper, onLiveEvent(0, {"StreamID", "Channel"}) through its event callback
     * (stream added) and onPlaySucc(streamID, channel) plus a play quality update through its live
     * callback.
     */
    public static void deliverRemoteStream(final String streamID) {
        for (final ZegoAVKit kit : LOGGED_IN) {
            final String ch = kit.channel;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    ZegoLiveEventCallback ecb = kit.liveEventCallback;
                    if (ecb != null) {
                        HashMap<String, String> info = new HashMap<String, String>();
                        info.put("StreamID", streamID);
                        info.put("Channel", String.valueOf(ch));
                        ecb.onLiveEvent(0, info);
                    }
                }
            });
            kit.report(new Call() {
                public void to(ZegoLiveCallback cb) {
                    cb.onPlaySucc(streamID, ch);
                    cb.onPlayQualityUpdate(streamID, idleQuality());
                }
            });
        }
    }

    // ---- delivery ----

    private interface Call {
        void to(ZegoLiveCallback cb);
    }

    /** Posts to the main looper; the callback registered at delivery time hears it, if any. */
    private void report(final Call call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ZegoLiveCallback cb = liveCallback;
                if (cb != null) {
                    call.to(cb);
                }
            }
        });
    }

    /** No media flows, so every rate is 0; the link itself is reported as excellent. */
    private static ZegoAVKitCommon.StreamQuality idleQuality() {
        return new ZegoAVKitCommon.StreamQuality();
    }
}
