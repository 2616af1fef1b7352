/*
 * A plain mutable bean that fastjson fills through its no-argument constructor and setters; any
 * key missing from a reply leaves its field at false or null.
 */
package com.car.entity;

/**
 * The reply of the data-card service's getdata and postdata calls (parsed by fastjson): whether the
 * call succeeded, a message (an error code such as "999", or for a created order the payment
 * string), and the payload as a JSON string.
 */
public class ResponeEntity {

    private boolean result;
    private String msg;
    /**
     * Kept as raw JSON text rather than a typed object so that one class serves every call; the
     * payload needs a second parse of its own.
     */
    private String data;

    public ResponeEntity() {
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
