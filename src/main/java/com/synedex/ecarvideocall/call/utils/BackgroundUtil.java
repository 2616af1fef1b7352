/*
 * Reports whether this app owns the task the system lists first, which is taken as the app being
 * in the foreground.
 */
package com.synedex.ecarvideocall.call.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class BackgroundUtil {
    public static boolean getRunningTask(Context mContext) {
        boolean flag = false;
        if (mContext == null) {
            return flag;
        }
        String packageName = mContext.getPackageName();
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for one task returns only the most recent one. A null context, an empty list or a
        // missing top activity all yield false; true needs the top activity's package to equal
        // this app's package.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        if (runningTasks == null || runningTasks.isEmpty()) {
            return flag;
        }
        ComponentName topActivity = runningTasks.get(0).topActivity;
        if (topActivity == null) {
            return flag;
        }
        if (!TextUtils.isEmpty(packageName) && packageName.equals(topActivity.getPackageName())) {
            return true;
        }
        return false;
    }

}
