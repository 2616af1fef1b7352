// Stand-in for the Baidu speech SDK (not served by any registry): its debug log, written to logcat.
package com.baidu.speech.core;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "BDSpeech";

    public static void log_d(String message) {
        Log.d(TAG, message);
    }
}
