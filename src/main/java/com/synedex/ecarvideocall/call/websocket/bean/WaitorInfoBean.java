/*
 * Plain bean for the agent-info reply. Its data field stays a raw JSON string that needs a second
 * parse into WaitorDataBean.
 */
package com.synedex.ecarvideocall.call.websocket.bean;

/**
 * The agent-info reply: success, and the agent as a JSON string (WaitorDataBean) in data.
 */
public class WaitorInfoBean {

    private boolean success;
    private String data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
