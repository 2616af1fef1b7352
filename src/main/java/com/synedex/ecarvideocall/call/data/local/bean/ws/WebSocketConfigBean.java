/*
 * success is text and is compared with "true". The address arrives as a nested WSConfigBean, and
 * data is null when the key is missing.
 */
package com.synedex.ecarvideocall.call.data.local.bean.ws;

/**
 * The WebSocket config reply (3017): success "true" and the server address in data.
 */
public class WebSocketConfigBean {

    private String success;
    private WSConfigBean data;

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public WSConfigBean getData() {
        return data;
    }

    public void setData(WSConfigBean data) {
        this.data = data;
    }
}
