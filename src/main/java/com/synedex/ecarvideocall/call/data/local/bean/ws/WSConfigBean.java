/*
 * A host and port pair taken from the WebSocket config reply; when absent, port defaults to 0 and
 * ip to null.
 */
package com.synedex.ecarvideocall.call.data.local.bean.ws;

/**
 * Where the call centre's socket.io server listens.
 */
public class WSConfigBean {

    private String ip;
    private int port;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
