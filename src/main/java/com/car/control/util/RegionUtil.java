/*
 * Answers two questions about the phone: whether its locale or time zone points to mainland China,
 * and which versionCode an APK file on disk carries, read through the PackageManager.
 */
package com.car.control.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Where the phone is used, and facts about APK files.
 */
public final class RegionUtil {

    /** Time zone ids of mainland China. */
    private static final List<String> CHINA_ZONES = Arrays.asList(
            "Asia/Shanghai", "Asia/Chongqing", "Asia/Chungking", "Asia/Harbin", "Asia/Urumqi", "Asia/Kashgar", "PRC");

    private RegionUtil() {
    }

    /**
     * True when the phone is set up for mainland China: a Chinese region in the locale, or a
     * mainland time zone.
     */
    public static boolean isChina() {
        // Either test alone is enough: a phone with a US locale but the Asia/Shanghai zone counts
        // as China.
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry())
                || CHINA_ZONES.contains(TimeZone.getDefault().getID());
    }

    /**
     * The versionCode of the APK file at path, or -1 when it is not a readable APK.
     */
    public static int getApkVersionCode(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        // getPackageArchiveInfo gives null for a file that cannot be parsed as a package, which
        // maps to -1.
        return info == null ? -1 : info.versionCode;
    }
}
