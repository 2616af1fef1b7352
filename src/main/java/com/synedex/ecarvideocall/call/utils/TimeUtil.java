/*
 * Returns wall-clock milliseconds, which jump if the device clock is changed.
 */
package com.synedex.ecarvideocall.call.utils;

public class TimeUtil {

    /** The device clock in ms since 1970. */
    public static long getCurMillis() {
        return System.currentTimeMillis();
    }
}
