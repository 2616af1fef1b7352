/*
 * Holds the data field of a paged reply; fastjson fills it through the setter.
 */
package com.car.entity;

/**
 * The reply of a paged getdata query (parsed by fastjson); data holds the page's rows as a JSON
 * array string.
 */
public class BaseResponePageEntity {

    private Object data;

    public BaseResponePageEntity() {
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
