// Stand-in for the car camera maker's media tool library (com.media.tool, a native codec, not served by
// any registry): the progress listener of MediaProcess.
package com.media.tool.callback;

import android.graphics.Bitmap;

public interface MediaProcessListener {

    /** msgType 0: progress; value is the percentage done; thumbnail may be null. */
    void onMediaProgress(int msgType, int value, Bitmap thumbnail);
}
