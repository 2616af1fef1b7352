/*
 * Callback interface that EventDispatcher drives, one method per notify method, with the arguments
 * passed through unchanged. Every method must be implemented, so a new event here needs a matching
 * notify method there and an update in each implementation. User-role and device-role events share
 * the one interface; a client of either role still receives the other role's calls and may ignore
 * them.
 */
package com.car.cloud;

import com.media.tool.TrackPoint;

import java.util.ArrayList;

/**
 * Events of the cloud WebSocket (WebSocketUtil), one method per notification. They are called on
 * the thread of the Handler given to EventDispatcher (the thread that called WebSocketUtil.init).
 * Extend NoOpCloudListener to override only some of them.
 */
public interface SocketListener {

    // ---- both roles / user role ----

    /** Connection state: WebSocketUtil.STATE_DISCONNECTED (0), STATE_CONNECTING (1, socket open),
     *  STATE_CONNECTED (2, logged in). */
    void onWebSocketStatus(int status);

    /** The server's login reply. */
    void onLoginResult(LoginReply reply);

    /** The bound devices (bond state 0), from the server or the local store. */
    void onDeviceBondList(ArrayList<DeviceInfo> devices);

    /** A device's online state changed: 0 offline, 1 online, 2 standby. */
    void onDeviceStatus(String serialNum, int status);

    /** A message pushed by the server (already stored). */
    void onMessage(CloudMessage message);

    /** The current GPS position of a subscribed device. */
    void onTrackPoint(String serialNum, TrackPoint point);

    /** The same account signed in elsewhere; the server closed this session. */
    void onDuplicateLogin();

    /** A "notice" message (not stored); content is its cont. */
    void onNotice(String content);

    /** A device reported a camera change; json is the whole relay push. */
    void onCameraChange(String json);

    /** The server's "gpshis" push for a day, with its ret code. */
    void onGpsHistory(String day, int ret);

    // ---- device role ----

    /** The users bound to this device (state 0). */
    void onBondRecordList(ArrayList<BondRecord> records);

    /** The most recently unbound user. */
    void onUnbond(BondRecord record);

    /**
     * Device role: a pickup location, longitude first, then latitude and address, in the order
     * notifyPickup passes them.
     */
    void onPickup(double lng, double lat, String address);

    /**
     * Device role: an appointment location, in the same longitude, latitude, address order as
     * onPickup.
     */
    void onAppointment(double lng, double lat, String address);

    /** New GPS upload interval. */
    void onGpsInterval(int interval);

    /** A user (peer) asked for a photo; answer under relayId. */
    void onTakePhoto(String peer, long relayId);

    /** A user (peer) asked for a video; answer under relayId. */
    void onRecordVideo(String peer, long relayId);

    /** A user asked for today's GPS data; request is the relay frame head to answer with. */
    void onGpsListRequest(String request);

    /**
     * A user's online state changed; uid identifies the user and online is true when they came
     * online.
     */
    void onUserOnline(String uid, boolean online);
}
