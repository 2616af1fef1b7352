// Stand-in for the Baidu Map SDK (not served by any registry): hands out the running application
// as the SDK's context.
package com.baidu.mapapi;

import android.app.ActivityThread;
import android.content.Context;

public class BMapManager {
    private BMapManager() {
    }

    /** The application context the SDK works with: here, the application that is running. */
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
