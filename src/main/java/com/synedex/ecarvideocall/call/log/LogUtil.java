/*
 * Static pass-throughs to android.util.Log at debug, info and error level; String.valueOf turns a
 * null message into "null", which Log would otherwise reject.
 */
package com.synedex.ecarvideocall.call.log;

import android.util.Log;

/**
 * The rescue SDK's log calls, written to the Android log under the caller's tag.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
