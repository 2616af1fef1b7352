/*
 * Gives the absolute path of the device's primary shared external storage directory.
 */
package com.synedex.ecarvideocall.call.utils;

import android.os.Environment;

public class FilesUtil {

    /** The root of the shared storage, where the SDK keeps its DrivingSOS folder. */
    public static String getRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
