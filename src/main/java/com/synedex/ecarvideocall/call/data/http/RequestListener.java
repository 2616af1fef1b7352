/*
 * The callback of a RequestDaoImpl request: onSuccess receives the raw body, and onFailer receives
 * the code as text.
 */
package com.synedex.ecarvideocall.call.data.http;

/**
 * Answer of one RequestDaoImpl request, on the main thread: the reply body, or the error code (the
 * HTTP status, or 0 when no reply came) and message.
 */
public interface RequestListener {

    void onSuccess(Object result);

    void onFailer(String errorCode, String message);
}
