/*
 * Both callbacks carry the tag, so one listener can tell which request answered; failures arrive
 * with the even tag of each pair.
 */
package com.synedex.ecarvideocall.call.handlecall;

/**
 * Answers of the rescue HTTP requests. tag names the request and its outcome: 3009/3010 register,
 * 3011/3012 bind push, 3017/3018 WebSocket config (the first of each pair on success).
 */
public interface HttpListener {

    void onSuccess(String tag, String body);

    void onFailer(String tag, String errorCode, String errorMessage);
}
