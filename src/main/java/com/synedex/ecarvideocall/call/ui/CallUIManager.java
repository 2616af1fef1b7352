/*
 * Implemented by each call screen. initLayoutView builds the root view, the update methods move it
 * from stage to stage, and getVideoShowView returns the same LinkedList<ViewLive> type that
 * EcarRescueApi.startRescue takes.
 */
package com.synedex.ecarvideocall.call.ui;

import android.view.View;

import com.synedex.ecarvideocall.call.websocket.bean.WaitorInfoBean;
import com.synedex.ecarvideocall.call.widgets.ViewLive;

import java.util.LinkedList;

/**
 * A call UI: its layout, its stages (waiting, calling, talking, hung up), the agent shown, and the
 * views the streams are shown in.
 */
public interface CallUIManager {

    View initLayoutView();

    void updateVideoVisibleUI();

    void updateWaitorInfo(WaitorInfoBean bean);

    void updateCallingUI();

    void updateTalkingUI(WaitorInfoBean bean);

    void updateHangonUI();

    void removeCallUI();

    void setOnCallListener(CallUIClickListener listener);

    LinkedList<ViewLive> getVideoShowView();
}
