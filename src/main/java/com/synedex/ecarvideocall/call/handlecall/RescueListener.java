/*
 * onCallState receives text codes and onCallError receives integer codes;
 * EcarRescueApi.setOnCallListener registers the listener.
 */
package com.synedex.ecarvideocall.call.handlecall;

/**
 * Call progress as the call screen hears it: state "1000" the agent's stream plays (talking), "3006"
 * the call was hung up from the other side.
 */
public interface RescueListener {

    void onCallState(String callStateCode);

    void onCallError(int errorCode);
}
