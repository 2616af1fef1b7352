package com.car.control;

import java.io.File;

public class AppDirectories {
    /**
     * Every path here is built from ControlUtils.dataDir when the class is initialized and is
     * fixed after that.
     */
    public static final String baseDir = ControlUtils.dataDir;
    public static final String lockDir = baseDir+"/lock";
    public static final String captureDir = baseDir+"/capture";
    //主目录
    public static final String appDir=baseDir;
    /**
     * ensureDirectories does not create editDir.
     */
    public static final String editDir = baseDir+"/edit";

    public static final String cacheDir = baseDir+"/cache";// 缓存路径
    public static final String adDir = baseDir+"/ad";// 广告目录
    /**
     * 确保主目录、缓存、广告、抓拍和锁定目录存在
     */
    public static void ensureDirectories() {
        // appDir is the same path as baseDir, so this first check also covers it.
        File dir = new File(baseDir);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories; its boolean result is not
            // checked.
            dir.mkdirs();
        }

        dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(adDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(captureDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(lockDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
