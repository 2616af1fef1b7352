/*
 * Static endpoints of the rescue platform's HTTP API. Each is built by string concatenation from
 * one base host when the class loads, and the parameters it expects are listed beside it.
 */
package com.synedex.ecarvideocall.call.data.http;

/**
 * Addresses of the rescue platform's HTTP service. IS_FORMAL_ENVIRONMENT records whether initSDK
 * chose the production environment.
 */
public class HttpConfig {

    /**
     * Public, mutable and static, so it is a flag set at run time rather than a constant; none of
     * the URLs below read it.
     */
    public static boolean IS_FORMAL_ENVIRONMENT = true;

    /**
     * Changing this value moves every endpoint, because all of them are derived from it when the
     * class loads.
     */
    private static final String HOST = "http://rescue.service.example/api";

    /** Register query: iccid, imei. */
    public static final String REQUEST_RESISTER_INFO = HOST + "/terminal/register";
    /** Binds a push registration id to an IMEI: appKey, imei, registrationId. */
    public static final String REQUEST_BIND_PUSH = HOST + "/push/bind";
    /** Removes that binding: appKey, imei, registrationId. */
    public static final String REQUEST_UNBIND_PUSH = HOST + "/push/unbind";
    /** Where the call centre's socket.io server is: imei, appVersion. */
    public static final String REQUEST_WEBSOCKET_CONFIG = HOST + "/websocket/config";
    /** The rescue record of a call (RescueDao's keys). */
    public static final String REQUEST_RESCUE_INFO = HOST + "/rescue/info";
    /** The agent's photo; the caller appends "&imageUrl=" and the photo's address. */
    public static final String GET_WAITOR_PIC_REQUEST = HOST + "/waitor/pic?size=small";
}
