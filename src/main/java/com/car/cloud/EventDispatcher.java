/*
 * Queues listener callbacks onto one Handler. Each notify method wraps its arguments in an Event
 * lambda, and post sends one Runnable that walks the copy-on-write listener list on the handler's
 * thread and fires the event on each listener. The list is read when the Runnable starts, not when
 * notify is called, so a listener added after a notify call but before its Runnable runs still
 * gets that event. Arguments such as lists and messages are handed to every listener as the same
 * objects, not copies.
 */
package com.car.cloud;

import android.os.Handler;

import com.media.tool.TrackPoint;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans WebSocketUtil's notifications out to the registered SocketListeners. Each notify* call may
 * come from any thread; it posts one Runnable to the handler, which calls every listener
 * registered at that time, in registration order.
 */
public class EventDispatcher {

    private final Handler handler;
    /**
     * Copy-on-write so that listeners may be added or removed from any thread, even inside a
     * callback; a loop already running keeps its snapshot.
     */
    private final CopyOnWriteArrayList<SocketListener> listeners = new CopyOnWriteArrayList<>();

    public EventDispatcher(Handler handler) {
        this.handler = handler;
    }

    /** Adding a listener that is already registered does nothing. */
    public void addListener(SocketListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * Removing a listener that is not registered, or null, does nothing.
     */
    public void removeListener(SocketListener listener) {
        listeners.remove(listener);
    }

    /**
     * One notification bound to its arguments, applied to each listener in turn.
     */
    private interface Event {
        void fire(SocketListener l);
    }

    /**
     * Returns at once; the only ordering kept is the handler's, so events reach listeners in the
     * order they were notified.
     */
    private void post(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SocketListener l : listeners) {
                    // A listener that throws ends this loop, and the listeners after it do not get
                    // this event.
                    event.fire(l);
                }
            }
        });
    }

    public void notifyConnState(final int state) {
        post(l -> l.onWebSocketStatus(state));
    }

    public void notifyLoginReply(final LoginReply reply) {
        post(l -> l.onLoginResult(reply));
    }

    public void notifyDeviceList(final ArrayList<DeviceInfo> devices) {
        post(l -> l.onDeviceBondList(devices));
    }

    public void notifyDeviceOnline(final String serialNum, final int status) {
        post(l -> l.onDeviceStatus(serialNum, status));
    }

    public void notifyMessage(final CloudMessage message) {
        post(l -> l.onMessage(message));
    }

    public void notifyCurrentGps(final String serialNum, final TrackPoint point) {
        post(l -> l.onTrackPoint(serialNum, point));
    }

    public void notifyLogout() {
        // A logout notification reaches listeners as onDuplicateLogin.
        post(l -> l.onDuplicateLogin());
    }

    public void notifyNotice(final String content) {
        post(l -> l.onNotice(content));
    }

    public void notifyCameraChange(final String json) {
        post(l -> l.onCameraChange(json));
    }

    public void notifyGpsHistory(final String day, final int ret) {
        post(l -> l.onGpsHistory(day, ret));
    }

    public void notifyBondList(final ArrayList<BondRecord> records) {
        post(l -> l.onBondRecordList(records));
    }

    public void notifyUnbond(final BondRecord record) {
        post(l -> l.onUnbond(record));
    }

    public void notifyPickup(final double lng, final double lat, final String address) {
        post(l -> l.onPickup(lng, lat, address));
    }

    public void notifyAppointment(final double lng, final double lat, final String address) {
        post(l -> l.onAppointment(lng, lat, address));
    }

    public void notifyGpsInterval(final int interval) {
        post(l -> l.onGpsInterval(interval));
    }

    public void notifyTakePhoto(final String peer, final long relayId) {
        post(l -> l.onTakePhoto(peer, relayId));
    }

    public void notifyRecordVideo(final String peer, final long relayId) {
        post(l -> l.onRecordVideo(peer, relayId));
    }

    public void notifyGpsListRequest(final String request) {
        post(l -> l.onGpsListRequest(request));
    }

    public void notifyUserOnline(final String uid, final boolean online) {
        // online is passed through unchanged; true means the user came online.
        post(l -> l.onUserOnline(uid, online));
    }
}
