/*
 * Fired by the call UI; onCallSilent carries the new mute state.
 */
package com.synedex.ecarvideocall.call.ui;

/**
 * What the user does on the call UI: end the call, call for more help, mute or unmute.
 */
public interface CallUIClickListener {

    void onCallUIEndCall();

    void onCallPhone();

    void onCallSilent(boolean silent);
}
