/*
 * A lazily created singleton whose videoLog writes each line at info level; String.valueOf makes a
 * null line print as "null".
 */
package com.synedex.ecarvideocall.call.log;

import android.util.Log;

/**
 * Collects the video call's progress lines (join, heartbeat, stream replies) under one log tag, so
 * a failed call can be traced from the log alone.
 */
public class ErrorReport {

    private static final String TAG = "EcarVideoLog";
    private static ErrorReport instance;

    private ErrorReport() {
    }

    /**
     * synchronized so that two threads asking at the same moment cannot each build an instance.
     */
    public static synchronized ErrorReport getInstance() {
        if (instance == null) {
            instance = new ErrorReport();
        }
        return instance;
    }

    public void videoLog(String line) {
        Log.i(TAG, String.valueOf(line));
    }
}
