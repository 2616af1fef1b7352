/*
 * A generic holder whose data field fastjson fills as T when the parse is given a TypeReference
 * naming T.
 */
package com.car.entity;

/**
 * The reply of the car-box lookup (parsed by fastjson with a TypeReference that gives T).
 */
public class ResponeXLEntity<T> {

    private T data;

    public ResponeXLEntity() {
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
