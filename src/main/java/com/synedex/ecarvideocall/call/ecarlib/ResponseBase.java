package com.synedex.ecarvideocall.call.ecarlib;

/**
 * The error reply handed to IAjaxCallBack.onError; nothing of it is read.
 */
public class ResponseBase {
}
