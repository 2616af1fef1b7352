/*
 * Each constant carries an int code returned by getIntValue; NONE, with code 0, is the only
 * constant listed.
 */
package com.synedex.ecarvideocall.call.machine;

/**
 * The makers of the machines the rescue SDK runs on, with the sp code that ecar.conf gives for each.
 * A phone is none of them.
 */
public enum Manufactors {
    NONE(0);

    private final int intValue;

    Manufactors(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
