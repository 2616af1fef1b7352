// Stand-in for the Facebook Android SDK (not served by any registry): no user is signed in.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

/**
 * The Facebook share dialog. There is no Facebook app or web dialog to open here, so showing
 * content opens nothing.
 */
public final class ShareDialog {

    private static final String TAG = "ShareDialog";

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareContent content) {
        // Only logs; the real show opens a share dialog.
        Log.w(TAG, "Facebook sharing is not available; not shown: " + content);
    }
}
