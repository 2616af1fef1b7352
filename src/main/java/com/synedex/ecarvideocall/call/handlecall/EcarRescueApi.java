/*
 * Implemented by the call classes. The switches act on the running call, and setOnCallListener
 * registers the RescueListener that receives its state codes.
 */
package com.synedex.ecarvideocall.call.handlecall;

import com.synedex.ecarvideocall.call.widgets.ViewLive;

import java.util.LinkedList;

/**
 * One rescue call: started with the views that show the streams, ended by finishRescue, with the
 * device switches the call screen offers.
 */
public interface EcarRescueApi {

    /**
     * Takes a LinkedList of ViewLive, the same type that CallUIManager.getVideoShowView returns.
     */
    void startRescue(LinkedList<ViewLive> textureViewList);

    void finishRescue();

    void enableMic(boolean enable);

    void setFrontCam(boolean frontCam);

    void enableCamera(boolean enable);

    void enableSpeaker(boolean enable);

    void setBuiltInSpeaker(boolean enable);

    void enableTorch(boolean enable);

    void setOnCallListener(RescueListener listener);
}
