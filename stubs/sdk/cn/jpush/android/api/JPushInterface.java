// Stand-in for the JPush (Jiguang) Android SDK (not served by any registry): push is never connected.
package cn.jpush.android.api;

import android.content.Context;

/**
 * Push service entry points. Nothing registers with a push server here: there is no
 * registration id and no notification of ours to clear.
 */
public final class JPushInterface {

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /** Empty, as the SDK answers before registration has completed. */
    public static String getRegistrationID(Context context) {
        return "";
    }

    public static void clearAllNotifications(Context context) {
    }
}
