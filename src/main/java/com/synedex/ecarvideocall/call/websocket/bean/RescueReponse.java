package com.synedex.ecarvideocall.call.websocket.bean;

/**
 * The rescue record upload's reply; nothing of it is read.
 */
public class RescueReponse {
}
