/*
 * A fastjson bean for a card's package state. The fields are primitives except currentGoods, so a
 * reply that lacks a key leaves endUseTime and status at 0 and only currentGoods null.
 */
package com.car.entity;

/**
 * A data card's current state from GetCardInfo (parsed by fastjson): when the card's package ends
 * (ms), the name of the current package and the card status (0 or 1).
 */
public class UserPackageBean {

    /**
     * In milliseconds rather than seconds, so a value compared against a seconds clock would be
     * off by a factor of 1000.
     */
    private long endUseTime;
    private String currentGoods;
    private int status;

    public UserPackageBean() {
    }

    public long getEndUseTime() {
        return endUseTime;
    }

    public void setEndUseTime(long endUseTime) {
        this.endUseTime = endUseTime;
    }

    public String getCurrentGoods() {
        return currentGoods;
    }

    public void setCurrentGoods(String currentGoods) {
        this.currentGoods = currentGoods;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
