/*
 * Plain bean for the serving agent's name and photo address, with getters and setters for JSON
 * mapping.
 */
package com.synedex.ecarvideocall.call.websocket.bean;

/**
 * The agent serving the call: name and photo address.
 */
public class WaitorDataBean {

    private String name;
    private String photo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
